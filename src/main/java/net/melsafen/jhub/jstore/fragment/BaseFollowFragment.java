/*
 * Shows a paged list of follow relationships for the profile held by the host
 * ProfileSlidingTabsActivity and runs per-row follow actions. Each row callback from the view
 * holders builds a fresh FollowItemActions, which records a pending action code, creates the
 * matching FollowTask and runs it in the background. On success the row is removed from the
 * adapter or marked as requested. FollowAdapter binds rows through RowViewFactory and asks the
 * fragment for the next page as binding nears the end. Subclasses supply the page task and the row
 * view type.
 */
package net.melsafen.jhub.jstore.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import app.track.TrackedName;
import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonFollow;
import net.melsafen.jhub.json.SonFollowList;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.jstore.activity.ProfileSlidingTabsActivity;
import net.melsafen.jhub.adapter.PagedAdapter;
import net.melsafen.jhub.viewholders.BaseHolder;
import net.melsafen.jhub.viewholders.ProfileFollowViewHolder;
import net.melsafen.jhub.viewholders.RowViewFactory;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.DialogPal;
import net.melsafen.jhub.util.SonSuccessTask;

@TrackedName("BaseFollowProfile")
public abstract class BaseFollowFragment extends PagedListFragment implements ProfileFollowViewHolder.FollowActionListener {

	/**
	 * Page task base for follow lists; a page shorter than the adapter's page size marks the list
	 * as fully loaded, e.g. page size 20 with 12 follows returned sets allLoaded so no further
	 * pages are requested.
	 */
	protected abstract class FollowListTask extends
			PageLoadTask<Void, Void, SonFollowList> {

		@Override
		protected void processResult(SonFollowList result) {
			if (result.getFollows().size() < getPageAdapter().getPageSize())
				allLoaded = true;
			showResults(result.getFollows(), null);
		}
	}

	/**
	 * View type used for every row except message-only rows of type 9.
	 */
	protected abstract int getFollowItemType();

	/**
	 * Runs one follow action for one row and updates that row's views; the listener callbacks make
	 * a new instance per tap, so task and pendingAction only describe that tap.
	 */
	protected class FollowItemActions {
		private final View itemView;

		private final View progressView;

		final BaseFollowFragment owner = BaseFollowFragment.this;

		/**
		 * Task of the current action; starting another action on the same instance cancels it
		 * first.
		 */
		FollowTask task;

		// 1000 request follow, 1001 remove follower, 1002 remove following, 1003 reject follow
		private int pendingAction;

		final SonFollow follow;

		public FollowItemActions(SonFollow follow, View itemView) {
			this.follow = follow;
			this.itemView = itemView;
			this.progressView = itemView.findViewById(R.id.progressInline);
		}

		/**
		 * Shared result handling for the four action tasks; each callback returns early once the
		 * fragment has lost its activity or view, because the row views it touches may be gone.
		 */
		abstract class FollowTask extends
				SonSuccessTask<Void, Void, SonSuccess> {

			@Override
			protected void onWarnings(List<String> warnings) {

			}

			@Override
			protected void onFailure(SonSuccess result) {
				if (!isAttached())
					return;

				setProgressVisible(false);

				// Codes 98, 500 and 503 only bring back the more button; any other code goes
				// through handleResult, which also shows an alert for code 184.
				int errorCode = result.getErrorCode();
				if (errorCode == 98 || errorCode == 500 || errorCode == 503) {
					showMoreButton();
				} else {
					handleResult(result);
				}
			}

			@Override
			protected void onSuccess(SonSuccess result) {
				if (!isAttached())
					return;

				setProgressVisible(false);
				onActionComplete();

			}

			@Override
			protected void onPreExecute() {
				if (!isAttached())
					return;

				setProgressVisible(true);
			}

		}

		private void handleResult(SonSuccess result) {
			if (result.getErrorCode() == 184) {
				DialogPal.showAlert(getActivity(),
						getString(R.string.follow), result.getErrorDetail());
			}

			itemView.findViewById(R.id.btn_row_more).setVisibility(View.VISIBLE);
		}

		private void setProgressVisible(boolean visible) {
			progressView.setVisibility(visible ? View.VISIBLE : View.GONE);
		}

		private void showMoreButton() {
			itemView.findViewById(R.id.btn_row_more).setVisibility(View.VISIBLE);
		}

		/**
		 * Restores the more button hidden by runAction, then applies the result: the three removal
		 * codes drop the row, while a follow request marks the follow REQUESTED and redraws it in
		 * place.
		 */
		private void onActionComplete() {
			itemView.findViewById(R.id.btn_row_more).setVisibility(View.VISIBLE);
			switch (pendingAction) {
			case 1001: // remove follower
				removeFromList();
				break;
			case 1002: // remove following
				removeFromList();
				break;
			case 1003: // reject follow
				removeFromList();
				break;
			case 1000: // request follow
				follow.setIsFollowed("REQUESTED");
				// The row is looked up by id because its position may have changed while the task
				// ran; -1 means it is no longer listed and nothing is redrawn.
				int idx = indexOfFollow(follow);
				if (idx != -1) {
					getRecyclerView().getAdapter().notifyItemChanged(idx);
				}
				
				updateNotification(null);
				break;
			}
		}

		/**
		 * Like the other public actions, returns at once without a signed-in account, cancels any
		 * earlier task, and sets the code before runAction, which reads it.
		 */
		public void rejectFollow() {
			if (AccountUtil.getAccount() == null)
				return;

			if (task != null)
				task.cancel(true);

			this.pendingAction = 1003;
			task = new RejectFollowTask(this);
			runAction();
		}

