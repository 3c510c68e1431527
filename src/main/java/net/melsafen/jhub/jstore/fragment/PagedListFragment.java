/*
 * Base for fragments that show a paged RecyclerView list. requestLoad checks the loading and
 * allLoaded flags, then calls the subclass's loadData, which starts a PageLoadTask. The task shows
 * progress before running. Back on the UI thread, it sends error results to handleErrorResult and
 * everything else to onSuccess, which advances the adapter page, lets processResult add items
 * through showResults, and clears loading. Progress appears as a full-screen view while the list
 * is empty, or as a trailing item of type 9 otherwise.
 */
package net.melsafen.jhub.jstore.fragment;

import android.os.AsyncTask;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.melsafen.jhub.R;
import net.melsafen.jhub.adapter.PagedAdapter;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.viewholders.RowViewFactory;
import net.melsafen.jhub.views.AutofitGridRecyclerView;

public abstract class PagedListFragment extends BaseFragment {

	/**
	 * The one current page task; subclasses cancel it before starting another, and onDestroyView
	 * cancels it.
	 */
	protected PageLoadTask<Void, Void, ? extends SonSuccess> pageLoadTask;
	/**
	 * True from requestLoad until a result or error is handled, so repeated bind-time triggers
	 * start only one load.
	 */
	protected boolean loading = false;
	/**
	 * Blocks requestLoad until a subclass resets it; set on a short page, a one-shot list or error
	 * 120.
	 */
	protected boolean allLoaded = false;

