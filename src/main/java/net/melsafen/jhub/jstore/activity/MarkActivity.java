/*
 * Shows the user's favorite items in a grid and keeps it in step with the favorites held by
 * AppService. A full load through loadFavorites runs MarkLoadTask, which sends the favorite uuids
 * to ApiService and appends the returned items through showItems. When that load fails, a retry
 * strip appears instead. refreshList runs a full load when the grid is empty and otherwise calls
 * syncWithFavorites, which reloads only when the grid no longer matches the favorites. onResume
 * repeats this check each time the screen comes back, and the delete-all button clears the
 * favorites and then refreshes the same way.
 */
package net.melsafen.jhub.jstore.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.melsafen.jhub.R;
import net.melsafen.jhub.adapter.ItemAdapter;
import net.melsafen.jhub.adapter.PagedAdapter;
import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.json.SonList;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.jstore.model.Fav;
import net.melsafen.jhub.jstore.service.AppService;
import net.melsafen.jhub.service.ApiService;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.util.SonSuccessTask;
import net.melsafen.jhub.views.AutofitGridRecyclerView;
import net.melsafen.jhub.views.SVFloatingActionButton;

public class MarkActivity extends BaseActivity {
	/**
	 * Holds the latest load task, so that a new load can cancel the one still running.
	 */
	private SonSuccessTask<Void, Void, ? extends SonSuccess> loadTask;
	/**
	 * Enabled only while the grid has items; showItems sets its state after every update.
	 */
	private SVFloatingActionButton deleteAllButton;

    /**
     * Created in onCreate; its receivers are registered in onResume and unregistered in onPause.
     */
    protected PlayerBarDecorator presenter;

	/**
	 * Reloads the whole grid when the favorites differ from the shown items, meaning a different
	 * count or a favorite uuid not among the items. Example: favorites 5 and 7 against shown 5 and
	 * 9 have equal counts, but 7 is not found, so the grid is cleared and loaded again. When they
	 * match, the grid is left untouched.
	 */
	private void syncWithFavorites() {
		PagedAdapter adapter = getAdapter();

		if (adapter == null)
			return;

		List<Fav> favs = AppService.getInstance().getFavs();
		List<SonItem> items = adapter.getItems();

		// The grid is cleared before reloading because showItems appends rather than replaces.
		if (favs.size() != items.size()) {
			adapter.getItems().clear();
			getAdapter().notifyDataSetChanged();
			loadFavorites();
			return;
		}

		for (Fav fav : favs) {
			boolean found = false;
			for (SonItem item : items) {
				// longValue() compares the numbers; == on two Long objects would compare
				// references.
				if (fav.getUuid().longValue() == item.getUuid().longValue()) {
					found = true;
					break;
				}
			}
			if (!found) {
				adapter.getItems().clear();
				getAdapter().notifyDataSetChanged();
				loadFavorites();
				break;
			}
		}

		// Zero favorites get here only when the grid is also empty, so this just shows the empty
		// notice and disables delete-all.
		if (favs.size() == 0) {
			this.showItems(null);
		}

	}

	private Activity getActivity() {
		return this;
	}

	/**
	 * Fetches the items for the stored favorites and hands them to the screen. Each callback
	 * returns early once the activity is finishing, so no views are touched after that.
	 */
	private class MarkLoadTask extends
			SonSuccessTask<Void, Void, SonList> {

		@Override
		protected SonList doInBackground(Void... params) {
			// The uuids are sent to the API as strings.
			List<String> longList = new ArrayList<String>();
			for (Fav fav : AppService.getInstance().getFavs())
				longList.add(fav.getUuid().toString());

			return ApiService.getInstance().getListByIds(longList);
		}

		@Override
		protected void onWarnings(List<String> warnings) {

		}

		@Override
		protected void onPreExecute() {
			setLoading(true);
		}

		@Override
		protected void onFailure(SonList res) {
			if (isFinishing())
				return;

			setLoading(false);

			showRetry(res);
		}

		@Override
		protected void onSuccess(SonList result) {
			if (isFinishing())
				return;

			setLoading(false);

			showItems(result.getItems());
		}

	};

	private ItemAdapter getAdapter() {
		return (ItemAdapter) getRecyclerView().getAdapter();
	}

