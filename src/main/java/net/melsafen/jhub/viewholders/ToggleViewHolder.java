/*
 * Reuses the AdsGridHolder layout with stretchEnabled turned off after the parent constructor
 * runs.
 */
package net.melsafen.jhub.viewholders;

import android.view.View;

public class ToggleViewHolder extends AdsGridHolder {
    public ToggleViewHolder(View itemView) {
        super(itemView);
        stretchEnabled = false;
    }

}
