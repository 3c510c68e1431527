/*
 * Same carousel as AdsRecyclerHolder, but stretchEnabled is turned off after the parent
 * constructor.
 */
package net.melsafen.jhub.viewholders;

import android.view.View;

public class AdsListHolder extends AdsRecyclerHolder {

    public AdsListHolder(View itemView) {
        super(itemView);
        stretchEnabled = false;
    }
}
