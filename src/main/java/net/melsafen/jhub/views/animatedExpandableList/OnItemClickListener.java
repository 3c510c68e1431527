/*
 * Callback contract reporting a clicked view together with its position.
 */
package net.melsafen.jhub.views.animatedExpandableList;

import android.view.View;

public interface OnItemClickListener {
    void onItemClick(View view, int position);
}
