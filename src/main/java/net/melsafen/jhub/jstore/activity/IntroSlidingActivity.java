/*
 * Shows a four-slide introduction and then sends the user to the home screen. The slides are
 * stored in reverse: the pager opens on the highest index, which holds the first slide, and the
 * next arrow moves toward index 0, the final slide. Reaching index 0 swaps the skip button, next
 * arrow and indicator for a start button. Start, skip and back all go through openHome, which
 * picks the dashboard by the marketId string and finishes this screen.
 */
package net.melsafen.jhub.jstore.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import app.track.TrackedName;
import net.melsafen.jhub.R;
import net.melsafen.jhub.jstore.fragment.IntroSlideFragment;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.util.PrefsHelper;
import net.melsafen.jhub.views.IndicatorView;

@TrackedName("IntroSliding")
public class IntroSlidingActivity extends BasePagerActivity {
    /**
     * A marketId of "1" leads to ParsHubDashboardActivity and any other value to
     * DashboardMenuActivity. v is handed to the transition helper, and finishing removes the intro
     * from the back stack.
     */
    private void openHome(View v) {
        Intent intent;
        if (getString(R.string.marketId).equals("1")) {

            intent = new Intent(getBaseContext(), ParsHubDashboardActivity.class);
        } else {
            intent = new Intent(getBaseContext(), DashboardMenuActivity.class);
        }

        GeneralUtil.startActivityWithTransition(this, intent, v);

        finish();
    }

    private void setupPages() {
        setContentView(R.layout.intro_sliding_activity);
        final ViewPager viewPager = getViewPager();
        findViewById(R.id.imgNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves to the lower index, which is the next slide because the slides run
                // backwards; on index 0 it does nothing.
                if (viewPager.getCurrentItem() - 1 >= 0)
                    viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
            }
        });
        findViewById(R.id.btnStart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openHome(v);

            }
        });
        findViewById(R.id.btnSkip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openHome(v);

            }
        });
        getViewPager().addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Only indexes 0 and 1 change the controls. Paging from 1 to 0 shows the start
                // button alone, and paging back from 0 to 1 restores skip, next and the indicator;
                // indexes 2 and 3 leave the controls as they were.
                if (position == 0) {
                    GeneralUtil.setVisibilityAnimated(findViewById(R.id.btnStart), View.VISIBLE);
                    GeneralUtil.setVisibilityAnimated(findViewById(R.id.indicatorView), View.INVISIBLE);
                    GeneralUtil.setVisibilityAnimated(findViewById(R.id.btnSkip), View.INVISIBLE);
                    GeneralUtil.setVisibilityAnimated(findViewById(R.id.imgNext), View.INVISIBLE);
                }
                if (position == 1) {
                    GeneralUtil.setVisibilityAnimated(findViewById(R.id.btnStart), View.INVISIBLE);
                    GeneralUtil.setVisibilityAnimated(findViewById(R.id.indicatorView), View.VISIBLE);
                    GeneralUtil.setVisibilityAnimated(findViewById(R.id.btnSkip), View.VISIBLE);
                    GeneralUtil.setVisibilityAnimated(findViewById(R.id.imgNext), View.VISIBLE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        viewPager.setAdapter(createAdapter());
        // Opens on index 3, the first slide: with 4 pages, getCount() - 1 is 3.
        viewPager.setCurrentItem(viewPager.getAdapter()
                .getCount() - 1);
        ((IndicatorView) findViewById(R.id.indicatorView)).setViewPager(viewPager);
        getViewPager().addOnPageChangeListener(pageChangeListener);
    }

    @Override
    protected ViewPager getViewPager() {
        return (ViewPager) findViewById(R.id.viewpager);
    }

    public PagerAdapter createAdapter() {
        return new SlidePagerAdapter(getSupportFragmentManager());
    }

    /**
     * getItem maps index 3 to slide 1 and counts down to index 0 for slide 4. Only slide 1 gets
     * the welcome heading, and only when marketId is "1"; only slide 4 passes true as the last
     * argument. Indexes outside 0 to 3 return null, but getCount keeps the pager from asking for
     * them.
     */
    private class SlidePagerAdapter extends FragmentStatePagerAdapter {

        public SlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return 4;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {

                case 3:

                    return IntroSlideFragment.newInstance(position,
                            (getString(R.string.marketId)
                                    .equals("1")) ? getString(R.string.welcome) : null,
                            getString(R.string.titleSlide1),
                            getString(R.string.subTitle1), R.drawable.intro_1, false);
                case 2:
                    return IntroSlideFragment.newInstance(position,
                            null,
                            getString(R.string.titleSlide2),
                            getString(R.string.subTitle2), R.drawable.intro_2, false);
                case 1:
                    return IntroSlideFragment.newInstance(position, null,
                            getString(R.string.titleSlide3),
                            getString(R.string.subTitle3), R.drawable.intro_3, false);
                case 0:
                    return IntroSlideFragment.newInstance(position, null,
                            getString(R.string.titleSlide4),
                            getString(R.string.subTitle4), R.drawable.intro_4, true);
                default:
                    break;
            }
            return null;
        }

    }

    @Override
    public void onBackPressed() {
        // Back opens home the same way as the start button, using that button as the transition
        // view.
        openHome(findViewById(R.id.btnStart));
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The translucent status bar and the global style are applied before super.onCreate and
        // before the layout is inflated.
        ThemedActivityHelper.setTranslucentStatus(this);
        setTheme(R.style.global);

        super.onCreate(savedInstanceState);

        setupPages();
        // PREFS_FIRST_TIME is cleared on every creation, so the intro counts as seen even if the
        // user leaves without pressing start.
        PrefsHelper.putBooleanPref(IntroSlidingActivity.this,
                "PREFS_FIRST_TIME", false);

    }

}
