/*
 * Shows one ad image in a clickable card. bind stores the ad, sizes the container and image from
 * the ad's row height and the given width, and starts loading by ad id. A tap on the card selector
 * opens the stored ad's link, so it depends on bind having run first.
 */
package net.melsafen.jhub.viewholders;

import android.view.View;
import android.widget.LinearLayout;

import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonAds;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.views.StretchAdsImageView;

public class AdsItemViewHolder extends BaseHolder implements View.OnClickListener {

    private StretchAdsImageView imageView;
    private LinearLayout container;
    private SonAds ads;

    public AdsItemViewHolder(View itemView) {
        super(itemView);
        imageView = (StretchAdsImageView) itemView.findViewById(R.id.adsImageview);
        container = (LinearLayout) itemView.findViewById(R.id.linItemHolder);
        itemView.findViewById(R.id.cardSelector).setOnClickListener(this);
    }

    public void bind(SonAds ads, int maxWidth) {
        this.ads = ads;
        // The container's minimum height is 30 dp below the row height, converted to pixels; a row
        // height of 150 gives dpToPx(120).
        container.setMinimumHeight(GeneralUtil.dpToPx(ads.getRowHeight() - 30));
        imageView.setMaxHeight(ads.getRowHeight());
        imageView.setMaxWidth(maxWidth);
        imageView.loadAd(ads.getId());
    }

    @Override
    public void onClick(View v) {
        GeneralUtil.openAdLink(context, ads, false);
    }
}
