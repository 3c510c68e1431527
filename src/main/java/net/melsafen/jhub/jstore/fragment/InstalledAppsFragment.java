/*
 * Lists the device's installed packages in a grid, sorted by label, with per-app actions. The
 * first markLoaded call, from loadContent or from onViewCreated when "FRAGMENT_LOAD_ON_CREATION"
 * is true, shows the progress view and scans the package manager on a new thread. On the UI thread
 * it then wraps the result in InstalledAppsAdapter and hides the progress view. Tapping a card
 * opens QrActivity with a market details URI for the package. The overflow menu can also open the
 * system settings page for the app or launch it. The host must be a DownloadListActivity, whose
 * delete-all and cancel-all actions this fragment turns off.
 */
package net.melsafen.jhub.jstore.fragment;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import app.log.LoggerFactory;
import app.track.TrackedName;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.R;
import net.melsafen.jhub.jstore.activity.DownloadListActivity;
import net.melsafen.jhub.jstore.activity.QrActivity;
import net.melsafen.jhub.viewholders.ThumbViewHolder;
import net.melsafen.jhub.viewholders.BaseHolder;
import net.melsafen.jhub.viewholders.RowViewFactory;
import net.melsafen.jhub.util.AppItem;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.views.AutofitGridRecyclerView;
import net.melsafen.jhub.views.ToastUtils;

@TrackedName("InstalledApps")
public class InstalledAppsFragment extends BaseFragment implements ThumbViewHolder.ThumbListener {
    private LoggerFactory.TagLogger logger = LoggerFactory.getInstance().getLogger("InstalledAppsFragment");

    public static Fragment newInstance(int position) {
        Fragment f = new InstalledAppsFragment();
        f.setArguments(createArguments(position));
        return f;
    }

