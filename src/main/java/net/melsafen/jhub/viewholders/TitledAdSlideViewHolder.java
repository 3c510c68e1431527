package net.melsafen.jhub.viewholders;

import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import net.melsafen.jhub.json.SonAds;
import net.melsafen.jhub.util.GeneralUtil;

public class TitledAdSlideViewHolder extends AdViewHolder {
    private Integer height;

    public TitledAdSlideViewHolder(View itemView) {
        super(itemView);
    }

    // Falls back to 220 when no height was given
    private int getHeightOrDefault() {
        return height != null ? height : 220;
    }

    @Override
    public LinearLayout.LayoutParams createAdLayoutParams() {
        // Width is rowHeight times 1.6666666, a 5:3 ratio in dp. For example, a 150 dp row gives
        // 250 dp before px conversion.
        int width = GeneralUtil.dpToPx(Math.round(rowHeight() * 1.6666666F));
        int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        return new LinearLayout.LayoutParams(width, height);
    }

    @Override
    public int rowHeight() {
        DisplayMetrics r = context.getResources().getDisplayMetrics();
        // Screen width goes in as dp. Height is 220 when bindAds received null.
        return GeneralUtil.computeMultiplier(5f, 3f, GeneralUtil.pxToDp(r.widthPixels), getHeightOrDefault(), 1f);
    }

    /**
     * Height is stored before super.bindAd so any rowHeight call made there sees it.
     */
    public void bindAds(SonAds ads, Integer height) {
        this.height = height;
        super.bindAd(ads);
    }
}
