/*
 * Shows a purchase record as a wall entry. The shared wall binding runs first. Then the user name,
 * a fixed bought label, the level badge and the date are set, and the rating, reaction buttons and
 * reply area are hidden.
 */
package net.melsafen.jhub.viewholders;

import android.view.View;

import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonBought;
import net.melsafen.jhub.util.GeneralUtil;

import app.util.DeviceUtils;

public class BoughtViewHolder extends WallEntryViewHolder {

    public BoughtViewHolder(View itemView) {
        super(itemView);
    }

    public void bindBought(SonBought bought) {
        super.bind(bought.getItem(), bought.getUserName(), bought.getUserPid());

        // These are set after super.bind, so they replace whatever the shared binding put in the
        // same views.
        usernameView.setText(bought.getUserName());
        commentView.setText(R.string.bought_this_item);
        userBadgeView.setImageResource(GeneralUtil.getLevelBadge(bought.getUserPoints()));
        userDateView.setText(DeviceUtils.toPersianDigits(GeneralUtil.formatDate(bought.getDate())));

        userRatingBar.setVisibility(View.GONE);

        likeButton.setVisibility(View.GONE);
        reportButton.setVisibility(View.GONE);
        dislikeButton.setVisibility(View.GONE);
        answerButton.setVisibility(View.GONE);

        answerLayout.setVisibility(View.GONE);
    }

}
