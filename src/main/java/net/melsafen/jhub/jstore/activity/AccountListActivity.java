/*
 * Shows a paged list of SonAccount rows fetched through JhubApi with an auth token, with a per-row
 * popup menu to follow an account or remove a follower. onResume asks the AuthTokenFetcher to
 * authenticate when an account is signed in, and onTokenReceived starts the first load while the
 * list is empty. LoadAccountsTask fetches one page with the sort order and the adapter's page size
 * and number; on success it hides the spinner, advances the page, sets endReached on a short page
 * and appends the rows. A row of item type 9 stands in as the bottom spinner while a page loads.
 */
package net.melsafen.jhub.jstore.activity;


import net.melsafen.jhub.viewholders.BaseHolder;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.PopupMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonAccount;
import net.melsafen.jhub.json.SonAccountList;
import net.melsafen.jhub.json.SonFollow;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.service.ApiService;
import net.melsafen.jhub.service.JhubApi;
import net.melsafen.jhub.adapter.ItemAdapter;
import net.melsafen.jhub.viewholders.RowViewFactory;
import net.melsafen.jhub.viewholders.UserViewHolder;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.DataHolder;
import net.melsafen.jhub.util.DialogPal;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.util.PrefsHelper;
import net.melsafen.jhub.util.SonSuccessTask;
import net.melsafen.jhub.views.AutofitGridRecyclerView;

public class AccountListActivity extends ListActivity implements AuthTokenListener, UserViewHolder.UserListener {

	/**
	 * Null until onCreate runs; getAuthToken checks for that.
	 */
	protected AuthTokenFetcher controller;

	@Override
	public AccountAdapter getListAdapter() {
		return (AccountAdapter) getRecyclerView().getAdapter();
	}

	@Override
	protected void initViews() {
		setContentView(R.layout.search_activity);

		AutofitGridRecyclerView recyclerView = getRecyclerView();
		recyclerView.setHasFixedSize(true);

		// The adapter starts on its own empty list; all rows, including the spinner row, live in
		// that list.
		getRecyclerView().setAdapter(new AccountAdapter(new ArrayList<SonAccount>()));

		recyclerView.getManager().setSpanSizeLookup(spanSizeLookup);

		// An intent extra wins; otherwise the sort comes from preferences under the "PREFS_SORT_"
		// prefix and the current theme name.
		sortOrder = getIntent().getStringExtra("PARAM_SORT");
		if (sortOrder == null) {
			sortOrder = PrefsHelper.getSuffixedString(this, "PREFS_SORT_", sessionManager.getThemeName());
		}

		if (getIntent().hasExtra("PARAM_CAT_TITLE")) {
			categoryTitle = getIntent().getStringExtra("PARAM_CAT_TITLE");
		} else {
			categoryTitle = "";
		}

		titleText = (TextView) findViewById(R.id.textTitle);
		titleText.setText(categoryTitle);
		showBackButton();
	}

	@Override
	public void startLoading() {
		showRetryStrip(false, null);
		// Any load still running is cancelled before a new one starts.
		if (loadTask != null)
			loadTask.cancel(true);
		loadTask = new LoadAccountsTask();
		loadTask.execute(new Void[0]);
	}

	// /////////////////////////////////////////////////////////////////
	// ITEMS MANIPULATION
	// /////////////////////////////////////////////////////////////////
	public void onAccountsLoaded(SonAccountList accountList) {
		// A null or empty page adds no rows but still clears loading.
		if (accountList.getAccounts() != null && accountList.getAccounts().size() > 0) {
			getListAdapter().appendAccounts(accountList.getAccounts());
		}
		loading = false;
	}

	// /////////////////////////////////////////////////////////////////
	// ASYNC TASKS
	// /////////////////////////////////////////////////////////////////

	// Loads a page of accounts from the server
	private class LoadAccountsTask extends SonSuccessTask<Void, Void, SonAccountList> {

		@Override
		protected void onWarnings(List<String> warnings) {
		}

		@Override
		protected void onFailure(SonAccountList so) {
			// The activity may be closing when the result arrives; then no view is touched and
			// loading stays as it was.
			if (isFinishing()) {
				return;
			}

			loading = false;
			showProgress(false);
			showRetry(so);
		}

		@Override
		protected void onSuccess(SonAccountList so) {
			if (isFinishing()) {
				return;
			}
			showProgress(false);
			// The page number moves on only after a successful load, so a failed load asks for the
			// same page again when retried.
			getListAdapter().nextPage();
			// A short page, or one with no list, marks the end. Example: page size 20 with 12
			// accounts returned means no further loads.
			if (so.getAccounts() == null || so.getAccounts().size() < getListAdapter().getPageSize().intValue()) {
				endReached = true;
			}
			onAccountsLoaded(so);
		}

		@Override
		protected void onPreExecute() {
			showProgress(true);
		}

		@Override
		protected SonAccountList doInBackground(Void... params) {
			JhubApi api = ApiService.getInstance();
			String authToken = getAuthToken();
			// Runs off the main thread; the page size and number used are those the adapter holds
			// at that moment.
			return api.getAccountPage(authToken, sortOrder, getListAdapter().getPageSize(), getListAdapter().getPage());
		}

	}

