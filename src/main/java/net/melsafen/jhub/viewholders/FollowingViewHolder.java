/*
 * Follow row that, after the parent's binding, overwrites avatar, name and level badge with the
 * follow's Flng fields.
 */
package net.melsafen.jhub.viewholders;

import android.view.View;

import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonFollow;
import net.melsafen.jhub.util.GeneralUtil;

public class FollowingViewHolder extends ProfileFollowViewHolder {

    public FollowingViewHolder(View itemView, FollowActionListener listener) {
        super(itemView, listener);
    }

    @Override
    public void bindFollow(final SonFollow follow) {
        super.bindFollow(follow);
        GeneralUtil.loadAvatar(follow.getFlngProfileId(), userThumbView);
        usernameView.setText(follow.getFlngUserName());
        userBadgeView.setImageResource(GeneralUtil.getLevelBadge(follow.getFlngXP()));
        // The more button is rebound on each bind so the unfollow menu acts on the follow
        // currently shown.
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GeneralUtil.showPopupMenu(context, v, R.menu.menu_unfollow, new FollowMenuClickListener(follow, rootView));
            }
        });
    }
}