	private void setupViews() {
		setContentView(R.layout.mark_activity);

		TextView textTitle = (TextView) findViewById(R.id.textTitle);
		textTitle.setText(R.string.marked);

		findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
		findViewById(R.id.btnBack).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						finish();
					}
				});

		RecyclerView recyclerView = getRecyclerView();
		recyclerView.setHasFixedSize(true);
		// The adapter starts empty; items arrive only through showItems.
		recyclerView.setAdapter(new ItemAdapter(this, this, "GLOBAL", new ArrayList<SonItem>(), null));

		deleteAllButton = (SVFloatingActionButton) findViewById(R.id.btnDeleteAll);
		deleteAllButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// refreshList still finds items shown, so syncWithFavorites sees the count
				// mismatch and reloads.
				AppService.getInstance().clearFavs();
				refreshList();
			}
		});
		deleteAllButton.setActive(true);

		setLoading(false);
	}

	/**
	 * Appends res (null adds nothing), then sets the empty-list notice and the delete-all button
	 * from the resulting item count.
	 */
	public void showItems(List<SonItem> res) {
		if (isFinishing()) {
			return;
		}

		if (res != null)
			getAdapter().addItems(res);

		// nothing shown
		boolean btnActivate = true;
		if (getAdapter() != null && getAdapter().getItemCount() == 0) {
			((TextView) findViewById(R.id.notification))
					.setText(getString(R.string.no_content_marked));
			findViewById(R.id.notification_relative).setVisibility(View.VISIBLE);
			btnActivate = false;
		} else
			findViewById(R.id.notification_relative).setVisibility(View.GONE);

		deleteAllButton.setActive(btnActivate);

	}

	/**
	 * Shows the retry strip for a failed result; tapping it hides the strip and starts a fresh
	 * full load.
	 */
	public void showRetry(SonSuccess res) {
		updateStatus(true, res);
		findViewById(R.id.linRetryStrip).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						updateStatus(false, null);
						loadFavorites();
					}
				});
	}

	public void setLoading(boolean loading) {
		if (!isFinishing())
			findViewById(R.id.progressOnscreen).setVisibility(
					loading ? View.VISIBLE : View.GONE);
	}

	protected void updateStatus(boolean retryState, SonSuccess res) {
		if (isFinishing())
			return;

		// Hiding the empty-list notice keeps it from showing alongside the retry strip.
		if (retryState) {
			if (findViewById(R.id.notification_relative) != null)
				findViewById(R.id.notification_relative).setVisibility(
						View.GONE);
		}

		GeneralUtil.showRetryStrip(getActivity(),
				findViewById(R.id.linRetryStrip), retryState, res);
	}

	/**
	 * An unfinished task is cancelled before the new one starts, since showItems appends and a
	 * second finished load would add its items again.
	 */
	public void loadFavorites() {
		updateStatus(false, null);

		if (loadTask != null) {
			loadTask.cancel(true);
		}
		loadTask = new MarkLoadTask();
		loadTask.execute();
	}

	protected AutofitGridRecyclerView getRecyclerView() {
		return (AutofitGridRecyclerView) findViewById(R.id.recycler_view);
	}

	/**
	 * A missing or empty adapter gets a full load; a filled grid is only checked against the
	 * favorites.
	 */
	public void refreshList() {
		if (getAdapter() == null || getAdapter().getItemCount() == 0)
			loadFavorites();
		else
			syncWithFavorites();
	}

	public void onRetry() {
		updateStatus(false, null);
		refreshList();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme and translucent status are set before super.onCreate so that they apply when
		// the window is built.
		setTheme(R.style.global);
		ThemedActivityHelper.setTranslucentStatus(this);
		super.onCreate(savedInstanceState);

		setupViews();
		presenter = new PlayerBarDecorator(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
        presenter = null;
	}

    @Override
    protected void onPause() {
        super.onPause();
        presenter.unregisterReceivers();
    }

	@Override
	public void onResume() {
		super.onResume();
        presenter.registerReceivers();

		// Without an account, onRetry clears the retry strip and goes through refreshList instead.
		if (AccountUtil.getAccount() != null)
			syncWithFavorites();
		else
			onRetry();
	}
}
