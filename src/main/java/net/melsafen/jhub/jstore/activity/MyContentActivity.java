/*
 * Hosts the user's own content as a tab pager that currently has a single clip page, plus a button
 * that opens the clip upload screen. onCreate builds the auth token fetcher and connectivity
 * watcher, lays out the views and then creates the player bar decorator. onResume and onPause
 * register and unregister the watcher and the decorator's receivers. When connectivity returns or
 * a token arrives, the current page is loaded again, and getCurrentTag exposes the token to
 * callers. Back presses, new intents and touch-downs are passed on to whichever fragment is
 * current.
 */
package net.melsafen.jhub.jstore.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import app.log.LoggerFactory;
import app.track.TrackedName;
import net.melsafen.jhub.R;
import net.melsafen.jhub.jstore.fragment.BaseFragment;
import net.melsafen.jhub.jstore.fragment.ClipFragment;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.views.SVFloatingActionButton;

@TrackedName("MyContent")
public class MyContentActivity extends BasePagerActivity implements ConnectionListener, AuthTokenListener {
	/**
	 * Created in onCreate and used by onResume and onActivityResult, so neither may run before
	 * onCreate.
	 */
	public AuthTokenFetcher resultHandler;

	private ClipFragment clipFragment;

	public MyContentActivity() {
		LoggerFactory.getInstance().getLogger("MyContentActivity");
	}

	private void selectFragment(int pos) {
		BaseFragment.loadAt(getSupportFragmentManager(), pos);
	}

	/**
	 * Returns true while the current fragment is refreshing, which makes back a no-op during a
	 * refresh. It returns false if there is no adapter or no fragment is found.
	 */
	private boolean handleBackInFragment() {
		if (getViewPager().getAdapter() != null) {
			BaseFragment fragment = BaseFragment.findByPosition(getSupportFragmentManager(), getViewPager().getCurrentItem());
			if (fragment != null) {
				return fragment.isRefreshing();
			}
		}
		return false;
	}

	@Override
	public void onConnectionRestored() {
		if (getViewPager() != null)
			selectFragment(getViewPager().getCurrentItem());
	}

	@Override
	public void onTokenReceived(String token) {
		// The clip list is asked for with the token (getCurrentTag), so it loads once the token is here.
		if (getViewPager() != null)
			selectFragment(getViewPager().getCurrentItem());
	}

	@Override
	protected ViewPager getViewPager() {
		return (ViewPager) findViewById(R.id.viewpager);
	}

	/**
	 * Returns null when no fetcher exists; otherwise it returns whatever token the fetcher
	 * currently holds.
	 */
	public String getCurrentTag() {
		if (resultHandler != null)
			return resultHandler.getAuthToken();
		else
			return null;
	}

	private ConnectivityWatcher sessionTracker;
	protected PlayerBarDecorator analytics;

	/**
	 * Builds the whole screen; onCreate calls it after the token fetcher and connectivity watcher
	 * exist.
	 */
	protected void setupViews() {
		setContentView(R.layout.my_contents_list_activity);
		findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.textTitle)).setText(R.string.my_content);

		addVideoButton = (SVFloatingActionButton) findViewById(R.id.btnAddVideo);
		addVideoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MyContentActivity.this, UploadClipActivity.class);
				intent.putExtra("PARAM_THEME", "CLIP");
				startActivity(intent);
			}
		});

		ViewPager mViewPager = getViewPager();
		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			// The newly shown page is marked reselected before its data is loaded.
			@Override
			public void onPageSelected(int pos) {
				BaseFragment.reselectAt(getSupportFragmentManager(), pos);
				BaseFragment.loadAt(getSupportFragmentManager(), pos);
			}
		});

		mViewPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {

			// Raising this count needs matching cases in getItem and getPageTitle, which return
			// null for any position but 0.
			@Override
			public int getCount() {
				return 1;
			}

			@Override
			public Fragment getItem(int position) {
				switch (position) {
				case 0:
					// The reference is kept so onDestroy can drop it; the pager may call getItem
					// again when it recreates the page.
					clipFragment = ClipFragment.newInstance(position);
					return clipFragment;
				default:
					return null;
				}
			}

			@Override
			public CharSequence getPageTitle(int position) {
				switch (position) {
				case 0:
					return getString(R.string.clip_title);
				default:
					return null;
				}
			}
		});
		mViewPager.setOffscreenPageLimit(1);

		// For a deep link, the last path segment is lowercased and compared with "clip". With only
		// one page, every deep link ends on page 0. Without data, the default_tab_index extra
		// chooses the page, and 0 is used otherwise.
		Uri data = GeneralUtil.cleanUri(getIntent().getData());
		boolean specTab = false;
		if (data != null) {
			String last = data.getLastPathSegment() == null ? "" : data.getLastPathSegment().toLowerCase();
			switch (last) {
			case ("clip"):
				specTab = true;
			}
			if (specTab) {
				mViewPager.setCurrentItem(0);
			} else {
				mViewPager.setCurrentItem(0);
			}
		} else if (getIntent().hasExtra("default_tab_index")) {
			int index = getIntent().getIntExtra("default_tab_index", 0);
			mViewPager.setCurrentItem(index);
		} else {
			mViewPager.setCurrentItem(0);
		}

		TabLayout tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
		tabLayout.setupWithViewPager(mViewPager);
		GeneralUtil.styleTabLayout(tabLayout);
		// The inherited page listener is added after the tab layout is bound, in addition to the
		// loading listener above.
		mViewPager.addOnPageChangeListener(pageChangeListener);
	}

	/**
	 * On every ACTION_DOWN, the current fragment is asked whether it can load more. The event is
	 * then always dispatched as usual, so the touch is never consumed here.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		ViewPager mViewPager = getViewPager();
		if ((mViewPager.getAdapter() != null) && (event.getAction() == MotionEvent.ACTION_DOWN)) {
			BaseFragment fragment = BaseFragment.findByPosition(getSupportFragmentManager(), mViewPager.getCurrentItem());
			if (fragment != null) {
				fragment.canLoadMore();
			}
		}
		return super.dispatchTouchEvent(event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards every result to the token fetcher with the request and result codes only, so it
		// can finish a pending authentication.
		resultHandler.onActivityResult(requestCode, resultCode);
	}

	@Override
	public void onBackPressed() {
		if (handleBackInFragment())
			return;
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTheme(R.style.global);

		ThemedActivityHelper.setTranslucentStatus(this);

		resultHandler = new AuthTokenFetcher(this);
		sessionTracker = new ConnectivityWatcher(this);

		setupViews();

		analytics = new PlayerBarDecorator(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		clipFragment = null;
		analytics = null;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// refresh on new intent
		if (getViewPager().getAdapter() != null) {
			BaseFragment fragment = BaseFragment.findByPosition(getSupportFragmentManager(), getViewPager().getCurrentItem());
			if (fragment != null)
				fragment.onVisible();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Connectivity registration and the player bar receivers are paired with onResume, so each runs
		// only while the screen is in the foreground.
		sessionTracker.unregister(this);
		analytics.unregisterReceivers();
	}

	@Override
	protected void onResume() {
		super.onResume();

		sessionTracker.register(this);
		analytics.registerReceivers();
		// Authentication is started only when an account exists; with no account, no token is
		// requested and getCurrentTag keeps returning whatever the fetcher already holds.
		if (AccountUtil.getAccount() != null)
			resultHandler.startAuthentication();
	}

	private SVFloatingActionButton addVideoButton;

}