	protected GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
		@Override
		public int getSpanSize(int position) {
			return RowViewFactory.getSpanSize(position, getPageAdapter(), getRecyclerView());
		}
	};


	/**
	 * Re-posts itself on the handler on every pass where recyclerView.isComputingLayout() returns true. The
	 * adapter call runs only once it returns false, with the item count taken at that moment.
	 */
	private void retryUntilLayoutDone(final Handler handler, final RecyclerView recyclerView, final RecyclerView.Adapter adapter) {
		// call another frame
		handler.post(
				new Runnable() {
					@Override
					public void run() {
						if (!recyclerView.isComputingLayout()) {
							// The last index is the progress item just appended to the list before
							// this call.
							adapter.notifyItemInserted(adapter.getItemCount() - 1);
						}else
							retryUntilLayoutDone(handler, recyclerView, adapter);
					}
				});
	}

	protected void updateNotification(final Integer errorCode) {
		final PagedAdapter adapter = getPageAdapter();

		// There are three cases. An empty list with no error and a non-null empty message shows
		// that message. An empty list with error 120 shows the no-access text. Anything else hides
		// the notification, if the layout has it.
		if (adapter.getItemCount() == 0 && errorCode == null && getEmptyMessage() != null && getView().findViewById(R.id.notification_relative) != null) {
			((TextView) getView().findViewById(R.id.notification)).setText(getEmptyMessage());
			getView().findViewById(R.id.notification_relative).setVisibility(View.VISIBLE);
		} else if (adapter.getItemCount() == 0 && errorCode != null && errorCode.intValue() == 120 && getView().findViewById(R.id.notification_relative) != null) {
			((TextView) getView().findViewById(R.id.notification)).setText(getString(R.string.no_access));
			getView().findViewById(R.id.notification_relative).setVisibility(View.VISIBLE);
		} else {
			if (getView().findViewById(R.id.notification_relative) != null) {
				getView().findViewById(R.id.notification_relative).setVisibility(View.GONE);
			}
		}
	}

	public void showResults(List<? extends SonSuccess> items, final Integer errorCode) {
		if (!isAttached())
			return;
		loading = false;
		// Null or empty lists add nothing, but the notification is still refreshed.
		if (items != null && items.size() > 0)
			getPageAdapter().addItems(items);

		updateNotification(errorCode);
	}

	public void showRetry(SonSuccess success) {
		showRetryStrip(true, success);
		// Tapping the strip hides it and retries. handleErrorResult has already cleared loading,
		// so requestLoad goes ahead unless allLoaded is set.
		getView().findViewById(R.id.linRetryStrip).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showRetryStrip(false, null);
				requestLoad();
			}
		});
	}

	public void setProgressVisible(boolean visible) {
		if (!isAttached())
			return;
		if (visible) {
			// With items present, progress becomes a trailing type-9 item, and the insert is
			// announced once no layout pass is running. With an empty list, the full-screen
			// indicator is used instead.
			if (getPageAdapter().getItemCount() > 0) {
				SonSuccess progressItem = new SonSuccess();
				progressItem.setItemType(9);
				getPageAdapter().getItems().add(progressItem);
				Handler handler = new Handler();
				retryUntilLayoutDone(handler, getRecyclerView(), getPageAdapter());
			} else
				getView().findViewById(R.id.progressOnscreen).setVisibility(View.VISIBLE);
		} else {
			if (getPageAdapter().getItemCount() > 0) {
				// Removes the trailing item only if it is the progress row. After removal the
				// count equals the removed index: for example, 11 items drop to 10, and index 10
				// is reported removed.
				if (( (SonSuccess) getPageAdapter().getItems().get(getPageAdapter().getItemCount() - 1)).getItemType() == 9) {
					getPageAdapter().getItems().remove(getPageAdapter().getItemCount() - 1);
					getPageAdapter().notifyItemRemoved(getPageAdapter().getItemCount());
				}
			}
			getView().findViewById(R.id.progressOnscreen).setVisibility(View.GONE);
		}
	}


	@Override
	public void loadContent() {
		if (!isAttached())
			return;
		showRetryStrip(false, null);
		// Only an empty list triggers a load, so returning to a filled list does not fetch again.
		if (getPageAdapter().getItemCount() == 0) {
			requestLoad();
		} // getItemCount == 0
	}

	@Override
	public void onDestroyView() {
		// Cancels both tasks so that neither delivers results to a view that is gone.
		if (loadTask != null)
			loadTask.cancel(true);
		if (pageLoadTask != null)
			pageLoadTask.cancel(true);
		super.onDestroyView();
	}

	protected PagedAdapter getPageAdapter() {
		return (PagedAdapter) (getRecyclerView().getAdapter());
	}

	abstract protected String getEmptyMessage();

	protected AutofitGridRecyclerView getRecyclerView() {
		return (AutofitGridRecyclerView) getView().findViewById(R.id.recycler_view);
	}

	protected abstract void loadData();

	protected void requestLoad() {
		if (loading || allLoaded)
			return;

		loading = true;
		loadData();
	}

	protected abstract class PageLoadTask<Params, Progress, Result extends SonSuccess> extends AsyncTask<Params, Progress, Result> {
		protected void handleErrorResult(Result result) {
			if (!isAttached())
				return;
			loading = false;
			setProgressVisible(false);

			// Error 120 is final. No more pages are requested, and an empty result with code 120
			// lets updateNotification show the no-access text. Any other code shows the retry
			// strip.
			if (result.getErrorCode().intValue() == 120) {
				allLoaded = true;
				ArrayList<SonSuccess> itemList = new ArrayList<SonSuccess>();

				showResults(itemList, 120);
			} else {
				showRetry(result);
			}
		}

		@Override
		protected final void onPostExecute(Result result) {
			super.onPostExecute(result);
			// A null or zero error code counts as success.
			if (result.getErrorCode() != null && result.getErrorCode().intValue() != 0)
				handleErrorResult(result);
			else
				onSuccess(result);
		}

		protected abstract void processResult(Result resultList);

		protected void onSuccess(Result result) {
			if (!isAttached())
				return;
			setProgressVisible(false);

			// The page counter advances before the result is processed; loading is cleared last.
			getPageAdapter().nextPage();
			processResult(result);
			loading = false;
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the request; it shows nothing if the fragment is
			// already detached.
			if (!isAttached())
				return;
			setProgressVisible(true);
		}
	}
}
