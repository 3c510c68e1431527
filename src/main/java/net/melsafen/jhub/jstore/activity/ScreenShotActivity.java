/*
 * Shows an item's screenshots in a full-screen, dimmed pager, opened with the item's uuid,
 * version, content type, a screenshot count and a starting index. Pages are laid out in reverse of
 * the screenshot indexes. Every page change, by swipe or by the arrow buttons, refreshes the
 * arrows and asks BaseFragment to load the page at the new position. Back, the close button and
 * closeScreen all simply finish the activity.
 */
package net.melsafen.jhub.jstore.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import app.track.TrackedName;
import net.melsafen.jhub.R;
import net.melsafen.jhub.database.dao.ContentCatalog;
import net.melsafen.jhub.jstore.fragment.BaseFragment;
import net.melsafen.jhub.jstore.fragment.ScreenshotFragment;
import net.melsafen.jhub.util.GeneralUtil;

@TrackedName("ScreenShot")
public class ScreenShotActivity extends BasePagerActivity {

    /**
     * Number of pages, read once from the "count" extra; both the adapter and the next-button
     * bound use it.
     */
    private int pageCount;

    private ViewPager pager;
    private ImageButton nextButton;
    private ImageButton prevButton;

    /**
     * Hides the previous arrow on the first page and the next arrow on the last. With a count of
     * 1, the only page is both, so both arrows are hidden.
     */
    private void updateNavButtons() {
        int position = pager.getCurrentItem();

        if (position == 0) {
            prevButton.setVisibility(View.GONE);
        } else {
            prevButton.setVisibility(View.VISIBLE);
        }

        if (position == pager.getAdapter().getCount() - 1) {
            nextButton.setVisibility(View.GONE);
        } else {
            nextButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected ViewPager getViewPager() {
        return (ViewPager) findViewById(R.id.pager);
    }

    public void closeScreen() {
        finish();
    }

    @Override
    public void onBackPressed() {
        closeScreen();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String contentType = getIntent().getStringExtra("PARAM_THEME");

        ThemedActivityHelper.setTranslucentStatus(this);
        // The dialog theme comes from the "PARAM_THEME" extra, checked in order, and a value
        // matching none gets the global dialog style. It is set before super.onCreate and
        // setContentView so the inflated views use it.
        setTheme(contentType.equals("APP") ? R.style.app_dialog : contentType.equals("GAME") ? R.style.game_dialog
                : ContentCatalog.isAudioType(contentType) ? R.style.jmedia_dialog : ContentCatalog
                        .isVideoType(contentType) ? R.style.movie_dialog : contentType.equals("MAGAZINE") ? R.style.magazine_dialog
                        : ContentCatalog.isTextBookType(contentType) ? R.style.book_dialog : R.style.global_dialog);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // Dims whatever lies behind the window by a factor of 0.70.
        getWindow().getAttributes().dimAmount = 0.70f;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_shot);

        int position = getIntent().getIntExtra("index", 0);
        pageCount = getIntent().getIntExtra("count", 0);

        nextButton = (ImageButton) findViewById(R.id.next_screen_full);
        prevButton = (ImageButton) findViewById(R.id.pre_screen_full);

        pager = getViewPager();

        // pages run in reverse order of the screenshot indexes
        pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return pageCount;
            }

            @Override
            public Fragment getItem(int position) {
                // Page position p is built with screenshot index pageCount - 1 - p; with 5
                // screenshots, page 0 holds index 4. The fragment's content type comes from the
                // "contentType" extra, not from "PARAM_THEME".
                return ScreenshotFragment.newInstance(position, pageCount - 1 - position,
                        getIntent().getLongExtra("uuid", 0), getIntent().getLongExtra("version", 0), getIntent()
                                .getStringExtra("contentType"));
            }

        });

        // The "index" extra is mapped the same way: index 1 of 5 opens on page 3.
        pager.setCurrentItem(pageCount - 1 - position);
        // The limit equals the page count, so pages are kept once built instead of being destroyed
        // while off screen.
        pager.setOffscreenPageLimit(getViewPager().getAdapter().getCount());
        // The base class's listener is registered in addition to the one below.
        pager.addOnPageChangeListener(pageChangeListener);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                updateNavButtons();
                BaseFragment.loadAt(getSupportFragmentManager(), position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Called once so the arrows match the starting page before any page change happens.
        updateNavButtons();

        findViewById(R.id.esc_screen_full).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                closeScreen();
            }
        });

        nextButton.setOnClickListener(nextClickListener);
        prevButton.setOnClickListener(prevClickListener);

        GeneralUtil.animateWindowOpen(getIntent(), getWindow());
    }

    private View.OnClickListener prevClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            // The bound check keeps the arrow from moving before page 0; the next arrow likewise
            // stops at pageCount - 1.
            if (pager.getCurrentItem() > 0) {
                pager.setCurrentItem(pager.getCurrentItem() - 1);

                updateNavButtons();
            }
        }
    };

    private View.OnClickListener nextClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            if (pager.getCurrentItem() < pageCount - 1) {
                pager.setCurrentItem(pager.getCurrentItem() + 1);

                updateNavButtons();
            }
        }
    };

}
