/*
 * A card-style account row that adds nothing to AccountRowViewHolder.
 */
package net.melsafen.jhub.viewholders;

import android.view.View;

public class AccountCardHolder extends AccountRowViewHolder {

	public AccountCardHolder(View view, UserFollowViewHolder.AccountListener listener) {
		super(view, listener);
	}

}
