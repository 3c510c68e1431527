/*
 * Hosts a ViewPager of two UpdateFragment pages under a tab strip, with a refresh button that
 * starts a manual update through UpdateService. While the screen is resumed, a receiver listens
 * for ACTION_UPDATE_DATA_DONE. Each such broadcast reloads every UpdateFragment and the last-check
 * time. The updating flag links startManualUpdate to the receiver: the flag is set before the
 * service starts and is cleared only by a broadcast whose origin is UPDATE_BUTTON. The receiver is
 * registered in onResume and unregistered in onPause, and onResume also refreshes the pages to
 * catch broadcasts missed while paused. Fragments call back into setUpdateActive and
 * deactivateUpdateAll to drive the update-all button.
 */
package net.melsafen.jhub.jstore.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

import java.util.ArrayList;
import java.util.List;

import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.jstore.fragment.BaseFragment;
import net.melsafen.jhub.jstore.fragment.UpdateFragment;
import net.melsafen.jhub.service.UpdateService;
import app.track.ViewTracker;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.util.NotificationUtil;
import net.melsafen.jhub.util.PrefsHelper;
import net.melsafen.jhub.views.SVFloatingActionButton;
import app.log.LoggerFactory;
/**
 * Two tabs are shown. Position 0 holds the ignored list (type 1) and position 1 holds the
 * updatable list (type 0). The refresh button asks the update service for a manual update check.
 */
public class UpgradeSlidingTabsActivity extends FragmentActivity implements View.OnClickListener {

    LoggerFactory.TagLogger logger =
        LoggerFactory.getInstance().getLogger("UpgradeSlidingTabsActivity");

