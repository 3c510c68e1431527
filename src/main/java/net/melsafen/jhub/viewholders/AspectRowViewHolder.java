/*
 * Ad row whose height comes from GeneralUtil.scaleCapped with 5 and 3, the screen width in dp and
 * the ad's own row height.
 */
package net.melsafen.jhub.viewholders;

import android.view.View;

import net.melsafen.jhub.util.GeneralUtil;

public class AspectRowViewHolder extends AdBaseViewHolder {
    public AspectRowViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public int adRowHeight() {
        // rowHeight is in dp; this converts it to pixels for the layout.
        return GeneralUtil.dpToPx(rowHeight());
    }

    @Override
    public int rowHeight() {
        return GeneralUtil
                .scaleCapped(5F, 3F,
                        GeneralUtil.pxToDp(context.getResources().getDisplayMetrics().widthPixels),
                        ad.getRowHeight());
    }
}