	@Override
	public void showProgress(boolean visibility) {
		if (visibility) {
			// getItemCount() is the row count. With rows already shown, a placeholder row of item type 9 goes
			// at the bottom; with none, the full-screen spinner is used.
			if (getListAdapter().getItemCount() > 0) {
				// item type 9 marks the progress row at the end of the list
				SonAccount ph = new SonAccount();
				ph.setItemType(9);
				getListAdapter().getAccounts().add(ph);
				scrollWhenLaidOut(new Handler(), getRecyclerView(), getListAdapter());
			} else {
				findViewById(R.id.progressOnscreen).setVisibility(View.VISIBLE);
			}
		} else {
			// hide onscreen
			if (getListAdapter().getItemCount() > 0) {
				// Removal happens only if the last row is the spinner, so a second call, or one
				// after appendAccounts already dropped it, leaves real accounts alone.
				if (getListAdapter().getAccounts().get(getListAdapter().getItemCount() - 1).getItemType() == 9) {
					// remove progg
					getListAdapter().getAccounts().remove(getListAdapter().getItemCount() - 1);
					// After the removal getItemCount() equals the removed row's index. Example: 21
					// rows with the spinner at 20 leave 20, so notifyItemRemoved(20).
					getListAdapter().notifyItemRemoved(getListAdapter().getItemCount());
				}
			}
			findViewById(R.id.progressOnscreen).setVisibility(View.GONE);
		}
	}

	// /////////////////////////////////////////////////////////////////
	// ACCOUNT ADAPTER
	// /////////////////////////////////////////////////////////////////

	private class AccountAdapter extends ItemAdapter {

		/**
		 * The initializer list is replaced by the one passed to the constructor, which is kept by
		 * reference.
		 */
		protected List<SonAccount> accounts = new ArrayList<SonAccount>();

		public AccountAdapter(ArrayList<SonAccount> accounts) {
			this.accounts = accounts;
		}

		@Override
		public boolean isEmpty() {
			return accounts.isEmpty();
		}

		private List<SonAccount> getAccounts() {
			return accounts;
		}

		/**
		 * Drops the trailing placeholder first, so new accounts do not land after the spinner row.
		 * Example: 20 rows plus 20 new gives notifyItemRangeInserted(20, 20); an empty list calls notifyDataSetChanged() instead.
		 */
		private void appendAccounts(List<SonAccount> accountList) {
			if (accounts.size() > 0) {
				if (accounts.get(accounts.size() - 1).getItemType() == 9) {
					// remove the progg
					accounts.remove(accounts.size() - 1);
					getListAdapter().notifyItemRemoved(accounts.size());
				}
			}
			int start = accounts.size();
			accounts.addAll(accountList);
			if (start == 0)
				notifyDataSetChanged();
			else
				notifyItemRangeInserted(start, accountList.size());

		}

		@Override
		public int getItemCount() {
			return accounts.size();
		}

		@Override
		public BaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			DataHolder<Boolean> dataHolder = new DataHolder<Boolean>();
			dataHolder.setFlag(Boolean.valueOf(true));
			return RowViewFactory.createViewHolder(AccountListActivity.this, AccountListActivity.this, parent, viewType,
					dataHolder);
		}

		@Override
		public void onBindViewHolder(BaseHolder holder, int position) {
			// Loads ahead when the row a fraction of a page from the end is bound, using integer
			// division. Example: 40 rows, page size 20 and threshold 4 fire at position 35.
			if (position == getItemCount() - getPageSize().intValue() / getLoadThreshold()) {
				loadMoreIfIdle();
			}
			RowViewFactory.bindViewHolder(holder, accounts.get(position), null);
		}

