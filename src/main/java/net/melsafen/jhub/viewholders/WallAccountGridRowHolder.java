/*
 * Adds nothing to AccountGridRowHolder; the view and listener pass straight to it.
 */
package net.melsafen.jhub.viewholders;

import android.view.View;

public class WallAccountGridRowHolder extends AccountGridRowHolder {

	public WallAccountGridRowHolder(View view, UserFollowViewHolder.AccountListener listener) {
		super(view, listener);
	}

}
