/*
 * Same row as AdsRowViewHolder, but scrolled items snap to the centre through a
 * GravitySnapDelegate attached to the inherited recycler.
 */
package net.melsafen.jhub.viewholders;

import android.view.Gravity;
import android.view.View;

import net.melsafen.jhub.views.snap.GravitySnapDelegate;

class HintHolder extends AdsRowViewHolder {

    public HintHolder(View itemView, Object listener) {
        super(itemView, listener);
    }

    @Override
    public void attachSnapHelper() {
        new GravitySnapDelegate(Gravity.CENTER).attachToRecyclerView(recycler);
    }

}
