/*
 * Runs the shared store dashboard. Subclasses supply the layout and extra views, while this class
 * builds the title search bar, the drawer, a single-page pager and the update badge in onCreate.
 * While resumed, it listens for sign-in, sign-out, download-change and update-done broadcasts, and
 * onPause unregisters them again. These broadcasts reload or refresh the pager fragments and
 * re-check for a forced market update. onStart compares the installed version code with the stored
 * one to show a change log or trim the cache, and it fetches a campaign dialog unless that
 * campaign was already handled. Leaving by back takes a second press within 2.5 seconds.
 */
package net.melsafen.jhub.jstore.activity;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.TimeZone;

import app.log.LoggerFactory;
import app.track.TrackedName;
import app.util.DeviceUtils;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.R;
import net.melsafen.jhub.content.model.UpdateData;
import net.melsafen.jhub.json.SonCampaign;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.jstore.fragment.BaseFragment;
import net.melsafen.jhub.jstore.fragment.DashboardFragment;
import net.melsafen.jhub.jstore.fragment.TitleSearchFragment;
import net.melsafen.jhub.jstore.service.AppService;
import net.melsafen.jhub.jstore.service.DownloadScheduleReceiver;
import net.melsafen.jhub.service.ApiService;
import net.melsafen.jhub.service.PushMessageHandler;
import net.melsafen.jhub.service.UpdateService;
import net.melsafen.jhub.service.file.FileHelper;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.CloudMessagingHelper;
import net.melsafen.jhub.util.DialogPal;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.util.PrefsHelper;
import net.melsafen.jhub.util.SonSuccessTask;
import net.melsafen.jhub.views.ToastUtils;
import net.melsafen.jhub.views.XViewPager;

/**
 * Subclasses provide getContentLayout and initViews. That layout must contain every view id looked
 * up here, such as btnUser, btnSearch, viewpager, appBarLayout, the search placeholder and the
 * badge text, because onCreate and onResume find them without null checks.
 */
