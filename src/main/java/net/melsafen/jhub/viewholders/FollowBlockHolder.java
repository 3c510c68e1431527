/*
 * Binds a follow row exactly as FollowingViewHolder does, then hides the more button with GONE so
 * it takes no space and opens no menu.
 */
package net.melsafen.jhub.viewholders;

import android.view.View;

import net.melsafen.jhub.json.SonFollow;

public class FollowBlockHolder extends FollowingViewHolder {

    public FollowBlockHolder(View rootView, FollowActionListener listener) {
        super(rootView, listener);
    }

    @Override
    public void bindFollow(final SonFollow follow) {
        super.bindFollow(follow);

        moreButton.setVisibility(View.GONE);
    }

}
