/*
 * Shows a tabbed pager of HTML pages, with a back button that finishes the activity and a title
 * carrying the app version name. onCreate builds the views and then a PlayerBarDecorator, whose
 * receivers are registered in onResume and unregistered in onPause. The marketId string resource
 * decides the layout: with "2" there are four pages led by html/ugc_terms.html, otherwise three,
 * and both the adapter and adjustPageIndex follow that split. The last path segment of the
 * launching Intent's URI picks the starting tab, falling back to html/about.html.
 */
package net.melsafen.jhub.jstore.activity;

import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import app.log.LoggerFactory;
import app.track.TrackedName;
import net.melsafen.jhub.R;
import net.melsafen.jhub.jstore.fragment.HtmlFragment;
import net.melsafen.jhub.util.GeneralUtil;

@TrackedName("About")
public class AboutSlidingActivity extends BasePagerActivity {

	/**
	 * Set in onCreate and nulled in onDestroy; the onResume and onPause calls rely on it being set
	 * between those two.
	 */
	protected net.melsafen.jhub.jstore.activity.PlayerBarDecorator helper;

	public AboutSlidingActivity() {
		LoggerFactory.getInstance().getLogger("AboutSlidingActivity");
	}

	@Override
	protected ViewPager getViewPager() {
		return (ViewPager) findViewById(R.id.viewpager);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(R.style.global);

		net.melsafen.jhub.jstore.activity.ThemedActivityHelper.setTranslucentStatus(this);

		setupViews();

		// onResume always follows onCreate, so helper exists before registerReceivers first runs.
		helper = new net.melsafen.jhub.jstore.activity.PlayerBarDecorator(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		helper = null;
	}

	@Override
	protected void onPause() {
		super.onPause();
		helper.unregisterReceivers();
	}

	@Override
	protected void onResume() {
		super.onResume();
		helper.registerReceivers();
	}

	protected void setupViews() {
		setContentView(R.layout.slidingtabs_activity);

		((TextView) findViewById(R.id.textTitle))
				.setText(getString(R.string.about_parshub) + " (" + GeneralUtil.getAppVersionName(this) + ")");
		findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		ViewPager pager = getViewPager();
		pager.setAdapter(new AboutPagerAdapter(getSupportFragmentManager()));
		// A limit of 4 covers every page in either layout, so the state adapter keeps all of them
		// attached while swiping.
		pager.setOffscreenPageLimit(4);

		int adjustedPage;

		Uri data = GeneralUtil.cleanUri(getIntent().getData());
		if (data != null) {
			// Lowercasing makes the match case-insensitive; a URI with no last segment becomes "",
			// which matches no case and leaves pageIndex at -1.
			String page = data.getLastPathSegment() != null ? data.getLastPathSegment().toLowerCase() : "";
			int pageIndex = -1;
			switch (page) {
			case "ugcrules":
				pageIndex = 0;
				break;
			case "rules":
				pageIndex = 1;
				break;
			case "changes":
				pageIndex = 2;
				break;
			case "about":
				pageIndex = 3;
				break;
			}

			// Any index other than 0 to 2, including -1, opens the about page. Example: "Changes"
			// gives 2, which stays 2 with marketId "2" and becomes 1 otherwise.
			if (pageIndex == 0) {
				adjustedPage = adjustPageIndex(0);
			} else if (pageIndex == 1) {
				adjustedPage = adjustPageIndex(1);
			} else if (pageIndex == 2) {
				adjustedPage = adjustPageIndex(2);
			} else { // default to about
				adjustedPage = adjustPageIndex(3);
			}
		} else {
			adjustedPage = adjustPageIndex(3);
		}

		pager.setCurrentItem(adjustedPage);

		TabLayout tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
		// Tab labels come from AboutPagerAdapter.getPageTitle.
		tabLayout.setupWithViewPager(pager);
		GeneralUtil.styleTabLayout(tabLayout);

		pager.addOnPageChangeListener(pageChangeListener);
	}

	/**
	 * Indexes arrive in the four-page order; outside marketId "2" the first page is absent, so
	 * each shifts down by one. Example: about is 3, giving 2 in the three-page layout.
	 */
	private int adjustPageIndex(int page) {

		int index = 0;
		String baseMarketId = getString(R.string.marketId);

		if (baseMarketId.equals("2")) {
			index = page;
		} else {
			index = page - 1;
		}

		return index;
	}

	class AboutPagerAdapter extends FragmentStatePagerAdapter {
		AboutPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {

			// Read from the resource on every call, the same test getItem and getPageTitle use, so
			// count, pages and titles stay in step.
			String baseMarketId = getString(R.string.marketId);

			if (baseMarketId.equals("2"))
				return 4;
			else
				return 3;
		}

		@Override
		public Fragment getItem(int position) {

			// itemIndex always equals position; a position past the last page falls through to
			// null.
			String baseMarketId = getString(R.string.marketId);

			int itemIndex = 0;
			if (baseMarketId.equals("2")) {
				if (position == 0) {
					itemIndex = 0;
					return HtmlFragment.newInstance(itemIndex, "html/ugc_terms.html");
				} else if (position == 1) {
					itemIndex = 1;
					return HtmlFragment.newInstance(itemIndex, "html/signup_terms.html");
				} else if (position == 2) {
					itemIndex = 2;
					return HtmlFragment.newInstance(itemIndex, "html/all_update_log.html");
				} else if (position == 3) {
					itemIndex = 3;
					return HtmlFragment.newInstance(itemIndex, "html/about.html");
				}
			} else {
				if (position == 0) {
					itemIndex = 0;
					return HtmlFragment.newInstance(itemIndex, "html/signup_terms.html");
				} else if (position == 1) {
					itemIndex = 1;
					return HtmlFragment.newInstance(itemIndex, "html/all_update_log.html");
				} else if (position == 2) {
					itemIndex = 2;
					return HtmlFragment.newInstance(itemIndex, "html/about.html");
				}
			}

			return null;
		}

		@Override
		public CharSequence getPageTitle(int position) {

			// Titles follow getItem's order for each layout; an out-of-range position gets an
			// empty title.
			String baseMarketId = getString(R.string.marketId);

			if (baseMarketId.equals("2")) {
				if (position == 0)
					return getString(R.string.ugc_terms);
				else if (position == 1)
					return getString(R.string.terms);
				else if (position == 2)
					return getString(R.string.version_changes);
				else if (position == 3)
					return getString(R.string.parshub);
			} else {
				if (position == 0)
					return getString(R.string.terms);
				else if (position == 1)
					return getString(R.string.version_changes);
				else if (position == 2)
					return getString(R.string.parshub);
			}

			return "";
		}
	}
}
