/*
 * A follow row that hides the more button after the parent binds the follow, so this row offers no
 * menu.
 */
package net.melsafen.jhub.viewholders;

import android.view.View;

import net.melsafen.jhub.json.SonFollow;

public class FollowSentViewHolder extends FollowHolder {


    public FollowSentViewHolder(View itemView, ProfileFollowViewHolder.FollowActionListener mListener) {
        super(itemView, mListener);


    }

    @Override
    public void bindFollow(SonFollow follow) {
        super.bindFollow(follow);
        moreButton.setVisibility(View.GONE);

    }


}
