/*
 * Hosts a two-page pager for finding people: page 0 shows SearchContactFragment and page 1
 * SearchUserFragment, and the pager opens on page 1. onCreate creates the connectivity watcher and
 * the AuthTokenFetcher, asks for authentication when an account exists, then builds the views and
 * pager, and creates the PlayerBarDecorator last. Selecting a page, or regaining connectivity,
 * hands the current position to BaseFragment.loadAt. onResume and onPause register and unregister
 * both the connectivity watcher and the decorator's receivers, so both must exist before the first
 * resume.
 */
package net.melsafen.jhub.jstore.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import app.log.LoggerFactory;
import app.track.TrackedName;
import net.melsafen.jhub.R;
import net.melsafen.jhub.jstore.fragment.BaseFragment;
import net.melsafen.jhub.jstore.fragment.SearchContactFragment;
import net.melsafen.jhub.jstore.fragment.SearchUserFragment;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.GeneralUtil;

@TrackedName("SearchUser")
public class SearchUserSlidingTabsActivity extends BasePagerActivity
        implements AuthTokenListener, ConnectionListener {

    ConnectivityWatcher accountTracker;
    protected PlayerBarDecorator lifecycleTracker;
    public AuthTokenFetcher searchHelper;

	public SearchUserSlidingTabsActivity() {
        LoggerFactory.getInstance().getLogger("SearchUserSlidingTabsActivity");
	}

	/**
	 * Both onPageSelected and onConnectionRestored route through here, so a swipe, a tab tap or
	 * regained connectivity all reload the page at the given position.
	 */
	private void selectPage(int position) {
        BaseFragment.loadAt(getSupportFragmentManager(), position);
    }

    private void setupPager() {
        // view_pager
        ViewPager vp = getViewPager();
        ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                selectPage(position);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        };

        // This listener is added before the adapter. The BasePagerActivity listener is added last,
        // after the tabs are wired, so this one is notified first.
        vp.addOnPageChangeListener(pageChangeListener);
        vp.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                // getItem and getPageTitle only handle positions 0 and 1 and return null
                // otherwise; this fixed count of two keeps other positions from being asked for.
                return 2;
            }

            @Override
            public Fragment getItem(int position) {
                Fragment fragment = null;
                switch (position) {
                    case 0:
                        fragment = SearchContactFragment.newInstance(position);
                        break;
                    case 1:
                        fragment = SearchUserFragment.newInstance(position);
                        break;
                }
                return fragment;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                String pageTitle = null;
                switch (position) {
                    case 0:
                        pageTitle = getString(R.string.search_person_contact);
                        break;
                    case 1:
                        pageTitle = getString(R.string.search_person_username);
                        break;
                }
                return pageTitle;
            }
        });
        // A limit of 2 covers both pages, so neither fragment is torn down while the other is
        // shown.
        vp.setOffscreenPageLimit(2);
        // Opens on page 1, the username search, not on contacts.
        vp.setCurrentItem(1);

        // tabs
        TabLayout tabs = (TabLayout) findViewById(R.id.sliding_tabs);
        tabs.setupWithViewPager(vp);
        GeneralUtil.styleTabLayout(tabs);
        // listener provided by BasePagerActivity
        vp.addOnPageChangeListener(this.pageChangeListener);
    }

    @Override
    public void onConnectionRestored() {
        // getViewPager looks the view up on each call and gives null before the layout is set, so
        // a restore that early reloads nothing.
        if (getViewPager() != null) {
            selectPage(getViewPager().getCurrentItem());
        }
    }

    @Override
    public void onTokenReceived(String token) {

    }

    @Override
    protected ViewPager getViewPager() {
        return (ViewPager) findViewById(R.id.viewpager);
    }

    public void refreshSearch() {
        // Starts authentication only when an account is stored; onCreate creates searchHelper
        // before calling this.
        if (AccountUtil.getAccount() != null)
            searchHelper.startAuthentication();
    }

    public String getSearchText() {
        String value = null;
        if (searchHelper != null) {
            // Gives the fetcher's auth token, or null before the fetcher exists.
            value = searchHelper.getAuthToken();
        }
        return value;
    }

    protected void initViews() {
        setContentView(R.layout.search_user_slidingtabs_activity);
        ((TextView) findViewById(R.id.textTitle)).setText(R.string.search_person);
        findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        setupPager();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        searchHelper.onActivityResult(requestCode, resultCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        accountTracker = new ConnectivityWatcher(this);
        searchHelper = new AuthTokenFetcher(this);
        // The theme is set before super.onCreate so views created afterwards use it.
        setTheme(R.style.global);

        ThemedActivityHelper.setTranslucentStatus(this);
        super.onCreate(savedInstanceState);
        refreshSearch();
        initViews();
        // Created last in onCreate, yet still before onResume calls registerReceivers on it.
        lifecycleTracker = new PlayerBarDecorator(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        lifecycleTracker = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        accountTracker.unregister(this);
        lifecycleTracker.unregisterReceivers();
    }

    @Override
    protected void onResume() {
        super.onResume();
        accountTracker.register(this);
        lifecycleTracker.registerReceivers();
    }
}
