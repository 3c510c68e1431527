/*
 * Row holder whose whole item view opens the user search screen when tapped; showAddFriends
 * reveals the notification layout with the add-your-friends text.
 */
package net.melsafen.jhub.viewholders;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import net.melsafen.jhub.R;
import net.melsafen.jhub.jstore.activity.SearchUserSlidingTabsActivity;
import net.melsafen.jhub.util.GeneralUtil;

public class AddFriendsViewHolder extends BaseHolder implements View.OnClickListener {

    private View notificationLayout;
    private TextView notificationText;

    public AddFriendsViewHolder(View itemView) {
        super(itemView);
        // The holder itself is the listener, so a tap anywhere on the row reaches onClick.
        itemView.setOnClickListener(this);
        notificationText = (TextView) itemView.findViewById(R.id.notification);
        notificationLayout = itemView.findViewById(R.id.notification_relative);
    }

    public void showAddFriends() {
        notificationLayout.setVisibility(View.VISIBLE);
        notificationText.setText(R.string.add_your_friends);
    }

    @Override
    public void onClick(View v) {

        // The clicked view is passed along for the activity transition.
        GeneralUtil.startActivityWithTransition(context,new Intent(context, SearchUserSlidingTabsActivity.class), v);
    }
}