    /**
     * Each menu action catches its own failures: the settings and run actions show a toast.
     * Running a package that has no launch intent makes getLaunchIntentForPackage return null; the
     * exception from setFlags is caught, and the user sees the error toast.
     */
    @Override
    public void onMoreClick(final AppItem app, View view) {
        GeneralUtil.showPopupMenu(getActivity(), view,
                R.menu.menu_installed,
                new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.item_find_market:
                                // Reuses the card tap with a null view, so the transition has no
                                // shared view.
                                onCardClick(app, null);
                                break;
                            case R.id.item_find_system:
                                try {
                                    Intent intent = new Intent(
                                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    // app.name holds the package name, set in loadInstalledApps,
                                    // so the URI takes the form package:<name>.
                                    intent.setData(Uri.parse("package:" + app.name));
                                    startActivity(intent);
                                } catch (Throwable t) {
                                    t.printStackTrace();
                                    ToastUtils.makeText(getActivity(), R.string.error_launching_app, Toast.LENGTH_SHORT).show();
                                }
                                break;
                            case R.id.item_run:
                                try {
                                    Intent i = getActivity().getPackageManager()
                                            .getLaunchIntentForPackage(app.name);
                                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(i);
                                } catch (Throwable t) {
                                    t.printStackTrace();
                                    ToastUtils.makeText(getActivity(), R.string.service_not_lunch, Toast.LENGTH_SHORT).show();
                                }
                                break;
                        }
                        // Returns false for every item, so the menu reports the click as not
                        // consumed.
                        return false;
                    }
                });
    }

    public void showProgress(boolean visible) {
        // Does nothing once the view is gone, so late callbacks cannot touch a destroyed layout.
        if (getView() != null) {
            getView().findViewById(R.id.progressOnscreen).setVisibility(
                    visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Every row uses the same view type. RowViewFactory creates and binds the holders and gets
     * this fragment as the card and more-button listener.
     */
    class InstalledAppsAdapter extends RecyclerView.Adapter<BaseHolder> {

        List<AppItem> items = new ArrayList<>();

        public InstalledAppsAdapter(List<AppItem> items) {
            // Replaces the empty initial list with the caller's list, which is used as given.
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(BaseHolder holder, int position) {
            RowViewFactory.bindViewHolder(holder, items.get(position), null);
        }

        @Override
        public int getItemViewType(int position) {
            return 331;
        }

        @Override
        public BaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return RowViewFactory.createViewHolder(InstalledAppsFragment.this, getContext(), parent, viewType, null);
        }
    }

    /**
     * view may be null when called from the menu. Any failure starting the activity is only
     * printed.
     */
    @Override
    public void onCardClick(AppItem app, View view) {
        try {
            Intent intent = new Intent(getActivity(), QrActivity.class);
            intent.setData(Uri.parse("market://details?id=" + app.name));
            GeneralUtil.startActivityWithTransition(getActivity(), intent, view);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void markLoaded() {
        // The progress view is shown before the scan starts, and loadAppsAsync hides it again once
        // the adapter is set.
        showProgress(true);
        loadAppsAsync();
        reselect();
        super.markLoaded();
    }

    @Override
    public void loadContent() {
        // Loads at most once; later calls do nothing while isLoaded is true.
        if (!isLoaded())
            markLoaded();
    }

    /**
     * Casts the host to DownloadListActivity, so this fragment only works inside that activity.
     */
    @Override
    public void reselect() {
        ((DownloadListActivity) getActivity()).setDeleteAllEnabled(this, false);
        ((DownloadListActivity) getActivity()).setCancelAllEnabled(this, false);
    }

    /**
     * Runs on the background thread from loadAppsAsync. An exception partway through the scan is
     * logged, and the apps gathered so far are kept. The fields map as follows: subtitle is the
     * label, name is the package name, url is the version name, and id is the version code.
     */
    private ArrayList<AppItem> loadInstalledApps() {

        final ArrayList<AppItem> apps = new ArrayList<>();
        try {

            List<PackageInfo> packages = getActivity().getPackageManager()
                    .getInstalledPackages(PackageManager.GET_META_DATA);
            for (PackageInfo pi : packages) {
                int state = JHubApp.me.getPackageManager()
                        .getApplicationEnabledSetting(pi.packageName);

                // skip packages that cannot be launched and are not disabled by the user,
                // unless they are user-installed or system apps
                if (getActivity().getPackageManager().getLaunchIntentForPackage(pi.packageName) == null
                        && state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
                        && !GeneralUtil.isUserInstalledApp(pi)
                        && !GeneralUtil.isSystemApp(pi)) {
                    continue;
                }
                AppItem pai = new AppItem();
                pai.subtitle = pi.applicationInfo.loadLabel(getActivity().getPackageManager()).toString();
                pai.name = pi.packageName;
                pai.url = pi.versionName;
                pai.id = pi.versionCode;

                pai.icon = pi.applicationInfo.loadIcon(getActivity().getPackageManager());
                apps.add(pai);
            }


        } catch (Exception e) {
            logger.error("failed", e);
        }

        try {
            // Labels are compared with a Persian-Iran collator after character 8207 is replaced by
            // a space and the result trimmed, so that character at either end does not change the
            // order. If sorting throws, the error is logged and the list is returned in scan
            // order.
            Collator collator = Collator.getInstance(new Locale("fa", "ir"));
            Collections.sort(apps, new Comparator<AppItem>() {
                public int compare(AppItem item1, AppItem item2) {
                    String cleanedSubTitle1 = item1.subtitle.replace((char) 8207, ' ').trim();
                    String cleanedSubTitle2 = item2.subtitle.replace((char) 8207, ' ').trim();
                    return collator.compare(cleanedSubTitle1, cleanedSubTitle2);
                }
            });
        } catch (Throwable t) {
            logger.error("sort", t);
        }
        return apps;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.installed_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Loads right away only when the argument asks for it; otherwise loading waits for
        // loadContent.
        if (getArguments() != null
                && getArguments().getBoolean(
                "FRAGMENT_LOAD_ON_CREATION"))
            markLoaded();
    }

    protected AutofitGridRecyclerView getRecyclerView() {
        // Looks the view up on every call instead of caching it, so the result follows the current
        // view.
        return ((AutofitGridRecyclerView) getView()
                .findViewById(R.id.recycler_view));
    }

    public void loadAppsAsync() {

        // Starts a new thread on every call and never cancels it. When the activity is gone or the
        // fragment is detached by the time the scan ends, the result is dropped.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<AppItem> apps = loadInstalledApps();
                if (getActivity() != null) {
                    runOnUi(new Runnable() {

                        @Override
                        public void run() {
                            if (!isAttached())
                                return;

                            final InstalledAppsAdapter adapter = new InstalledAppsAdapter(apps);

                            getRecyclerView().setAdapter(adapter);
                            showProgress(false);
                        }
                    });
                }
            }
        }).start();
    }
}
