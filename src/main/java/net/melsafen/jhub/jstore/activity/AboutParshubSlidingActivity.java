/*
 * Shows three bundled HTML pages (terms, version changes and about) as swipeable tabs, with the
 * app version name in the title bar. onCreate sets the theme before initViews inflates the layout.
 * initViews attaches a FragmentStatePagerAdapter to the ViewPager and picks the starting tab from
 * the last path segment of the launching Intent's data URI. Only then does it bind the TabLayout,
 * so the tabs take their labels from getPageTitle. The adapter positions 0 to 2 must stay in step
 * with the URI switch.
 */
package net.melsafen.jhub.jstore.activity;

import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import app.log.LoggerFactory;
import net.melsafen.jhub.R;
import app.track.ViewTracker;
import net.melsafen.jhub.jstore.fragment.HtmlFragment;
import net.melsafen.jhub.util.GeneralUtil;

public class AboutParshubSlidingActivity extends FragmentActivity {
    LoggerFactory.TagLogger logger = LoggerFactory.getInstance().getLogger("AboutParshubSlidingActivity");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before setContentView in initViews, so the inflated views pick up this style.
        setTheme(R.style.global_list);
        ThemedActivityHelper.setTranslucentStatus(this);
        initViews();
        ViewTracker.trackView(this, this.getClass().getSimpleName());
    }

    protected void initViews() {

        setContentView(R.layout.slidingtabs_activity);

        TextView title = (TextView) findViewById(R.id.textTitle);
        // The title shows the about label followed by the version name in parentheses.
        title.setText(getString(R.string.about_parshub) + " ("
                + GeneralUtil.getAppVersionName(this) + ")");

        View btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ViewPager pager = (ViewPager) findViewById(R.id.viewpager);
        ContentPagerAdapter pagerAdapter = new ContentPagerAdapter(
                getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
        // The limit counts pages on each side. With three pages, a limit of 3 keeps every page's
        // fragment alive wherever the user is.
        pager.setOffscreenPageLimit(3);

        Uri data = getIntent().getData();

        // The match ignores case. For example, a URI ending in "/Changes" lowers to "changes" and
        // opens tab 1. A missing URI, a missing segment or an unknown word opens the about tab, 2.
        if (data != null && data.getLastPathSegment() != null) {
            switch (data.getLastPathSegment().toLowerCase()) {
                case "rules":
                    pager.setCurrentItem(0);
                    break;
                case "changes":
                    pager.setCurrentItem(1);
                    break;
                case "about":
                // "about" falls through to default, so it lands on the same tab as unknown input.
                default:
                    pager.setCurrentItem(2);
                    break;
            }
        } else {
            pager.setCurrentItem(2);
        }

        // Give the tab layout the ViewPager
        TabLayout tabsStrip = (TabLayout) findViewById(R.id.sliding_tabs);
        // Called after setAdapter, so the tabs are built from the adapter's count and titles.
        tabsStrip.setupWithViewPager(pager);

        GeneralUtil.styleTabLayout(tabsStrip);
    }

    class ContentPagerAdapter extends FragmentStatePagerAdapter {
        ContentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int pos) {
            // The positions match getPageTitle and the URI switch: 0 is terms, 1 is changes, 2 is
            // about. Because getCount returns 3, the null return below is never reached.
            switch (pos) {
                case 0:
                    return HtmlFragment.newInstance(pos, "html/signup_terms.html");
                case 1:
                    return HtmlFragment.newInstance(pos, "html/all_update_log.html");
                case 2:
                    return HtmlFragment.newInstance(pos, "html/about.html");
            }
            return null;
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Stays empty for any position outside 0 to 2.
            String title = "";
            switch (position) {
                case 0:
                    title = getString(R.string.terms);
                    break;
                case 1:
                    title = getString(R.string.version_changes);
                    break;
                case 2:
                    title = getString(R.string.parsehub);
                    break;
            }
            return title;
        }
    }

}
