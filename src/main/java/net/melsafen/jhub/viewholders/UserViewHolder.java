/*
 * Shows a user row with an avatar, a name, a badge and an optional more button. The holder
 * registers itself as click listener once, in the constructor, and reads the account field stored
 * by bindAccount. Clicks before the first bind would therefore find no account. A card click opens
 * either the signed-in user's own profile or another user's profile. A more click passes the whole
 * holder to UserListener.
 */
package net.melsafen.jhub.viewholders;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonAccount;
import net.melsafen.jhub.jstore.activity.ProfileSlidingTabsActivity;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.views.StoreThumbView;

public class UserViewHolder extends BaseHolder implements View.OnClickListener {

	public interface UserListener {

		public void onMoreClick(View buttonView, UserViewHolder holder);

	}

	private UserListener listener;

	/**
	 * Public so the UserListener can read the bound account from the holder it receives.
	 */
	public SonAccount account;

	private StoreThumbView thumb;
	private TextView usernameView;
	private ImageView badge;
	private TextView commentView;
	private boolean showMoreButton;
	public View moreButton;
	protected View cardSelector;

	public UserViewHolder(View view, boolean showMoreButton, UserListener listener) {
		super(view);
		this.listener = listener;
		this.showMoreButton = showMoreButton;

		usernameView = (TextView) rootView.findViewById(R.id.textUsername);
		thumb = (StoreThumbView) rootView.findViewById(R.id.imgUserThumb);
		badge = (ImageView) rootView.findViewById(R.id.imgUserBadge);
		commentView = (TextView) rootView.findViewById(R.id.textComment);

		cardSelector = rootView.findViewById(R.id.cardSelector);

		cardSelector.setOnClickListener(this);

		moreButton = rootView.findViewById(R.id.btn_row_more);
		moreButton.setOnClickListener(this);
	}

	public void bindAccount(SonAccount account) {
		this.account = account;

		GeneralUtil.loadAvatar(account.getProfileId(), thumb);
		usernameView.setText(account.getUserName());
		badge.setImageResource(GeneralUtil.getLevelBadge(account.getXp()));
		// The comment line is always hidden by this bind.
		commentView.setVisibility(View.GONE);

		// The more button appears only if it is enabled, a user is signed in, and the row is not
		// that user. The followship must also be absent or ACCEPTED or REQUESTED; any other state
		// hides it.
		if (showMoreButton && AccountUtil.getAccount() != null
				&& !account.getUserName().equalsIgnoreCase(AccountUtil.getAccount().name.trim())
				&& (account.getFollowship() == null || account.getFollowship().getState().equals("ACCEPTED")
						|| account.getFollowship().getState().equals("REQUESTED"))) {
			moreButton.setVisibility(View.VISIBLE);
		} else
			moreButton.setVisibility(View.GONE);

	}

	@Override
	public void onClick(View view) {
		if (view.equals(cardSelector)) {
			// Same self test as the follow row: a case-insensitive match with the trimmed
			// signed-in name opens the own profile, anything else opens the other-profile intent.
			Intent intent = AccountUtil.getAccount() == null || !(AccountUtil.getAccount() != null
					&& account.getUserName().equalsIgnoreCase(AccountUtil.getAccount().name.trim()))
							? GeneralUtil.createOtherProfileIntent(view.getContext(), account.getProfileId())
							: new Intent(view.getContext(), ProfileSlidingTabsActivity.class);
			GeneralUtil.startActivityWithTransition(view.getContext(), intent, view);
		} else if (view.equals(moreButton))
			listener.onMoreClick(view, this);

	}
}
