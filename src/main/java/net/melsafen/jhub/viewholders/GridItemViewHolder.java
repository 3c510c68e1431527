/*
 * Card holder for grid items that differs from ClipCardViewHolder only in its thumbnail height.
 */
package net.melsafen.jhub.viewholders;

import android.view.View;

import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.util.GeneralUtil;

public class GridItemViewHolder extends ClipCardViewHolder {
    public GridItemViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    protected int getThumbHeight() {
        // Height comes from GeneralUtil.computeMultiplier given 2f, 1f, the screen width in
        // pixels, 200dp in pixels and 0.2f, so it varies with the device.
        return GeneralUtil.computeMultiplier(2f, 1f,context.getResources().getDisplayMetrics().widthPixels, GeneralUtil.dpToPx(200),0.2f);
    }

    /**
     * Adds nothing beyond ClipCardViewHolder's binding.
     */
    @Override
    public void bindItem(SonItem item, String contentType) {
        super.bindItem(item, contentType);
    }
}
