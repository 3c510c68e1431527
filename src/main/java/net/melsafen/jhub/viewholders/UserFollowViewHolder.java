/*
 * Binds a SonAccount into a row with an avatar, a username, a level badge and an optional follow
 * button. Follow clicks go to the AccountListener. Card clicks open the signed-in user's own
 * profile screen when the row shows that user, and another user's profile otherwise.
 */
package net.melsafen.jhub.viewholders;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonAccount;
import net.melsafen.jhub.jstore.activity.ProfileSlidingTabsActivity;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.views.StoreThumbView;

public class UserFollowViewHolder extends BaseHolder {

	public interface AccountListener {

		public void onFollowClick(SonAccount account);

		public void onAccountClick(SonAccount account);

		public void onMoreSuggestions();
	}

	/**
	 * Protected so subclasses can reuse the listener passed to the constructor.
	 */
	protected AccountListener accountListener;

	private StoreThumbView thumb;
	private TextView usernameView;
	private ImageView badge;

	public Button followButton;
	protected View cardSelector;

	public UserFollowViewHolder(View view, AccountListener listener) {
		super(view);
		accountListener = listener;

		usernameView = (TextView) rootView.findViewById(R.id.textUsername);
		thumb = (StoreThumbView) rootView.findViewById(R.id.imgUserThumb);
		badge = (ImageView) rootView.findViewById(R.id.imgUserBadge);
		followButton = (Button) rootView.findViewById(R.id.btnFollow);
		cardSelector = rootView.findViewById(R.id.cardSelector);
	}

	public void bindAccount(SonAccount account, boolean showFollow) {

		GeneralUtil.loadAvatar(account.getProfileId(), thumb);
		usernameView.setText(account.getUserName());
		// The badge drawable is chosen from the account's xp by getLevelBadge.
		badge.setImageResource(GeneralUtil.getLevelBadge(account.getXp()));

		// GONE removes the button from layout entirely when following is not offered.
		followButton.setVisibility(showFollow ? View.VISIBLE : View.GONE);

		// One listener per bind handles both the follow button and the card, and captures the
		// bound account.
		AccountClickListener listener = new AccountClickListener(account);
		followButton.setOnClickListener(listener);
		cardSelector.setOnClickListener(listener);

	}

	protected class AccountClickListener implements View.OnClickListener {

		protected SonAccount account;

		public AccountClickListener(SonAccount account2) {
			account = account2;
		}

		@Override
		public void onClick(View view) {

			if (view.equals(followButton)) {
				accountListener.onFollowClick(account);
			} else if (view.equals(cardSelector)) {
				// The own-profile screen opens only when someone is signed in and their trimmed
				// name equals this username, ignoring case. For example, a signed-in name "User1 "
				// and a row name "user1" open the own profile; with no sign-in, the other-profile
				// intent is used.
				Intent intent = AccountUtil.getAccount() == null || !(AccountUtil.getAccount() != null
						&& account.getUserName().equalsIgnoreCase(AccountUtil.getAccount().name.trim()))
								? GeneralUtil.createOtherProfileIntent(context, account.getProfileId())
								: new Intent(context, ProfileSlidingTabsActivity.class);
				GeneralUtil.startActivityWithTransition(context, intent, rootView);
			}

		}

	}

}
