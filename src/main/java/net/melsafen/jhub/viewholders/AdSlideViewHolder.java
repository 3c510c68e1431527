/*
 * Sizes a horizontally sliding ad card. Its row height comes from computeMultiplier, given the
 * screen width in dp and a preferred width (220 when none is set), and its width keeps a 5:3 ratio
 * to that height.
 */
package net.melsafen.jhub.viewholders;

import android.view.View;
import android.widget.LinearLayout;

import net.melsafen.jhub.json.SonAds;
import net.melsafen.jhub.util.GeneralUtil;

public class AdSlideViewHolder extends AspectRowViewHolder {

    private Integer preferredWidth;

    public AdSlideViewHolder(View itemView) {
        super(itemView);
    }

    private int getCustomWidth() {
        return preferredWidth != null ? preferredWidth : 220;
    }

    @Override
    public LinearLayout.LayoutParams createAdLayoutParams() {
        // The width is the height times 5/3. For example, a row height of 120 gives
        // round(199.99999) = 200 dp, which is then converted to pixels.
        return new LinearLayout.LayoutParams(GeneralUtil.dpToPx(Math.round(rowHeight() * 1.6666666f)), LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public int rowHeight() {
        return GeneralUtil.computeMultiplier(5.0f, 3.0f, GeneralUtil.pxToDp(context.getResources().getDisplayMetrics().widthPixels), getCustomWidth(), 3.0f);
    }

    public void bindAd(SonAds ad, Integer forcedWidth) {
        // The width is stored before the superclass bind, so any sizing done during that bind uses
        // it.
        this.preferredWidth = forcedWidth;
        super.bindAd(ad);
    }

}