@TrackedName("Dashboard")
public abstract class DashboardActivity extends DrawerBaseActivity
        implements View.OnClickListener, ConnectionListener, ActivityMarker {

    protected LoggerFactory.TagLogger logger = LoggerFactory.getInstance().getLogger("DashboardActivity");

    /**
     * Any download-change broadcast makes every BaseFragment in the support fragment manager
     * refresh itself.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BaseFragment.refreshAll(getSupportFragmentManager());
        }
    };

    /**
     * One receiver serves both sign-in and sign-out. Only when an account exists afterwards does
     * the drawer hub re-authenticate, but the dashboard fragments reload in both cases.
     */
    private BroadcastReceiver accountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AccountUtil.getAccount() != null) {
                refreshHub();
            }
            reloadDashboardFragment();
        }
    };

    /**
     * When update data is done, the badge count and the forced-update check are re-evaluated
     * before all fragments are activated.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateUpdateBadge();
            checkForUpdate();
            BaseFragment.activateAll(getSupportFragmentManager());
        }
    };

    /**
     * Created in onCreate with this activity, registered in onResume and unregistered in onPause,
     * so it is only active while the screen is in front.
     */
    private ConnectivityWatcher accountObserver;

    protected SearchBarAnimator searchBar;
    protected PlayerBarDecorator resumeHelper;
    /**
     * Non-null only during the 2500 ms window after a first back press; onBackPressed treats a
     * non-null value as "the next press exits".
     */
    protected Toast toast;
    /**
     * Assigned in onCreate; onDestroy clears it along with searchBar and resumeHelper.
     */
    protected XViewPager viewPager;

    /**
     * sets up the views of the concrete dashboard after the content view is set
     */
    public abstract void initViews();

    /**
     * Called after account changes and when connectivity returns, so every BaseFragment reloads
     * its content.
     */
    public void reloadDashboardFragment() {
        BaseFragment.loadAll(getSupportFragmentManager());
    }

    /**
     * Holds the latest campaign fetch so a newer fetch or onDestroy can cancel it.
     */
    private SonSuccessTask<Void, Void, ? extends SonSuccess> campaignTask;

    private void checkForUpdate() {
        AppService appService = AppService.getInstance();

        UpdateData marketUpdate = appService.getUpdate(JHubApp.getMarketId());
        if (marketUpdate != null // has data
                && marketUpdate.getVersion() > GeneralUtil.getVersionCode(DashboardActivity.this) // jHub update available
                && marketUpdate.getVersionName() != null
                && marketUpdate.getVersionName().endsWith(".f")) { // forced

            // The dialog is shown only if none is showing, so repeated resumes and update
            // broadcasts do not stack dialogs. Dismissing it starts the install service and
            // switches the dialog to progress; cancelling it finishes the activity.
            if (!DialogPal.isForceUpdateShowing())
                DialogPal.showForceUpdate(DashboardActivity.this, getString(R.string.update),
                        getString(R.string.update_market_f),
                        getString(R.string.update), getString(R.string.exit),
                        new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                startService(PushMessageHandler.buildInstallIntent(DashboardActivity.this));
                                DialogPal.setForceUpdateProgress(DashboardActivity.this, true);
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                finish();
                            }
                        });
            // The progress state is re-synced on every call from whether a market download is
            // scheduled, including when the dialog was already open.
            DialogPal.setForceUpdateProgress(DashboardActivity.this,
                    (DownloadScheduleReceiver.getInstance()
                            .findDownload(JHubApp.getMarketId()) != null));
        } else {
            // Once no forced update applies any more, a dialog left over from an earlier check is
            // closed.
            if (DialogPal.isForceUpdateShowing())
                DialogPal.dismissForceUpdate(DashboardActivity.this);
        }
    }

    /**
     * Compares the installed version code with the "versionCode" preference. On a first run
     * (stored 0) or with an unchanged code, it stores the current code if needed and trims the
     * cache. On a change, for example stored 120 and installed 121, it stores 121, shows the
     * bundled update log and returns without trimming. If package info is missing, nothing is
     * stored and only the trim runs.
     */
    private void checkVersionChange() {
        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
        }

        int oldVer = PrefsHelper.getIntPref(this, "versionCode", 0);
        if (pInfo == null || pInfo.versionCode == oldVer || oldVer == 0) {
            // (oldVer == 0) means no saved versionCode
            // (pInfo == null) means no current version code
            if (pInfo != null && pInfo.versionCode != oldVer)
                PrefsHelper.putIntPref(DashboardActivity.this, "versionCode",
                        pInfo.versionCode);
        } else {

            PrefsHelper.putIntPref(DashboardActivity.this, "versionCode",
                    pInfo.versionCode);

            DialogPal.showHint(DashboardActivity.this,
                    getString(R.string.changes),
                    GeneralUtil.readAssetText(DashboardActivity.this, "html/update_log.html"));
            return;
        }

        // The cache trim runs on its own thread so the main thread keeps drawing; it is skipped in
        // the run that shows the change log.
        new Thread(new Runnable() {
            @Override
            public void run() {
                FileHelper.trimCache(false);
            }
        }).start();
    }

    /**
     * Must run after setContentView because it replaces the placeholder container. The "GLOBAL"
     * type matches getCurrentContentType, and the animator wraps the same fragment instance that
     * the transaction adds.
     */
    private void setupSearchBar() {
        TitleSearchFragment searchFragment = TitleSearchFragment
                .newInstance("GLOBAL", R.layout.dashboard_title_search_fragment);

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.linTitleSearchFragmentPlaceholder, searchFragment)
                .commit();
        searchBar = new SearchBarAnimator(this, searchFragment);
    }

    /**
     * Any earlier fetch is cancelled before its replacement starts, so repeated onStart calls do
     * not leave older results racing the newest one.
     */
    private void fetchCampaign() {
        if (campaignTask != null) {
            campaignTask.cancel(true);
        }
        campaignTask = new CampaignFetchTask();
        campaignTask.execute();
    }

    @Override
    public void onConnectionRestored() {
        reloadDashboardFragment();
    }

    /**
     * Fetches the campaign for the app's campaign id in the background; warnings and failures are
     * deliberately ignored, so only a successful result can show a dialog.
     */
    private class CampaignFetchTask extends SonSuccessTask<Void, Void, SonCampaign> {

        @Override
        protected SonCampaign doInBackground(Void... params) {
            return ApiService.getInstance().getCampaign(JHubApp.campaignId);
        }

        @Override
        protected void onWarnings(List<String> warnings) {
        }

        @Override
        protected void onFailure(SonCampaign result) {
        }

        @Override
        protected void onSuccess(final SonCampaign campaign) {
            // The dialog is skipped while the activity is finishing and when another activity
            // class is on top of the running task. Any exception from that lookup, such as an
            // empty task list, is swallowed and the dialog proceeds.
            if (isFinishing())
                return;

            try {
                ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager
                        .getRunningTasks(1);
                String topActivityInfo = runningTaskInfos.get(0).topActivity.getClassName();
                if (!getClass().getName().equals(topActivityInfo))
                    return;
            } catch (Exception ignored) {
            }

            // A campaign without a message text shows nothing.
            if (campaign.getMessage() == null || campaign.getMessage().isEmpty())
                return;

            // The alert is keyed by "PREFS_CAMPAIGN_" plus the campaign id, the same prefix
            // onStart checks before fetching. On dismissal, a non-empty button intent string is
            // opened as an ACTION_VIEW URI, and a missing handler only prints the stack trace.
            DialogPal.showCampaignAlert(DashboardActivity.this, campaign, campaign.getBtnName(),
                    "PREFS_CAMPAIGN_" + campaign.getId(),
                    new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (campaign.getBtnIntent() != null
                                    && campaign.getBtnIntent().length() > 0) {
                                Intent openUrl =
                                        new Intent(Intent.ACTION_VIEW,
                                                Uri.parse(campaign.getBtnIntent()));
                                try {
                                    startActivity(openUrl);
                                } catch (ActivityNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }, null);
        }
    }


    @Override
    protected ViewPager getViewPager() {
        return viewPager;
    }

    /**
     * Looked up on every call rather than cached, so it returns null if the layout has no
     * sliding_tabs view.
     */
    public TabLayout getTabLayout() {
        return (TabLayout) findViewById(R.id.sliding_tabs);
    }

    public abstract int getContentLayout();

    /**
     * The dashboard spans every section, so its content type is the global one of its search bar.
     */
    public String getCurrentContentType() {
        return "GLOBAL";
    }

    /**
     * The adapter reports exactly one page, so getItem and getPageTitle are only asked for
     * position 0. The tab strip is hidden because a single tab would add nothing.
     */
    public void setupViewPager() {
        viewPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public int getCount() {
                return 1;
            }

            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return DashboardFragment.newInstance(position);
                }
                return null;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                switch (position) {
                    case 0:
                        return getString(R.string.vitrin);
                }
                return null;
            }
        });


        // With one page, an offscreen limit of 1 keeps the dashboard fragment alive without
        // creating anything extra.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setCurrentItem(0);

        getTabLayout().setVisibility(View.GONE);

    }


    /**
     * Takes the count from getUpdateCount(true) and hides the badge at zero. Any other count is
     * written with Persian digits, so 3 updates show as the Persian numeral for 3.
     */
    private void updateUpdateBadge() {
        TextView cntView = (TextView) findViewById(R.id.textTitleUpdatesAvailableCount);
        int cnt = JHubApp.me.getUpdateCount(true);
        int visibility = View.GONE;
        if (cnt == 0) {
            visibility = View.GONE;
        } else {
            cntView.setText(DeviceUtils.toPersianDigits(String.valueOf(cnt)));
            visibility = View.VISIBLE;
        }

        cntView.setVisibility(visibility);
    }

    /**
     * Write access is tested with Settings.System.canWrite from API 23 on and with a plain
     * permission check below that. Only when allowed does it write 0 to the
     * always-finish-activities setting, and any Throwable from the write is logged and ignored.
     */
    private void configureSystemSettings() {
        boolean permitted;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            permitted = Settings.System.canWrite(this);
        else {
            permitted = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_SETTINGS) == PackageManager.PERMISSION_GRANTED;
        }
        if (permitted) {
            try {
                Settings.System.putInt(getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0);
            } catch (Throwable ignored) {
                logger.error("failed setting config.", ignored);
            }
        }
    }

    /**
     * Only the btnUser view reacts, and it toggles the drawer.
     */
    private View.OnClickListener userClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.btnUser) {
                toggleDrawer();
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Changes the process-wide default time zone, which affects every later date formatting in
        // the app.
        TimeZone.setDefault(TimeZone.getTimeZone("Iran"));
        accountObserver = new ConnectivityWatcher(this);
        super.onCreate(savedInstanceState);

        configureSystemSettings();
        setTheme(R.style.global);

        ThemedActivityHelper.setTranslucentStatus(DashboardActivity.this);
        // Every findViewById below depends on this layout being set first.
        setContentView(getContentLayout());
        setupSearchBar();
        resumeHelper = new PlayerBarDecorator(DashboardActivity.this);

        findViewById(R.id.btnUser).setOnClickListener(userClickListener);

        initDrawer();

        findViewById(R.id.btnSearch).setOnClickListener(DashboardActivity.this);

        /**
         * init ViewPager & TabLayout
         **/

        viewPager = (XViewPager) findViewById(R.id.viewpager);
        // setupViewPager dereferences viewPager, so the assignment just above must come first.
        setupViewPager();

        // Runs last, so subclass code sees the search bar, drawer and pager already built.
        initViews();

        // A bundled APK is offered for install while its per-package-and-version preference is
        // still true (the default). Otherwise, when a uuid and content type exist, an SMS is sent
        // under the same preference prefix keyed by content type and uuid.
        if (JHubApp.bundlePackageName != null
                && PrefsHelper.getBooleanPref(this, "PREFS_PROMPT_INSTALL_ASSET"
                + JHubApp.bundlePackageName
                + JHubApp.bundleVersionCode, true)) {
            GeneralUtil.installFromAssets(this, JHubApp.assetApkPath, JHubApp.bundlePackageName,
                    JHubApp.bundleVersionCode);
        } else if (JHubApp.uuid != null
                && JHubApp.contentType != null
                && PrefsHelper.getBooleanPref(this, "PREFS_PROMPT_INSTALL_ASSET"
                + JHubApp.contentType
                + JHubApp.uuid, true)) {
            GeneralUtil.sendSms(this, JHubApp.contentType, JHubApp.uuid);
        }

        // Starts an update run tagged with the dashboard trigger and asks cloud messaging to
        // refresh on every creation of the screen.
        UpdateService.startUpdate(this, UpdateService.Trigger.DASHBOARD);
        CloudMessagingHelper.sendRefreshBroadcast();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        searchBar = null;
        resumeHelper = null;
        viewPager = null;

        // Cancels a campaign fetch still pending so its result is not delivered to a destroyed
        // screen.
        if (campaignTask != null) {
            campaignTask.cancel(true);
        }
    }

    @Override
    protected void onPause() {
        // Unregister since the activity is not visible
        GeneralUtil.unregisterSafely(DashboardActivity.this, accountReceiver);
        GeneralUtil.unregisterSafely(DashboardActivity.this, downloadReceiver);
        GeneralUtil.unregisterSafely(DashboardActivity.this, updateReceiver);

        // Each registration made in onResume is undone here before super.onPause, keeping the
        // register and unregister calls paired per resume.
        resumeHelper.unregisterReceivers();

        accountObserver.unregister(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Badge and forced-update state are re-evaluated on every return, because updates may have
        // finished while the screen was hidden.
        updateUpdateBadge();
        checkForUpdate();

        resumeHelper.registerReceivers();

        accountObserver.register(this);

        // The same receiver is registered for two filters; a single unregisterReceiver in onPause
        // removes both. Every registration requires the app's receiver permission from senders.
        registerReceiver(accountReceiver, new IntentFilter("net.melsafen.jhub.SIGNIN"),
                JHubApp.me.getReceiverPermission(), null);
        registerReceiver(accountReceiver, new IntentFilter("net.melsafen.jhub.SIGNOUT"),
                JHubApp.me.getReceiverPermission(), null);

        registerReceiver(downloadReceiver,
                new IntentFilter("net.melsafen.jhub.BROADCAST_DOWNLOAD_CHANGED"),
                JHubApp.me.getReceiverPermission(), null);

        registerReceiver(updateReceiver,
                new IntentFilter("ACTION_UPDATE_DATA_DONE"),
                JHubApp.me.getReceiverPermission(), null);
    }

    @Override
    protected void onStart() {
        super.onStart();

        CloudMessagingHelper.registerAsync();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                checkVersionChange();
            }
        });

        // Fetches a campaign only when an id exists, its "PREFS_CAMPAIGN_" flag is still false and
        // DialogPal is not already showing it.
        if (JHubApp.campaignId != null && !PrefsHelper.getBooleanPref(DashboardActivity.this,
                "PREFS_CAMPAIGN_"
                        + JHubApp.campaignId, false)
                && !DialogPal.isShown(JHubApp.campaignId))
            fetchCampaign();
    }

    /**
     * While search is active, back is ignored here. With the drawer open, back closes it.
     * Otherwise the first press shows a toast and arms a 2500 ms timer that clears it, and a
     * second press before that (for example at 1 s) exits through the drawer-aware super; a press
     * at 3 s starts the cycle again.
     */
    @Override
    public void onBackPressed() {
        if (searchBar.isSearchEnabled())
            return;

        if (!getDrawerLayout().isDrawerOpen(Gravity.RIGHT)) {
            if (toast == null) {
                toast = ToastUtils.makeText(DashboardActivity.this,
                        R.string.press_back_again_to_exit, Toast.LENGTH_SHORT);
                toast.show();
                Handler handler =
                        new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (toast != null) {
                            toast.cancel();
                        }
                        toast = null;
                    }
                }, 2500);
            } else {
                if (toast != null) {
                    toast.cancel();
                }
                super.onBackPressed();
            }
        } else {
            toggleDrawer();
        }
    }

    @Override
    public void onClick(View view) {
        // Both the card and the search button start the search, and the reveal is always anchored
        // on btnSearch.
        switch (view.getId()) {
            case R.id.cardView:
            case R.id.btnSearch: {
                startSearch(view.getId() == R.id.btnSearch ? view : findViewById(R.id.btnSearch));
            }
        }
    }

    /**
     * The app bar is expanded before the search bar reveal starts from the given view.
     */
    public void startSearch(View view) {
        AppBarLayout appBarLayout = ((AppBarLayout) findViewById(R.id.appBarLayout));
        appBarLayout.setExpanded(true);
        searchBar.revealSearch(view);
    }

}
