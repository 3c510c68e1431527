/*
 * Hosts a one-page wall: a ViewPager whose single page is a DiwalFragment, under a themed title
 * bar with refresh, back and add-friends buttons. Authentication is started on resume only when an
 * account exists. Each received token calls loadWall on every DiwalFragment held by the fragment
 * manager. While resumed, one receiver listens for the SIGNIN and SIGNOUT broadcasts and refreshes
 * those fragments. It is unregistered in onPause.
 */
package net.melsafen.jhub.jstore.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import app.log.LoggerFactory;
import app.track.TrackedName;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.R;
import net.melsafen.jhub.jstore.fragment.BaseFragment;
import net.melsafen.jhub.jstore.fragment.DiwalFragment;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.views.SVFloatingActionButton;

@TrackedName("DWall")
public class DWallActivity extends BasePagerActivity implements ActivityFlag, AuthTokenListener {

	// LOCAL VARIABLES /////////////////////////////////////////////
	protected PlayerBarDecorator screenTracker;

	private ThemedActivityHelper titleBar;
	/**
	 * getSessionUuid reads the token from this fetcher.
	 */
	private AuthTokenFetcher session;
		
	/**
	 * One receiver serves both the SIGNIN and SIGNOUT filters. Any such broadcast calls onRefresh
	 * on each DiwalFragment.
	 */
	private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshFragments();
		}
	};

	public DWallActivity() {
		LoggerFactory.getInstance().getLogger("DWallActivity");
	}

	// L i f e c y c l e /////////////////////////////////////////////
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// A launch with a data URI that cleanUri accepts gets PARAM_THEME "GLOBAL" before the
		// theme helper is built and applyTheme runs.
		if (GeneralUtil.cleanUri(getIntent().getData()) != null) {
			getIntent().putExtra("PARAM_THEME", "GLOBAL");
		}

		titleBar = new ThemedActivityHelper(this);
		resetTitleBar();

		session = new AuthTokenFetcher(this);

		// The layout is set after super.onCreate and the translucent status call. Header and pager
		// setup then need its views.
		super.onCreate(savedInstanceState);
		ThemedActivityHelper.setTranslucentStatus(this);
		setContentView(R.layout.dwall_activity);
		screenTracker = new PlayerBarDecorator(this);

		setupHeader();
		setupViewPager();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		screenTracker = null;
	}
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stores the new intent so later getIntent calls see it. onCreate does not run again.
		setIntent(intent);
	}
	@Override
	protected void onPause() {
		// Undoes the registrations made in onResume.
		GeneralUtil.unregisterSafely(this, connectivityReceiver);
		super.onPause();
		screenTracker.unregisterReceivers();
	}
	@Override
	public void onResume() {
		super.onResume();
		screenTracker.registerReceivers();
		// Without an account no token is requested, so loadWall is not triggered from here.
		if (AccountUtil.getAccount() != null){
			reloadSession();
		}
		// Passing the app's receiver permission limits delivery to senders that hold it.
		registerReceiver(connectivityReceiver,
				new IntentFilter("net.melsafen.jhub.SIGNIN"),
				JHubApp.me.getReceiverPermission(), null);
		registerReceiver(connectivityReceiver,
				new IntentFilter("net.melsafen.jhub.SIGNOUT"),
				JHubApp.me.getReceiverPermission(), null);
	}
	/**
	 * Returns true while the current page's fragment is refreshing. onBackPressed then ignores the
	 * back press.
	 */
	private boolean handleBackInFragment() {

		boolean refreshing = false;
		if (getViewPager().getAdapter() != null) {
			BaseFragment fragment = BaseFragment.findByPosition(getSupportFragmentManager(),
					getViewPager().getCurrentItem());
			if (fragment != null) {

				refreshing = fragment.isRefreshing();
			}
		}
		return refreshing;
	}

	private void refreshFragments() {
		// A null fragment list, or one with no DiwalFragment, refreshes nothing.
		List<Fragment> fragments = getSupportFragmentManager().getFragments();

		if (fragments != null) {
			for (Fragment fragment : fragments) {
				if (fragment != null && fragment instanceof DiwalFragment) {
					((DiwalFragment) fragment).onRefresh();
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		if (handleBackInFragment() == false) {
			super.onBackPressed();
		}
	}

	/**
	 * Always has one page. getItem builds a new DiwalFragment.newInstance(0) whenever the pager
	 * asks for it.
	 */
	private class WallPagerAdapter extends FragmentStatePagerAdapter {
		WallPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		@Override
		public int getCount() {
			return 1;
		}
		@Override
		public Fragment getItem(int position) {
			return DiwalFragment.newInstance(0);
		}
		@Override
		public CharSequence getPageTitle(int position) {
			return getString(R.string.wall);
		}
	}

	private void setupViewPager() {
		// Keeps one page on each side of the current one alive.
		getViewPager().setOffscreenPageLimit(1);
		getViewPager().setAdapter(createPagerAdapter());

		showViewPager();
	}
	@Override
	protected ViewPager getViewPager() {
		return (ViewPager) findViewById(R.id.viewpager);
	}
	private void showViewPager() {
		// The sliding tab container is hidden and the pager's padding zeroed, so the single page
		// fills the area.
		findViewById(R.id.linSlidingContainer).setVisibility(View.GONE);
		getViewPager().setPadding(0, 0, 0, 0);
		getViewPager().setVisibility(View.VISIBLE);
	}
	@Override
	public void onTokenReceived(String token) {
		// A token that arrives before any fragment exists triggers no loadWall call.
		List<Fragment> fragments = getSupportFragmentManager().getFragments();

		if (fragments != null) {
			for (Fragment fragment : fragments) {
				if (fragment != null && fragment instanceof DiwalFragment) {
					((DiwalFragment) fragment).loadWall();
				}
			}
		}
	}
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		ViewPager viewPager = getViewPager();
		// On each ACTION_DOWN, the current page's fragment gets canLoadMore before the event is
		// dispatched normally.
		if (viewPager.getAdapter() != null && ev.getAction() == MotionEvent.ACTION_DOWN) {

			BaseFragment fragment = BaseFragment.findByPosition(getSupportFragmentManager(),
					viewPager.getCurrentItem());
			if (fragment != null) {
				fragment.canLoadMore();
			}
		}
		return super.dispatchTouchEvent(ev);
	}
	public void reloadSession() {
		session.startAuthentication();
	}

	public PagerAdapter createPagerAdapter() {
		return new WallPagerAdapter(getSupportFragmentManager());
	}
	/**
	 * Returns null while session is unset, which is before onCreate builds it.
	 */
	public String getSessionUuid() {
		if (session != null) {

			return session.getAuthToken();
		}
		return null;
	}

	// U t i l i t i e s = == = = == = = == = = == = = == = = == = = == = = == = = 
	public void showBackButton() {
		findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
		titleBar.bindButtons();
	}
	public void setupHeader() {

		findViewById(R.id.btnRefresh).setVisibility(View.VISIBLE);
		// Shows the small title progress, then calls refreshAll on each DiwalFragment.
		// hideRefreshProgress restores the button.
		findViewById(R.id.btnRefresh).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				List<Fragment> fragments = getSupportFragmentManager().getFragments();

				if (fragments != null) {
					for (Fragment fragment : fragments) {
						if (fragment != null && fragment instanceof DiwalFragment) {
							showRefreshProgress();
							((DiwalFragment) fragment).refreshAll();
						}
					}
				}
			}
		});

		((TextView) findViewById(R.id.textTitle))
				.setText(getString(R.string.wall));
		SVFloatingActionButton addFriendsButton = (SVFloatingActionButton) findViewById(R.id.btnAddFriends);
		addFriendsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				startActivity(new Intent(DWallActivity.this, SearchUserSlidingTabsActivity.class));

			}
		});
		// Marks the add-friends button active.
		addFriendsButton.setActive(true);

		showBackButton();

	}
	public void showRefreshProgress() {
		// INVISIBLE keeps the button's space, so the progress swap does not shift the title bar.
		findViewById(R.id.btnRefresh).setVisibility(View.INVISIBLE);
		findViewById(R.id.progressTitleTiny).setVisibility(View.VISIBLE);
	}
	public void hideRefreshProgress() {
		findViewById(R.id.btnRefresh).setVisibility(View.VISIBLE);
		findViewById(R.id.progressTitleTiny).setVisibility(View.GONE);
	}
	public void resetTitleBar() {
		titleBar.applyTheme();
	}

	// LISTENERS, ETC ////////////////////////////////////////////
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards the result so the session can continue its authentication flow.
		session.onActivityResult(requestCode, resultCode);
	}

}
