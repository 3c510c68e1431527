/*
 * Lays out a single ad card. On each bind it sizes the card to the screen, then fills an optional
 * pre-title and subtitle from the SonAds data and tints them with the ad's text color.
 * computeAdWidth, createLayoutParams, adRowHeight and rowHeight all rest on the same tablet check,
 * so the card's width and height always change together.
 */
package net.melsafen.jhub.viewholders;

import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonAds;
import net.melsafen.jhub.util.GeneralUtil;

public class AdsHolder extends AdViewHolder2 {

    // attributes
    private CardView cardView;
    private TextView preTitleView;
    private TextView subTitleView;

    public AdsHolder(View itemView) {
        super(itemView);
        cardView = itemView.findViewById(R.id.cardView);
        preTitleView = itemView.findViewById(R.id.ads_pretitle);
        subTitleView = itemView.findViewById(R.id.ads_subtitle);
    }

    private int computeAdWidth() {
        if (GeneralUtil.isTabletScreen(context)) {
            // Multiplying before dividing keeps the integer math exact: a 1600 px tablet gives
            // 1600 * 75 / 100 = 1200 px.
            return context.getResources().getDisplayMetrics().widthPixels * 75 / 100;
        } else {
            return context.getResources().getDisplayMetrics().widthPixels;
        }
    }

    private LinearLayout.LayoutParams createLayoutParams() {
        if (GeneralUtil.isTabletScreen(context)) {
            return new LinearLayout.LayoutParams(computeAdWidth(), adRowHeight());
        } else {
            return super.createAdLayoutParams();
        }
    }

    @Override
    public int adRowHeight() {
        // Height scales with width: a 1080 px phone gives round(1080 * 1.1818181) = 1276 px.
        return Math.round((float) computeAdWidth() * 1.1818181F);
    }

    @Override
    public int rowHeight() {
        return GeneralUtil.pxToDp(adRowHeight());
    }

    @Override
    public void bindAd(SonAds ad) {
        super.bindAd(ad);

        cardView.setLayoutParams(createLayoutParams());

        if (ad.getPreTitle() != null) {
            preTitleView.setVisibility(View.VISIBLE);
            preTitleView.setText(ad.getPreTitle());
            if (ad.getTextColor() != null) {
                // The color is OR-ed with an alpha byte in the top eight bits. 0xdd makes the
                // pre-title slightly translucent, while the subtitle below uses 0xff for full
                // opacity.
                preTitleView.setTextColor(0xdd << 24 | ad.getTextColor());
            }
        } else {
            // INVISIBLE keeps the view's space, so the card does not shift when the text is
            // absent.
            preTitleView.setVisibility(View.INVISIBLE);
        }

        if (ad.getSubTitle() != null) {
            subTitleView.setVisibility(View.VISIBLE);
            subTitleView.setText(ad.getSubTitle());
            if (ad.getTextColor() != null) {
                subTitleView.setTextColor(0xff << 24 | ad.getTextColor());
            }
        } else {
            subTitleView.setVisibility(View.INVISIBLE);
        }

    }
}
