/*
 * Shows a server-defined screen as tabbed pages in a ViewPager; subclasses supply the screen id
 * and build the rows for default and vitrin screens. onCreate applies a theme taken from the
 * intent, sets the layout and header, then loadScreen runs ScreenLoadTask to fetch the screen
 * through ApiService. On success rebuildRows filters the rows by screen type into the screen
 * field, and setupViewPager builds a ScreenPagerAdapter that shows those rows in reverse order.
 * Download and connectivity receivers are registered in onResume and removed in onPause. When
 * connectivity returns, the screen is either loaded again or its current page is reloaded.
 */
package net.melsafen.jhub.jstore.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import app.log.LoggerFactory;
import app.track.TrackedName;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.R;
import net.melsafen.jhub.content.model.ContentTypeFlags;
import net.melsafen.jhub.json.SonComplexRow;
import net.melsafen.jhub.json.SonComplexScreen;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.jstore.fragment.AccountListFragment;
import net.melsafen.jhub.jstore.fragment.BaseFragment;
import net.melsafen.jhub.jstore.fragment.ListFragment;
import net.melsafen.jhub.jstore.fragment.ShopFragment;
import net.melsafen.jhub.jstore.fragment.TitleSearchFragment;
import net.melsafen.jhub.service.ApiService;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.util.SonSuccessTask;
import net.melsafen.jhub.views.DisableAbleCoordinatorLayout;
import net.melsafen.jhub.views.ToastUtils;
import net.melsafen.jhub.views.XViewPager;

/**
 * Acts as its own ConnectionListener, so ConnectivityWatcher calls onConnectionRestored here.
 */
