/*
 * Binds a reply on the wall and passes the content type of the comment's item to the shared
 * comment binding, so comment.getItem() must not be null.
 */
package net.melsafen.jhub.viewholders;

import android.view.View;

import net.melsafen.jhub.json.SonComment;

public class WallReplyViewHolder extends CommentViewHolder {

    public WallReplyViewHolder(View itemView, RootCommentViewHolder.CommentListener listener) {
        super(itemView, listener);
    }

    public void bindComment(final SonComment comment, int position) {
        super.bind(comment, position, comment.getItem().getContentType());
    }

}
