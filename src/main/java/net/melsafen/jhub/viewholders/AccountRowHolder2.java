package net.melsafen.jhub.viewholders;

import android.view.View;

public class AccountRowHolder2 extends AccountGridRowHolder {

	public AccountRowHolder2(View view, UserFollowViewHolder.AccountListener listener) {
		super(view, listener);
	}

}
