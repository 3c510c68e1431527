/*
 * An AdsRecyclerHolder row that always reports spanning as disabled.
 */
package net.melsafen.jhub.viewholders;

import android.view.View;

public class PlainViewHolder extends AdsRecyclerHolder {

	public PlainViewHolder(View view) {
		super(view);
	}

	@Override
	public boolean isSpanEnabled() {
		return false;
	}



}
