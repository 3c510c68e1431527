/*
 * Shows a theme-dependent tree of categories in an expandable list and opens a filtered list
 * screen when a group or child is tapped. On each resume the categories are downloaded with a POST
 * request only while the adapter is still empty; otherwise the existing rows are just redrawn. The
 * request result comes back through onResult, and every view change it makes is posted with
 * runOnUiThread. Navigating away and onStop cancel the pending request, and the theme helper is
 * created and initialised before super.onCreate, since the views and every request read its theme
 * name.
 */
package net.melsafen.jhub.jstore.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.melsafen.http.ApiRequest;
import net.melsafen.http.HttpMethod;
import net.melsafen.http.RequestListener;
import net.melsafen.http.RequestTask;
import net.melsafen.http.ResultStatus;
import app.log.LoggerFactory.TagLogger;
import app.log.LoggerFactory;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.R;
import net.melsafen.jhub.RootCategory;
import app.track.ViewTracker;
import net.melsafen.jhub.content.model.ContentTypeFlags;
import net.melsafen.jhub.jstore.service.ServiceUrls;
import net.melsafen.jhub.json.ParseUtil;
import net.melsafen.jhub.json.SonCategory;
import net.melsafen.jhub.util.DialogPal;
import net.melsafen.jhub.util.JHubRequest;

public class CategoriesActivity extends BaseActivity implements RequestListener {

	/**
	 * Starts empty in initAdapter and is filled only by a successful onResult; its emptiness
	 * decides whether loadOrRefresh downloads.
	 */
	GroupedListAdapter<SonCategory> categoryAdapter;
	TagLogger log = LoggerFactory.getInstance().getLogger("CategoriesActivity");
	/**
	 * Task of the latest download; replaced on each load and cancelled on navigation, on stop and
	 * before a reload.
	 */
	private RequestTask requestTask;
	/**
	 * Kept so onResult can ignore results that belong to any earlier request.
	 */
	private ApiRequest request;
	ThemedActivityHelper themeHelper;

	private void openGroupList(int groupPosition) {
		cancelRequest();
		Intent i = new Intent(CategoriesActivity.this, ListActivity.class);
		i.putExtra("PARAM_THEME", themeHelper.getThemeName());
		i.putExtra("PARAM_CAT_ID", categoryAdapter.getGroup(groupPosition).getId());
		i.putExtra("PARAM_CAT_TITLE", categoryAdapter.getGroup(groupPosition).getTitle());
		startActivity(i);
	}

	/**
	 * The child title is prefixed with its group title, e.g. group "Tools" and child "Editors"
	 * give "Tools - Editors".
	 */
	private void openChildList(int groupPosition, int childPosition) {
		cancelRequest();
		Intent i = new Intent(CategoriesActivity.this, ListActivity.class);
		i.putExtra("PARAM_THEME", themeHelper.getThemeName());
		i.putExtra("PARAM_CAT_ID", categoryAdapter.getChild(groupPosition, childPosition).getId());
		i.putExtra(
				"PARAM_CAT_TITLE",
				categoryAdapter.getGroup(groupPosition).getTitle() + " - " + categoryAdapter.getChild(groupPosition, childPosition).getTitle());

		startActivity(i);
	}

	final ExpandableListView getListView() {
		return (ExpandableListView) findViewById(android.R.id.list);
	}

