/*
 * Binds a follower row. The parent fills the shared fields; this holder then sets the follower's
 * avatar, user name and level badge, and attaches a more button that builds a popup menu of follow
 * actions.
 */
package net.melsafen.jhub.viewholders;

import android.support.v7.widget.PopupMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonFollow;
import net.melsafen.jhub.util.GeneralUtil;

public class FollowHolder extends ProfileFollowViewHolder {

    public FollowHolder(View rootView, FollowActionListener listener) {
        super(rootView, listener);
    }

    @Override
    public void bindFollow(final SonFollow follow) {
        super.bindFollow(follow);

        GeneralUtil.loadAvatar(follow.getFlwrProfileId(), userThumbView);
        usernameView.setText(follow.getFlwrUserName());

        userBadgeView.setImageResource(GeneralUtil.getLevelBadge(follow.getFlwrXP()));

        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The menu is inflated anew on every click, so items removed below are never
                // missing for a later follow.
                PopupMenu popup = new PopupMenu(context, view);
                FollowMenuClickListener menuListener = new FollowMenuClickListener(follow, rootView);
                popup.setOnMenuItemClickListener(menuListener);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.menu_follow, popup.getMenu());

                Menu menu = popup.getMenu();

                // Any non-null isFollowed value, true or false, removes the follow-back item.
                if (follow.getIsFollowed() != null)
                    menu.removeItem(R.id.item_followBack);

                // getState must be non-null here. A "DENIED" state keeps the delete-block item;
                // any other state keeps the delete-follower item.
                if (follow.getState().equals("DENIED"))
                    menu.removeItem(R.id.item_deleteFollower);
                else
                    menu.removeItem(R.id.item_deleteBlock);

                // Styling runs after the removals, so only the remaining items are touched.
                for ( int i = 0; i < popup.getMenu().size(); i++ )
                    GeneralUtil.styleMenuItemTitle(popup.getMenu().getItem(i));

                popup.show();
            }
        });

    }

}