		@Override
		public int getItemViewType(int position) {
			// 9: progress row, 334: account row
			if (accounts.get(position).getItemType() == 9)
				return 9;
			else
				return 334;
		}
	}

	// /////////////////////////////////////////////////////////////////
	// USER ACTIONS
	// /////////////////////////////////////////////////////////////////

	public void updateButtonLabels() {
		// Only asks the fetcher to authenticate; loading waits for onTokenReceived.
		controller.startAuthentication();
	}

	@Override
	public void onTokenReceived(String authToken) {
		// The accounts are asked for with the token, so a list still empty loads once it is here.
		if (getListAdapter().getItemCount() == 0)
			startLoading();
	}

	public String getAuthToken() {
		return controller != null ? controller.getAuthToken() : null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Only the request and result codes reach the fetcher; the result Intent is not passed on.
		controller.onActivityResult(requestCode, resultCode);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Built first so controller is already set while super.onCreate runs.
		controller = new AuthTokenFetcher(this);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (AccountUtil.getAccount() != null) {
			updateButtonLabels();
		}
	}

	@Override
	public void onMoreClick(View v, UserViewHolder holder) {
		PopupMenu popupMenu = new PopupMenu(this, v);
		popupMenu.setOnMenuItemClickListener(new AccountMenuListener(holder.account, holder.rootView));
		popupMenu.getMenuInflater().inflate(R.menu.menu_other_follow, popupMenu.getMenu());

		Menu menu = popupMenu.getMenu();
		// No followship hides removing a follower; ACCEPTED or REQUESTED hides follow; any other
		// state keeps both items.
		if (holder.account.getFollowship() == null) {
			menu.removeItem(R.id.item_deleteFollower);
		} else if (holder.account.getFollowship().getState().equals("ACCEPTED")
				|| holder.account.getFollowship().getState().equals("REQUESTED")) {
			menu.removeItem(R.id.item_follow);
		}

		for (int i = 0; i < popupMenu.getMenu().size(); i++) {
			GeneralUtil.styleMenuItemTitle(popupMenu.getMenu().getItem(i));
		}

		popupMenu.show();
	}

	class AccountMenuListener implements PopupMenu.OnMenuItemClickListener {

		final SonAccount account;
		private final View rowView;
		private final View progressView;
		/**
		 * One task at a time per row listener: a new menu choice cancels the previous task.
		 */
		private FollowshipTask currentTask;
		// 1000: follow, 1001: delete follower
		private int pendingAction;

		public AccountMenuListener(SonAccount account, View rowView) {
			this.account = account;
			this.rowView = rowView;
			progressView = rowView.findViewById(R.id.progressInline);
		}

		/**
		 * Shared callbacks for both menu actions; each anonymous subclass supplies only
		 * doInBackground.
		 */
		abstract class FollowshipTask extends SonSuccessTask<Void, Void, SonSuccess> {

			@Override
			protected void onWarnings(List<String> warnings) {
			}

			@Override
			protected void onFailure(SonSuccess so) {
				if (isFinishing()) {
					return;
				}
				setProgressVisible(Boolean.FALSE);
				// Error code 184 shows the server's errorDetail in an alert; any other failure
				// just brings the more button back.
				if (so.getErrorCode() == 184) {
					DialogPal.showAlert(AccountListActivity.this, getString(R.string.follow), so.getErrorDetail());
				} else {
					showMoreButton();
				}
			}

			@Override
			protected void onSuccess(SonSuccess so) {
				if (isFinishing()) {
					return;
				}
				setProgressVisible(Boolean.FALSE);
				onFollowChanged(so);
			}

			@Override
			protected void onPreExecute() {
				setProgressVisible(Boolean.TRUE);
			}

		}

		private void showMoreButton() {
			rowView.findViewById(R.id.btn_row_more).setVisibility(View.VISIBLE);
		}

		private void onFollowChanged(SonSuccess sonAccount) {
			rowView.findViewById(R.id.btn_row_more).setVisibility(View.VISIBLE);

			switch (pendingAction) {
			case 1000:
				SonFollow follow = new SonFollow();
				follow.setState("REQUESTED");

				try {
					// On success the errorDetail field carries the new followship id. Example:
					// "512" gives id 512; text that is not a number is logged and the id stays
					// unset.
					follow.setId(Long.parseLong(sonAccount.getErrorDetail()));
				} catch (NumberFormatException exp) {
					logger.error("sonSuccess errorcode NumberFormatException");
				}
				account.setFollowship(follow);
				break;
			case 1001:
				account.setFollowship(null);
				break;
			// Any other pendingAction leaves the account as it is and skips the refresh.
			default:
				return;
			}

			// The row's position is not tracked, so the whole list is redrawn.
			getListAdapter().notifyDataSetChanged();
		}

		private void setProgressVisible(boolean visible) {
			progressView.setVisibility(visible ? View.VISIBLE : View.GONE);
		}

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			// Without a signed-in account the click does nothing; the method always returns false.
			if (AccountUtil.getAccount() != null) {
				if (currentTask != null) {
					currentTask.cancel(true);
				}

				switch (item.getItemId()) {
				case R.id.item_follow:
					pendingAction = 1000;
					currentTask = new FollowshipTask() {

						@Override
						protected SonSuccess doInBackground(Void... params) {
							JhubApi api = ApiService.getInstance();
							return api.follow(getAuthToken(), account.getProfileId());
						}
					};
					break;
				case R.id.item_deleteFollower:
					pendingAction = 1001;
					currentTask = new FollowshipTask() {

						@Override
						protected SonSuccess doInBackground(Void... params) {
							JhubApi api = ApiService.getInstance();
							return api.unfollow(getAuthToken(), account.getFollowship().getId());
						}
					};
					break;
				}

				// Removing a follower waits for the confirmation dialog to be dismissed; the
				// button is hidden and the task runs in its dismiss listener, while follow runs at
				// once.
				if (pendingAction == 1001) {
					DialogPal.showAlert(AccountListActivity.this, getString(R.string.delete),
							getString(R.string.ask_delete_following), getString(R.string.delete),
							getString(R.string.cancel), new DialogInterface.OnDismissListener() {

								@Override
								public void onDismiss(DialogInterface dialog) {
									rowView.findViewById(R.id.btn_row_more).setVisibility(View.INVISIBLE);
									currentTask.execute();
								}
							}, null);
				} else {
					rowView.findViewById(R.id.btn_row_more).setVisibility(View.INVISIBLE);
					currentTask.execute();
				}
			}

			return false;
		}

	}
}
