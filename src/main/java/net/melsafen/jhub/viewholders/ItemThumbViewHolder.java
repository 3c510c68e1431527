/*
 * Clip card whose thumbnail is half the column width tall at a 16:9 ratio, using picture type 1.
 */
package net.melsafen.jhub.viewholders;

import android.view.View;

import net.melsafen.jhub.json.SonItem;

public class ItemThumbViewHolder extends ClipCardViewHolder {

    public ItemThumbViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    protected int getThumbHeight() {
        // A column width of 320 gives 160 * 9 / 16 = 90.
        return Math.round(((float) getColumnWidth() / 2) * 9 / 16);
    }

    @Override
    protected int getPictureType() {
        return 1;
    }

    @Override
    public void bindItem(SonItem item, String theme) {
        super.bindItem(item, theme);
    }
}
