/*
 * Hosts a three-page pager whose pages send button state up and receive button clicks down. A page
 * calls setCancelAllEnabled or setDeleteAllEnabled, but the call changes a title button only when
 * that page's stored position equals the pager's current item, so pages in the background cannot
 * change the buttons. Clicks go the other way: onClick scans the fragment manager for the shown
 * page and calls its cancel or clear method. Each page change goes to the base class's listener
 * and then to BaseFragment's static reselect and load helpers.
 */
package net.melsafen.jhub.jstore.activity;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import net.melsafen.jhub.R;
import net.melsafen.jhub.jstore.fragment.BaseFragment;
import net.melsafen.jhub.jstore.fragment.DownloadListFragment;
import net.melsafen.jhub.jstore.fragment.InstalledAppsFragment;
import net.melsafen.jhub.jstore.fragment.UpdateFragment;

/**
 * Downloads, updates and installed apps in three tabs. The extra "default_tab_index" picks the
 * first tab shown (1 is the updates); "LAUNCHED_BY_UPGRADE_ALL" makes the updates tab update all.
 * The title's cancel-all and delete-all buttons follow what the shown tab reports.
 */
public class DownloadListActivity extends BasePagerActivity implements View.OnClickListener {

    /**
     * Null until onCreate assigns it, so getViewPager returns null and isShown is false for any
     * call made before that.
     */
    private ViewPager viewPager;

    @Override
    protected ViewPager getViewPager() {
        return viewPager;
    }

    /**
     * A fragment counts as shown when it is a BaseFragment whose position argument matches the
     * current page. For example, an UpdateFragment made at position 1 is shown only while the
     * pager is on page 1.
     */
    private boolean isShown(Fragment fragment) {
        return fragment instanceof BaseFragment && viewPager != null
                && ((BaseFragment) fragment).getPosition() == viewPager.getCurrentItem();
    }

    public void setCancelAllEnabled(Fragment fragment, boolean enabled) {
        // A report from a page that is not current is dropped, and the button keeps whatever the
        // shown page last set.
        if (isShown(fragment))
            findViewById(R.id.btnCancelAll).setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    public void setDeleteAllEnabled(Fragment fragment, boolean enabled) {
        if (isShown(fragment))
            findViewById(R.id.btnDeleteAll).setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    private Fragment getShownFragment() {
        // Any entry that is not a BaseFragment at the current position is skipped, and null
        // entries fail the instanceof check. The first match wins, and null comes back when
        // nothing matches.
        for (Fragment fragment : getSupportFragmentManager().getFragments())
            if (isShown(fragment))
                return fragment;
        return null;
    }

    @Override
    public void onClick(View view) {
        Fragment shown = getShownFragment();
        // Cancel-all asks for confirmation on the downloads page and cancels at once on the
        // updates page. On the installed page, or with no shown fragment, the click does nothing.
        if (view.getId() == R.id.btnCancelAll) {
            if (shown instanceof DownloadListFragment)
                ((DownloadListFragment) shown).confirmCancelAll();
            else if (shown instanceof UpdateFragment)
                ((UpdateFragment) shown).onCancelAll();
        } else if (view.getId() == R.id.btnDeleteAll && shown instanceof DownloadListFragment) {
            ((DownloadListFragment) shown).clearFinished();
        } else if (view.getId() == R.id.btnBack) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so that the inflated views use
        // it.
        setTheme(R.style.global);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.download_list_activity);
        ((TextView) findViewById(R.id.textTitle)).setText(R.string.downloads_and_stuff);
        findViewById(R.id.btnBack).setOnClickListener(this);
        findViewById(R.id.btnCancelAll).setOnClickListener(this);
        findViewById(R.id.btnDeleteAll).setOnClickListener(this);

        // Final so the anonymous adapter can capture it. Only the updates page receives it,
        // through its factory.
        final boolean updateAll = getIntent().getBooleanExtra("LAUNCHED_BY_UPGRADE_ALL", false);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                // Must agree with the branches of getItem and getPageTitle, where any position
                // other than 0 or 1 becomes the installed page.
                return 3;
            }

            @Override
            public Fragment getItem(int position) {
                if (position == 0)
                    return DownloadListFragment.newInstance(position);
                if (position == 1)
                    return UpdateFragment.newInstance(position, updateAll);
                return InstalledAppsFragment.newInstance(position);
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(position == 0 ? R.string.downloads_and_stuff
                        : position == 1 ? R.string.updates : R.string.installed);
            }
        });
        viewPager.addOnPageChangeListener(pageChangeListener);
        // This listener is added after the base class's one, so it runs second on each selection.
        // It tells the page it was reselected and then asks it to load.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                BaseFragment.reselectAt(getSupportFragmentManager(), position);
                BaseFragment.loadAt(getSupportFragmentManager(), position);
            }
        });
        // The start page is picked after setAdapter, and ViewPager clamps an out-of-range index,
        // so 7 lands on page 2. The tabs are wired afterwards so they read the titles and the
        // current page.
        viewPager.setCurrentItem(getIntent().getIntExtra("default_tab_index", 0));
        ((TabLayout) findViewById(R.id.sliding_tabs)).setupWithViewPager(viewPager);
    }
}