    /**
     * Every done broadcast refreshes the pages. Only one from the update button, arriving while
     * updating is true, clears the flag. It reports an error only when success is present and
     * false and a sonSuccess is attached; for example, success=false without sonSuccess clears the
     * flag silently.
     */
    BroadcastReceiver updateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // hasExtra is checked first, so getExtras is non-null when the origin string is read.
            if (updating &&
                intent.hasExtra("origin") &&
                intent.getExtras().getString("origin").equals(
                    UpdateService.Trigger.UPDATE_BUTTON.name())) {
                if (intent.hasExtra("success") && !intent.getExtras().getBoolean("success") &&
                    intent.hasExtra("sonSuccess")) {
                    showUpdateError((SonSuccess) intent.getExtras().getSerializable(
                        "sonSuccess"));
                }
                updating = false;
            }
            refreshFragments();
        }

    };

    private boolean updating = false;
    private TextView titleInfo;
    private boolean launchedByUpgradeAll = false;
    private boolean fromNotification;
    private SVFloatingActionButton updateAllButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.global_list);
        super.onCreate(savedInstanceState);

        if (getIntent().getExtras() != null) {
            // The mere presence of the key marks a launch from upgrade-all, whatever its value; in
            // that case the upgrade notification is cancelled.
            this.launchedByUpgradeAll =
                (getIntent().getExtras().containsKey("LAUNCHED_BY_UPGRADE_ALL"));
        }
        if (launchedByUpgradeAll) NotificationUtil.cancelUpgradeNotification();

        // fromNotification stays false when the extra is absent.
        if (getIntent().getExtras() != null &&
            getIntent().getExtras().containsKey("EXTRA_LAUNCHED_BY_NOTIFICATION"))
            fromNotification =
                getIntent().getExtras().getBoolean("EXTRA_LAUNCHED_BY_NOTIFICATION");

        // Applied after super.onCreate but before bindViews inflates the layout.
        new ThemedActivityHelper(this).applyTheme();
        bindViews();
        ViewTracker.trackView(this, getClass().getSimpleName());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only broadcasters holding the app's receiver permission are delivered. Pairing
        // registration with onPause keeps registration and unregistration balanced.
        registerReceiver(updateReceiver, new IntentFilter(
            "ACTION_UPDATE_DATA_DONE"), JHubApp.me.getReceiverPermission(), null);
        refreshFragments();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(updateReceiver);
    }

    protected void bindViews() {
        setContentView(R.layout.upgradable_app_activity);

        findViewById(R.id.linUpdateButton).setVisibility(View.VISIBLE);
        findViewById(R.id.btnRefresh).setVisibility(View.VISIBLE);
        findViewById(R.id.btnRefresh).setOnClickListener(this);

        titleInfo = (TextView) findViewById(R.id.textTitleInfo);

        updateAllButton = (SVFloatingActionButton) findViewById(R.id.btnUpdateAll);
        // Calls updateAll on the fragment at the pager's current position.
        updateAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((UpdateFragment) BaseFragment
                    .findByPosition(
                        UpgradeSlidingTabsActivity.this.
                        getSupportFragmentManager(), getPager().
                        getCurrentItem())).updateAll();
            }
        });

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When opened from a notification, back first starts the dashboard and then
                // finishes.
                if (fromNotification)
                    startActivity(GeneralUtil.getDashboardIntent());
                finish();
            }
        });

        ((TextView) findViewById(R.id.textTitle))
            .setText(R.string.updates);

        final ViewPager pager = getPager();
        pager.setAdapter(new TabsAdapter(getSupportFragmentManager()));
        // With a limit of 2 and only two pages, both fragments stay alive, so refreshFragments
        // reaches both lists.
        pager.setOffscreenPageLimit(2);

        // The link's last path segment picks the tab, compared in lower case: "ignore" (for
        // example .../Ignore) selects page 0, and "active", any other value or no link selects
        // page 1.
        Uri targetUri = getIntent().getData();
        if (targetUri != null && targetUri.getLastPathSegment() != null) {
            switch (targetUri.getLastPathSegment().toLowerCase()) {
            case "ignore":
                pager.setCurrentItem(0);
                break;

            case "active":
            default:
                pager.setCurrentItem(1);
                break;
            }
        } else
            pager.setCurrentItem(1);

        TabLayout tabs = (TabLayout) findViewById(R.id.sliding_tabs);
        // On page change, BaseFragment is told which position is now current.
        pager.addOnPageChangeListener(pageChangeListener);
        tabs.setupWithViewPager(pager);
        GeneralUtil.styleTabLayout(tabs);
    }

    private ViewPager getPager() {
        return (ViewPager) findViewById(R.id.viewpager);
    }

    private void startManualUpdate() {
        setRetryStrip(false, null);

        // INVISIBLE keeps the button's space in the title bar while the small spinner shows;
        // refreshFragments restores both.
        findViewById(R.id.btnRefresh).setVisibility(View.INVISIBLE);
        findViewById(R.id.progressTitleTiny).setVisibility(View.VISIBLE);

        // The flag is set before the service starts, because the receiver only accepts a matching
        // reply while it is true.
        updating = true;
        UpdateService.startUpdate(this, UpdateService.Trigger.UPDATE_BUTTON);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        case R.id.btnRefresh:
            startManualUpdate();
            break;

        }

    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int newPosition) {
            BaseFragment.updateFragmentContext(UpgradeSlidingTabsActivity.this.getSupportFragmentManager(), newPosition);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

    };

    public void refreshFragments() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        // The fragment list is null-checked and may contain fragments of any type, so only
        // UpdateFragment instances are reloaded.
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof UpdateFragment)
                    ((UpdateFragment) fragment).loadUpdates(false, false);
            }
        }

        // Resets the button and spinner on every call, including broadcasts caused by other
        // triggers.
        findViewById(R.id.btnRefresh).setVisibility(View.VISIBLE);
        findViewById(R.id.progressTitleTiny).setVisibility(View.INVISIBLE);

        showLastUpdateTime();
    }

    private void showLastUpdateTime() {

        // The stored time is a string parsed with Long.valueOf; if the preference is missing, the
        // info line is hidden.
        String lastUpdateCheckTimeString = PrefsHelper.getStringPref(this, "PREFS_LAST_UPDATE_CHECK_TIMESTAMP");
        if (lastUpdateCheckTimeString != null) {
            titleInfo.setVisibility(View.VISIBLE);
            titleInfo.setText(GeneralUtil.formatDate(Long.valueOf(lastUpdateCheckTimeString)));
        } else
            titleInfo.setVisibility(View.GONE);

    }

    /**
     * With the pager on position 1, types gives 0 and the button follows active; on position 0 the
     * call does nothing.
     */
    public void setUpdateActive(boolean active) {
        // The update-all button is changed only while the current page is the type 0 list.
        if (((TabsAdapter) getPager().getAdapter()).types.get(getPager().getCurrentItem()) == 0)
            updateAllButton.setActive(active);
    }

    public void deactivateUpdateAll() {
        // Unlike setUpdateActive, this switches the button off regardless of the current page.
        updateAllButton.setActive(false);
    }

    public void showUpdateError(SonSuccess son) {

        setRetryStrip(true, son);
        // A tap on the strip hides it and repeats the manual update, which sets updating again.
        findViewById(R.id.linRetryStrip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setRetryStrip(false, null);
                startManualUpdate();
            }
        });

    }

    private void setRetryStrip(boolean visible, SonSuccess failure) {
        GeneralUtil.showRetryStrip(this, findViewById(R.id.linRetryStrip), visible, failure);
    }

    class TabsAdapter extends FragmentStatePagerAdapter {
        /**
         * Maps page position to list type: position 0 is type 1 and position 1 is type 0. getCount
         * and the titles both read it.
         */
        private List<Integer> types = new ArrayList<>();

        TabsAdapter(FragmentManager fm) {
            super(fm);

            types.add(1);
            types.add(0);
        }

        @Override
        public Fragment getItem(int position) {
            // Each page's fragment gets its position and the launched-by-upgrade-all flag.
            return UpdateFragment.newInstance(position, UpgradeSlidingTabsActivity.this.launchedByUpgradeAll);
        }

        @Override
        public int getCount() {
            return types.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The title comes from the type, not the position; position 0 gives type 1 and so
            // title_ignored.
            return getTitle(types.get(position));
        }

        private CharSequence getTitle(int type) {
            String title;

            switch (type) {

            case 0:
                title =
                    UpgradeSlidingTabsActivity.this.getResources().
                        getString(R.string.updateable);
                break;

            case 1:
                title =
                        UpgradeSlidingTabsActivity.this.getResources().
                                getString(R.string.title_ignored);
                break;

            // Any type other than 0 or 1 gets an empty title.
            default:
                title = "";
            }

            return title;
        }

    }

}
