/*
 * Binds an account row on top of the follow-row holder. bind lets bindAccount fill the inherited
 * views, then shows the close and follow buttons, hides the inline progress and shows a
 * common-users count when the account has one. Each bind gives the close button a new handler that
 * reports the bound account to the account listener.
 */
package net.melsafen.jhub.viewholders;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonAccount;
import app.util.DeviceUtils;

public class AccountViewHolder extends UserFollowViewHolder {

	private TextView commonNumberView;

	public ProgressBar progressView;
	public ImageButton closeButton;

	public AccountViewHolder(View itemView, AccountListener listener) {
		super(itemView, listener);

		commonNumberView = (TextView) rootView.findViewById(R.id.textCommonNumber);
		closeButton = (ImageButton) rootView.findViewById(R.id.btnClose);
		progressView = (ProgressBar) rootView.findViewById(R.id.progressInline);
	}

	public void bind(SonAccount account) {

		super.bindAccount(account, true);

		progressView.setVisibility(View.GONE);
		closeButton.setVisibility(View.VISIBLE);
		followButton.setVisibility(View.VISIBLE);
		// A null count hides the label with INVISIBLE, so the row keeps its space. The count and
		// the suffix string are joined before the digits are converted to Persian.
		if (account.getCommonUsers() != null) {
			commonNumberView.setVisibility(View.VISIBLE);
			commonNumberView.setText(DeviceUtils.toPersianDigits(account.getCommonUsers() + context.getString(R.string.commonUsers)));
		} else {
			commonNumberView.setVisibility(View.INVISIBLE);
		}

		AccountClickHandler c = new AccountClickHandler(account);
		closeButton.setOnClickListener(c);
	}

	private class AccountClickHandler extends AccountClickListener {

		public AccountClickHandler(SonAccount account) {
			super(account);
		}

		@Override
		public void onClick(View v) {
			// Only the close button is routed to the account listener here; any other view falls
			// through to the parent listener's handling.
			if(v.equals(closeButton)) {
				accountListener.onAccountClick(account);
			} else {
				super.onClick(v);
			}
		}
	}
}
