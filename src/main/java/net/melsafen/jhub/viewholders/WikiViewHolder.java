/*
 * Shows a wiki entry in the wall-entry row layout. bindWiki runs the parent bind with the item and
 * user, then sets the name, wiki text, level badge and Persian-digit date. It also hides the
 * rating, voting, report and answer controls, none of which applies to wiki entries.
 */
package net.melsafen.jhub.viewholders;

import android.view.View;

import app.util.DeviceUtils;
import net.melsafen.jhub.json.SonWiki;
import net.melsafen.jhub.util.GeneralUtil;

public class WikiViewHolder extends WallEntryViewHolder {

    public WikiViewHolder(View itemView) {
        super(itemView);
    }

    public void bindWiki(SonWiki wiki) {

        // The parent bind runs first, so the values set below are the ones left on screen.
        super.bind(wiki.getItem(), wiki.getUserName(), wiki.getUserPid());

        usernameView.setText(wiki.getUserName());
        commentView.setText(wiki.getWiki());
        userBadgeView.setImageResource(GeneralUtil.getLevelBadge(wiki
                .getUserPoints()));
        userDateView.setText(DeviceUtils.toPersianDigits(GeneralUtil.formatDate(wiki
                .getSubdate())));

        // Nothing in this class makes these controls visible again, so they stay hidden on every
        // bind.
        userRatingBar.setVisibility(View.GONE);
        likeButton.setVisibility(View.GONE);
        reportButton.setVisibility(View.GONE);
        dislikeButton.setVisibility(View.GONE);

        answerButton.setVisibility(View.GONE);
        answerLayout.setVisibility(View.GONE);

    }

}