	private void initViews() {
		setContentView(R.layout.categories_activity);

		findViewById(R.id.btnCategories).setVisibility(View.GONE);
		View btnSearch = findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openSearch();
			}
		});

        // The search button is shown only when flag 64 is set for the theme name; INVISIBLE rather
        // than GONE keeps its space in the layout.
        if (ContentTypeFlags.hasFlag(themeHelper.getThemeName(), 64))
            btnSearch.setVisibility(View.VISIBLE);
        else
            btnSearch.setVisibility(View.INVISIBLE);

		// title
		TypedArray styled = getTheme().obtainStyledAttributes(R.style.category_title, new int[] { R.attr.category_title });
		// The title string comes from the theme's category_title attribute, so each theme can
		// supply its own; the TypedArray is recycled right after reading.
		int titleId = styled.getResourceId(0, 0);
		styled.recycle();
		TextView textTitle = (TextView) findViewById(R.id.textTitle);
		textTitle.setText(getString(titleId));

		applyTheme();
		initDrawer();

		ExpandableListView list = getListView();
		list.setOnGroupClickListener(new CategoryGroupClickListener(this));
		list.setOnChildClickListener(new CategoryChildClickListener(this));

		initAdapter();
		findViewById(R.id.btnToggleFav).setVisibility(View.GONE);
		findViewById(R.id.btnSetting).setVisibility(View.GONE);
		findViewById(R.id.btnPropose).setVisibility(View.GONE);
	}

	private void refreshUpdateBadge() {
		TextView badge = (TextView) findViewById(R.id.textTitleUpdatesAvailableCount);
		JHubApp.me.showUpdateCount(badge);
	}

	private void cancelRequest() {
		if (requestTask != null)
			requestTask.cancel();
	}

	final void loadCategories() {
		setProgressVisible(true);
		log.info("downloading categories...");
		Map<String, Object> params = new HashMap<String, Object>();
		// The request body carries the current theme's root category as catId.
		params.put("catId", RootCategory.forTheme(themeHelper.getThemeName()).toString());
		request = new JHubRequest(ServiceUrls.categories(themeHelper.getThemeName()), params,
				HttpMethod.POST);

		// Cancelling the old task before replacing the field keeps at most one download running,
		// e.g. when the retry dialog calls loadCategories again.
		if (requestTask != null)
			requestTask.cancel();

		requestTask = new RequestTask(request, this);
		requestTask.execute();
	}

	private void initAdapter() {
		categoryAdapter = new GroupedListAdapter<SonCategory>(this, new ArrayList<SonCategory>());
		ExpandableListView list = getListView();
		list.setAdapter(categoryAdapter);
	}

	private void loadOrRefresh() {
        DialogPal.refresh(this);
        
		// An empty adapter means no load has succeeded yet, so a download starts; otherwise the
		// rows are only redrawn.
		if (categoryAdapter.isEmpty()) {
			loadCategories();
		} else {
			getListView().invalidateViews();
		}

	}

	protected void openSearch() {
		Intent i = new Intent(this, GlobalSearchActivity.class);
		i.putExtra("PARAM_THEME", themeHelper.getThemeName());
		startActivity(i);
	}

	@Override
	public void onResult(ApiRequest request, ResultStatus result) {
		// Results for a request other than the one stored in the field are dropped; statuses other
		// than the three handled leave the progress indicator unchanged.
		if (this.request.equals(request))
			if (result.equals(ResultStatus.SUCCESS)) {
				// Parsing runs on the calling thread; only the adapter update and view changes are
				// posted to the UI thread.
				final List<SonCategory> dlds = ParseUtil.parseToSonCategoryList(request.getResponse());
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						categoryAdapter.setItems((ArrayList) dlds);
						// Every group is expanded after loading so all children show without a
						// tap.
						for (int i = 0; i < categoryAdapter.getGroupCount(); i++)
							getListView().expandGroup(i);
						setProgressVisible(false);
					}
				});
			} else if (result.equals(ResultStatus.CONNECTION_ERROR)) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showConnectError();
						setProgressVisible(false);
					}
				});
			} else if (result.equals(ResultStatus.CANCELLED)) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setProgressVisible(false);
					}
				});
			}

	}

	public void setProgressVisible(boolean visible) {
		findViewById(R.id.progressOnscreen).setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void initThemeHelper() {
		themeHelper.init();
	}

	public void applyTheme() {
		themeHelper.apply();
	}

	public void showConnectError() {
        // The listener passed here calls loadCategories when the dialog is dismissed.
        DialogPal.showAsk(CategoriesActivity.this, getString(R.string.error), getString(R.string.failed_connect_full),
                getString(R.string.retry), getString(R.string.cancel), new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        loadCategories();
                    }
                }, null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The helper is initialised before super.onCreate and initViews, which read its theme
		// name.
		themeHelper = new ThemedActivityHelper(this);
		initThemeHelper();
		super.onCreate(savedInstanceState);
		initViews();
		ViewTracker.trackView(this, getClass().getSimpleName());
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshUpdateBadge();
		loadOrRefresh();
	}

	@Override
	protected void onStop() {
		// Cancelling here stops a late result from updating the stopped screen; the CANCELLED
		// branch then only hides the progress indicator.
		cancelRequest();
		super.onStop();
	}

}
