/*
 * Comment row that reuses WallReplyViewHolder unchanged; bindComment passes the comment and its
 * number straight to the parent.
 */
package net.melsafen.jhub.viewholders;

import android.view.View;

import net.melsafen.jhub.json.SonComment;

public class CommentItemHolder extends WallReplyViewHolder {

    public CommentItemHolder(View root, RootCommentViewHolder.CommentListener listener) {
        super(root, listener);
    }

    @Override
    public void bindComment(SonComment comment, int num) {
        super.bindComment(comment, num);
    }

}