@TrackedName(value = "Vitrin")
public abstract class VitrinSlidingActivity extends BasePagerActivity implements
		ActivityFlag, View.OnClickListener, ConnectionListener, ActivityMarker {

	/**
	 * Used when the loaded screen has no type; returning null leaves the pager with no pages.
	 */
	public abstract SonComplexRow buildDefaultRow();

	/**
	 * Used for screens of type VITRIN: the subclass turns the whole loaded screen into one row, or
	 * null for none.
	 */
	public abstract SonComplexRow buildVitrinRow(SonComplexScreen sonComplexScreen);

	/**
	 * Created in onCreate after the layout is set; its receivers follow onResume and onPause, and
	 * it is cleared in onDestroy.
	 */
	protected PlayerBarDecorator downloadMonitor;

	/**
	 * Name passed to ApiService.getComplexScreenByName on the background thread of ScreenLoadTask.
	 */
	public abstract String getScreenId();

	/**
	 * Created first in onCreate; it supplies the theme name used by the title search, the search
	 * button and ShopFragment pages.
	 */
	protected ThemedActivityHelper navigator;
	private SearchBarAnimator searchController;
	private ConnectivityWatcher connectivityWatcher;

	/**
	 * Registered in onResume for the download-changed action under the app's receiver permission;
	 * any matching broadcast refreshes every BaseFragment.
	 */
	private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			BaseFragment.refreshAll(getSupportFragmentManager());
		}
	};

	public VitrinSlidingActivity() {
		super();
		LoggerFactory.getInstance().getLogger("VitrinSlidingActivity");
	}

	/**
	 * Back is consumed only while the fragment on the current page reports that it is refreshing;
	 * with no adapter or no fragment at that position, normal back handling goes ahead.
	 */
	private boolean canHandleBackInFragment() {
		if(getViewPager().getAdapter() == null) 
			return false;
		BaseFragment bf = BaseFragment.findByPosition(getSupportFragmentManager(), getViewPager().getCurrentItem());
		if(bf != null)
			return bf.isRefreshing();
		return false;
	}

	/**
	 * Each call puts a new TitleSearchFragment into the placeholder and wraps it in a new
	 * SearchBarAnimator; onBackPressed and startSearch use searchController, so setupHeader must
	 * run before either.
	 */
	private void setupTitleSearch() {
		TitleSearchFragment fragment = TitleSearchFragment.newInstance(
				navigator.getThemeName(), R.layout.title_search_fragment);

		getSupportFragmentManager().beginTransaction()
				.replace(R.id.linTitleSearchFragmentPlaceholder, fragment)
				.commit();

		searchController = new SearchBarAnimator(this, fragment);
	}

	@Override
	public void onConnectionRestored() {
		// A null adapter means the screen was never loaded or loadScreen cleared it, so the whole
		// screen is fetched again; otherwise only the visible page reloads.
		ViewPager viewPager = getViewPager();
		if (viewPager.getAdapter() == null) {
			loadScreen();
		} else
			setFragmentPage(viewPager.getCurrentItem());
	}

	public void showProgress(boolean show) {
		findViewById(R.id.progressOnscreen_circle).setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public void showRetry(boolean show, SonSuccess success) {
		GeneralUtil.showRetryStrip(this, findViewById(R.id.linRetryStrip), show, success);
	}

	/**
	 * Looks the view up on every call; the layout's viewpager view must be an XViewPager, and the
	 * result is null before setContentView.
	 */
	@Override
	protected XViewPager getViewPager() {
		return (XViewPager) findViewById(R.id.viewpager);
	}

	protected void setFragmentPage(int position) {
		BaseFragment.loadAt(getSupportFragmentManager(), position);
	}

	/**
	 * The retry strip's click handler calls loadScreen, which starts a new fetch only while the
	 * screen still has no rows.
	 */
	public void onLoadError(final SonSuccess sonSuccess) {
		showRetry(true, sonSuccess);
		findViewById(R.id.linRetryStrip).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						loadScreen();
					}
				});

	}

	/**
	 * Showing requires an adapter to be set. With one page the tabs are hidden, coordinator
	 * scrolling is turned off and the pager gets 50dp of bottom padding; with two or more, tabs
	 * and scrolling are on and the padding is 0.
	 */
	protected void setSlidingVisible(boolean show) {
		if(show) {
			findViewById(R.id.linSlidingContainer).
					setVisibility(getViewPager().getAdapter().getCount() > 1 ? View.VISIBLE : View.GONE);
			((DisableAbleCoordinatorLayout) findViewById(R.id.coordinator)).
					setAllowForScroll(getViewPager().getAdapter().getCount() > 1);
			getViewPager().setPadding(0,0,0,getViewPager().getAdapter().getCount() > 1 ? 0 : GeneralUtil.dpToPx(50));
			getViewPager().setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.linSlidingContainer).setVisibility(View.GONE);
			((DisableAbleCoordinatorLayout) findViewById(R.id.coordinator)).setAllowForScroll(false);
			getViewPager().setVisibility(View.GONE);
		}
	}

	/**
	 * Shows a short toast and finishes the activity; callers go on running after it returns.
	 */
	protected void showInvalidParams() {
		ToastUtils.makeText(this, getString(R.string.invalid_parameters),
				Toast.LENGTH_SHORT).show();
		finish();
	}

	/**
	 * rebuilds the screen rows from the loaded screen and sets up the view pager
	 */
	private synchronized void rebuildRows(
			SonComplexScreen sonComplexScreenResult) {
		// A fresh screen replaces the old one on every call, so rows from an earlier load never
		// pile up.
		synchronized (screen) {
			screen = new SonComplexScreen();
			screen.setRows(new ArrayList<SonComplexRow>());

			// A null result or a result without rows leaves the screen empty; setupViewPager still
			// runs and, with a count of zero, hides the pager.
			if (sonComplexScreenResult != null && sonComplexScreenResult.getRows() != null) {

				// For an untyped screen the server rows are ignored and only the subclass's
				// default row is used.
				if (sonComplexScreenResult.getType() == null) {
					SonComplexRow defRow = buildDefaultRow();
					if (defRow != null) 
						screen.getRows().add(defRow);
				} else if ("VITRIN".equals(sonComplexScreenResult.getType())) {
					SonComplexRow row = buildVitrinRow(sonComplexScreenResult);
					if (row != null) {
						screen.getRows().add(row);
					}

				} else if ("TABS".equals(sonComplexScreenResult.getType())) {
					// For TABS the vitrin, category and account rows are kept in server order, and
					// ads rows and rows of any other kind are dropped; unknown screen types add no
					// rows.
					for (SonComplexRow row : sonComplexScreenResult.getRows()) {
						if (row.getVitrinRow() != null) {
							screen.getRows().add(row);
						} else if (row.getCategoryRow() != null) {
							screen.getRows().add(row);
						} else if (row.getAccountRow() != null) {
							screen.getRows().add(row);
						} else if (row.getAdsRow() != null) {
							// ads rows are not shown as tabs
						} else {
							row.getAdsRowRow();
						}
					}
				}
			}

			// Called even with zero rows, so a failed or empty load still gets an adapter.
			setupViewPager();
		}
	}

	/**
	 * starts loading the screen when no rows are present yet
	 */
	protected void loadScreen() {
		// Hides the retry strip, then only acts while no rows are loaded: it clears the adapter,
		// hides the pager and cancels any earlier task before starting a new one.
		showRetry(false, null);
		if (screen.getRows() == null || screen.getRows().size() == 0) {
			getViewPager().setAdapter(null);
			setSlidingVisible(false);
			if (screenLoader != null)
				screenLoader.cancel(true);
			screenLoader = new ScreenLoadTask();
			screenLoader.execute();
		}
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// On each finger-down the fragment on the current page is asked canLoadMore; the event is
		// then always dispatched as usual.
		ViewPager mViewPager = getViewPager();
		if(mViewPager.getAdapter() != null) {
			if(ev.getAction() == MotionEvent.ACTION_DOWN) {
				BaseFragment bf = BaseFragment.findByPosition(getSupportFragmentManager(), mViewPager.getCurrentItem());
				if(bf != null)
					bf.canLoadMore();
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Most recent load task; each loadScreen replaces it.
	 */
	private ScreenLoadTask screenLoader;

	/**
	 * Returns a new adapter on every call; setupViewPager calls it twice, the second time only to
	 * read the page count.
	 */
	public PagerAdapter createPagerAdapter() {
		return new ScreenPagerAdapter(getSupportFragmentManager());
	}

	protected TabLayout getTabLayout() {
		return (TabLayout) findViewById(R.id.sliding_tabs);
	}

	public void onScreenFailed() {

	}

	/**
	 * Starts as an empty screen whose rows loadScreen treats as missing; rebuildRows replaces it,
	 * and the adapter reads its rows live.
	 */
	protected SonComplexScreen screen = new SonComplexScreen();

	public void selectLastPage() {
		// Passes the count, one past the last index, which ViewPager clamps to the last page. With
		// 3 rows it selects page 2, which maps to row index 0, the first row from the server.
		getViewPager().setCurrentItem(getViewPager().getAdapter().getCount());
	}

	public void showBackButton() {
		findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
		// Runs after the back button is made visible, so navigator binds a button that is now
		// showing.
		navigator.bindButtons();
	}


	public void setupHeader() {
		setupTitleSearch();
		View btnSearch = findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(this);
		// The search button is visible only when ContentTypeFlags reports flag 64 for the current
		// theme name.
		btnSearch.setVisibility(ContentTypeFlags.hasFlag(
				navigator.getThemeName(), 64) ? View.VISIBLE : View.GONE);
		showBackButton();
	}

	public void setupViewPager() {		
		XViewPager mViewPager = getViewPager();
		mViewPager.setAdapter(createPagerAdapter());

		// With a single page there is nothing to choose, so selection is left at page 0.
		if (getViewPager().getAdapter().getCount() > 1) {
			selectLastPage();
		}

		// define offscreen page limit to count of pages, to have all fragments
		mViewPager.setOffscreenPageLimit(createPagerAdapter().getCount());
		// The inherited listener updates the fragment context and the one added below loads the
		// selected page, so both run on each page change.
		mViewPager.addOnPageChangeListener(pageChangeListener);
		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				setFragmentPage(position);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});

		// Tabs are built from the adapter's page titles, which follow the same reversed row order.
		getTabLayout().setupWithViewPager(mViewPager);
		GeneralUtil.styleTabLayout(getTabLayout());
		// Any page at all shows the pager; with zero pages it and the tabs stay hidden.
		setSlidingVisible(getViewPager().getAdapter().getCount() > 0);

		// Swiping between pages is enabled only when the marketId string resource equals "1".
		mViewPager.setEnabledSweeping(getString(R.string.marketId).equals("1"));
	}

	public void setupNavigation() {
		navigator.applyTheme();
	}

	public void applyThemeFromIntent() {
		// With no usable data URI, the intent keeps whatever PARAM_THEME it already had.
		Uri referrerUri = GeneralUtil.cleanUri(getIntent().getData());
		if (referrerUri != null) {
			// GLOBAL is set first as the default and overwritten when the second path segment is
			// valid. For a path /a/b, segment b is upper-cased to B and used if isKnownContentType
			// accepts it; otherwise the invalid-parameters toast is shown and the activity
			// finishes.
			getIntent().putExtra("PARAM_THEME", "GLOBAL");
			if (referrerUri.getPathSegments().size() > 1
					&& GeneralUtil.isKnownContentType(referrerUri.getPathSegments()
					.get(1).toUpperCase())) {
				getIntent().putExtra("PARAM_THEME",
						referrerUri.getPathSegments().get(1).toUpperCase());
			} else {
				showInvalidParams();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// An active search consumes the back press here, before fragments or the platform see it.
		if (searchController.isSearchEnabled())
			return;
		if (canHandleBackInFragment())
			return;
		super.onBackPressed();
	}
	@Override
	public void onClick(View v) {
		// Only the search button is handled; clicks from other views are ignored.
		switch (v.getId()) {
		case R.id.btnSearch:
			startSearch(v);
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The navigator and watcher must exist before the theme is applied; applyThemeFromIntent
		// writes PARAM_THEME before setupNavigation applies it, and both run ahead of
		// super.onCreate.
		navigator = new ThemedActivityHelper(this);
		connectivityWatcher = new ConnectivityWatcher(this);
		applyThemeFromIntent();
		setupNavigation();

		super.onCreate(savedInstanceState);

		ThemedActivityHelper.setTranslucentStatus(this);

		// The layout must be set before PlayerBarDecorator, setupHeader and loadScreen, because
		// each of them looks up views in it.
		setContentView(R.layout.intro_shop_activity);

		downloadMonitor = new PlayerBarDecorator(this);

		setupHeader();
		loadScreen();
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// References are cleared only after super.onDestroy; any later use of them fails.
		searchController = null;
		downloadMonitor = null;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so later getIntent calls see the new one; the theme is not
		// applied again.
		setIntent(intent);

		// If the screen is already loaded, the view jumps back to the last page, which holds the
		// first server row.
		if (getViewPager().getAdapter() != null)
			selectLastPage();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Each unregister here pairs with a register in onResume, so every receiver is attached
		// only while the activity is resumed.
		GeneralUtil.unregisterSafely(this, downloadReceiver);
		connectivityWatcher.unregister(this);
		downloadMonitor.unregisterReceivers();
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerReceiver(downloadReceiver, new IntentFilter(
						"net.melsafen.jhub.BROADCAST_DOWNLOAD_CHANGED"),
						JHubApp.me.getReceiverPermission(), null);
		// A fresh register resets the watcher's flag, so the connectivity broadcast delivered on
		// registration does not trigger a reload.
		connectivityWatcher.register(VitrinSlidingActivity.this);
		downloadMonitor.registerReceivers();

		// screen is only ever given non-null values, so the current page is reloaded on every
		// resume.
		if (screen != null) {
			setFragmentPage(getViewPager().getCurrentItem());
		}
	}

	public void startSearch(View v) {
		((AppBarLayout) this.findViewById(R.id.appBarLayout)).setExpanded(true);
		searchController.revealSearch(v);
	}


	/**
	 * Maps pager positions to the screen's rows in reverse order and gives each page the position
	 * it shows.
	 */
	private class ScreenPagerAdapter extends FragmentStatePagerAdapter {

		ScreenPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int pos) {
			// rows are shown in reverse order
			int index = screen.getRows().size() - pos - 1;
			SonComplexRow sonComplexRow = screen.getRows().get(index);
			// The checks run in vitrin, account, category order; a row that is none of these
			// yields null. The position passed in is the one BaseFragment.getPosition later
			// compares with the current item.
			if (sonComplexRow.getVitrinRow() != null) {
				return ShopFragment.newInstance(pos, sonComplexRow
						.getVitrinRow().getIdent(), sonComplexRow
						.getVitrinRow().getSonComplexScreen(), navigator
						.getThemeName());
			}
			if (sonComplexRow.getAccountRow() != null) {
				return AccountListFragment.newInstance(pos, sonComplexRow
						.getAccountRow().getTitle(), sonComplexRow
						.getAccountRow().getSort());
			}
			if (sonComplexRow.getCategoryRow() != null) {
				return ListFragment.newInstance(pos, sonComplexRow
						.getCategoryRow().getType(), sonComplexRow
						.getCategoryRow().getTitle(), sonComplexRow
						.getCategoryRow().getCatId(), sonComplexRow
						.getCategoryRow().getPvideo(), sonComplexRow
						.getCategoryRow().getFilterMask(), sonComplexRow
						.getCategoryRow().getSort(), sonComplexRow
						.getCategoryRow().getFilterPayment(), sonComplexRow
						.getCategoryRow().getFilterNationality(), sonComplexRow
						.getCategoryRow().getBoundary());
			}
			return null;
		}

		@Override
		public int getCount() {
			// Read live from screen, so the count follows whatever rebuildRows last stored.
			return screen.getRows().size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Uses the same reversed mapping as getItem so titles match their pages; rows of no
			// known kind are titled "none".
			int pos = screen.getRows().size() - 1 - position;
			SonComplexRow sonComplexRow = screen.getRows().get(pos);
			if (sonComplexRow.getVitrinRow() != null) {
				return sonComplexRow.getVitrinRow().getTitle();
			} else if (sonComplexRow.getAccountRow() != null) {
				return sonComplexRow.getAccountRow().getTitle();
			} else if (sonComplexRow.getCategoryRow() != null) {
				return sonComplexRow.getCategoryRow().getTitle();
			}
			return "none";

		}
	}

	/**
	 * Fetches the screen on a background thread and hands the result to the activity on success or
	 * failure.
	 */
	private class ScreenLoadTask extends
			SonSuccessTask<Void, Void, SonComplexScreen> {

		@Override
		protected SonComplexScreen doInBackground(Void... params) {
			return ApiService
					.getInstance().getComplexScreenByName(getScreenId());
		}

		@Override
		protected void onSuccess(SonComplexScreen result) {
			// A finishing activity ignores the result, so no views are touched after finish.
			if (isFinishing())
				return;
			showProgress(false);

			// Rows are rebuilt only after the spinner is hidden, and rebuildRows replaces any
			// previous screen.
			rebuildRows(result);
		}

		@Override
		protected void onFailure(final SonComplexScreen result) {
			if (isFinishing())
				return;
			showProgress(false);
			// Shows the retry strip before the error-code check, so the user can retry in every
			// failure case.
			onLoadError(result);
			// An error code equal to 98 also calls onScreenFailed, which does nothing here unless
			// a subclass overrides it.
			if(result.getErrorCode().equals(98))
				onScreenFailed();
		}

		@Override
		protected void onPreExecute() {
			// Shows the spinner before the fetch; both onSuccess and onFailure hide it unless the
			// activity is finishing.
			showProgress(true);
		}

		/**
		 * Warnings from the load are ignored.
		 */
		@Override
		protected void onWarnings(List<String> warningMessages) {
		}
	}

}