		public void removeFollower() {
			if (AccountUtil.getAccount() == null)
				return;

			if (task != null)
				task.cancel(true);

			this.pendingAction = 1001;
			task = new RemoveFollowerTask(this);
			runAction();
		}

		/**
		 * Hides the more button while the task runs so the row cannot start a second action; for
		 * codes 1001 and 1002 the task is executed from the alert's dismiss listener rather than
		 * at once.
		 */
		public void runAction() {
			// removals ask for confirmation before running
			if (pendingAction == 1001
					|| pendingAction == 1002) {
				DialogPal.showAlert(getActivity(), getString(R.string.delete),
						pendingAction == 1001 ? getString(R.string.ask_delete_follower)
								: getString(R.string.ask_delete_following),
						getString(R.string.delete),
						getString(R.string.cancel),
						new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								itemView.findViewById(R.id.btn_row_more).setVisibility(View.INVISIBLE);
								task.execute();
							}
						}, null);
			} else {
				itemView.findViewById(R.id.btn_row_more).setVisibility(View.INVISIBLE);
				task.execute();
			}
		}

		public void requestFollow() {
			if (AccountUtil.getAccount() == null)
				return;

			if (task != null)
				task.cancel(true);

			this.pendingAction = 1000;
			task = new RequestFollowTask(this);
			runAction();
		}

		/**
		 * Removes the item from the adapter's list and notifies the adapter at the same index so
		 * both stay in step, then refreshes notifications and reloads the account through the host
		 * activity.
		 */
		protected void removeFromList() {
			int idx = indexOfFollow(follow);

			if (idx != -1) {
				getPageAdapter().getItems().remove(idx);
				getPageAdapter().notifyItemRemoved(idx);
			}

			updateNotification(null);
			
			setTabsSwipeEnabled();
		}

		public void removeFollowing() {
			if (AccountUtil.getAccount() == null)
				return;

			if (task != null)
				task.cancel(true);

			this.pendingAction = 1002;
			task = new RemoveFollowingTask(this);
			runAction();
		}
	}

	/**
	 * Requires the host activity to be a ProfileSlidingTabsActivity and asks it to reload the
	 * account.
	 */
	private void setTabsSwipeEnabled() {
		((ProfileSlidingTabsActivity) getActivity()).loadAccount(true);
	}

	/**
	 * Ticket of the host activity, sent as the acting profile id by every action task; null once
	 * detached.
	 */
	protected String getCurrentProfileId() {
		if (!isAttached())
			return null;
		return ((ProfileSlidingTabsActivity) getActivity()).getTicket();
	}

	protected class FollowAdapter extends PagedAdapter<BaseHolder, SonFollow> {
		public FollowAdapter(ArrayList<SonFollow> messages) {
			super();
			items = messages;
		}

		/**
		 * Requests the next page when binding a fixed distance from the end: with 40 items, page
		 * size 20 and threshold 4 (integer division gives 5), binding position 35 calls
		 * requestLoad.
		 */
		@Override
		public void onBindViewHolder(BaseHolder holder, int position) {

			if (position == getItemCount() - getPageSize()
					/ getLoadThreshold())
				BaseFollowFragment.this.requestLoad();

			RowViewFactory.bindViewHolder(holder, items.get(position), null);
		}

		@Override
		public BaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return RowViewFactory.createViewHolder(BaseFollowFragment.this, BaseFollowFragment.this.getContext(),
					parent, viewType, null);
		}

		@Override
		public int getItemViewType(int position) {
			SonFollow item = items.get(position);
			// message-only rows (type 9) keep their own view type
			if (item.getItemType() == 9) {
				return 9;
			} else {
				return getFollowItemType();
			}
		}
	}

	/**
	 * Each listener callback wraps the tapped follow and its row view; onDeleteBlock maps to
	 * rejectFollow.
	 */
	@Override
	public void onDeleteBlock(SonFollow follow, View view) {
		new FollowItemActions(follow, view).rejectFollow();
	}

	@Override
	public void onUnfollow(SonFollow follow, View view) {
		new FollowItemActions(follow, view).removeFollowing();
	}

	@Override
	public void onFollowBack(SonFollow follow, View view) {
		new FollowItemActions(follow, view).requestFollow();
	}

	@Override
	public void onDeleteFollower(SonFollow follow, View view) {
		new FollowItemActions(follow, view).removeFollower();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.follower_following_fragment, container, false);
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		RecyclerView itemRecycler = getRecyclerView();

		itemRecycler.setHasFixedSize(true);
		// Starts with an empty list that loaded pages fill; content loads here only when the
		// arguments set FRAGMENT_LOAD_ON_CREATION.
		itemRecycler.setAdapter(new FollowAdapter(new ArrayList<SonFollow>()));

		if (getArguments() != null
				&& getArguments().getBoolean("FRAGMENT_LOAD_ON_CREATION"))
			loadContent();
	}

	/**
	 * Linear scan of the adapter items comparing ids with equals; returns the first match or -1.
	 */
	private int indexOfFollow(SonFollow follow) {
		int idx = 0;
		for (SonFollow item : (List<SonFollow>) getPageAdapter().getItems()) {
			if (item.getId().equals(follow.getId()))
				return idx;
			else
				idx++;
		}
		return -1;
	}
}
