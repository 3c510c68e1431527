/*
 * Ad view holder adding no behavior of its own to AdViewHolder2.
 */
package net.melsafen.jhub.viewholders;

import android.view.View;

public class AdBaseViewHolder extends AdViewHolder2 {
    public AdBaseViewHolder(View itemView) {
        super(itemView);
    }
}
