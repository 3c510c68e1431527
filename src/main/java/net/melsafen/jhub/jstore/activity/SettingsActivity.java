/*
 * Shows the store's settings as a RecyclerView of SettingsItem rows, each bound by a
 * SettingsHolder that reports clicks back through onItemClick. buildSettingsItems fills the
 * settingsItems field and the adapter keeps that same list, so positions found by
 * findKeepApksIndex match adapter positions. A click runs the item's Runnable, flips a switch, or
 * opens a ChoiceDialog that saves the chosen index. refreshNotificationSetting then disables the
 * show-update-all row while the notification interval preference holds "1". The keep-APKs switch
 * may first need storage permission; a grant under request code 1246 clicks that row again.
 */
package net.melsafen.jhub.jstore.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.melsafen.jhub.R;
import net.melsafen.jhub.viewholders.BaseHolder;
import net.melsafen.jhub.viewholders.SettingsHolder;
import net.melsafen.jhub.system.RootUtil;
import net.melsafen.jhub.util.DialogPal;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.util.PermissionUtil;
import net.melsafen.jhub.util.PrefsHelper;
import net.melsafen.jhub.util.SettingsItem;
import net.melsafen.jhub.views.ChoiceDialog;

public class SettingsActivity extends BaseActivity implements SettingsHolder.SettingsListener {

    protected PlayerBarDecorator lifecycleHelper;
    /**
     * Same list instance that the adapter holds; filled by buildSettingsItems.
     */
    private ArrayList<SettingsItem> settingsItems;

    /**
     * Each option row is a label followed by a value string; the tables are handed whole to
     * SettingsItem.
     */
    private String[][] downloadScheduleOptions = new String[][]{
            {"دانلود بلافاصله", "0"},
            {"زمانبندی دانلود", "1"},
            {"پرسش از کاربر", "2"}
    };

    private String[][] playerOptions = new String[][]{
            {"پلیر داخلی", "0"},
            {"پلیر گوشی", "1"},
            {"پرسش از کاربر", "2"}
    };

    private String[][] rootInstallOptions = new String[][]{
            {"غیرفعال", "false"},
            {"فعال", "true"}
    };

    private String[][] shortcutOptions = new String[][]{
            {"غیرفعال", "false"},
            {"فعال", "true"}
    };

    private String[][] showAllOptions = new String[][]{
            {"غیرفعال", "false"},
            {"فعال", "true"}
    };

    private String[][] keepApksOptions = new String[][]{
            {"عدم نگهداری", "false"},
            {"نگهداری", "true"}
    };

    /**
     * Here the first choice carries "1" and the second "0", the reverse of the row order;
     * incrementalUpdateOptions follows the same pattern.
     */
    private String[][] badgeOptions = new String[][]{
            {"عدم نمایش", "1"},
            {"نمایش", "0"}
    };


    /**
     * The last row's value "1" is the one refreshNotificationSetting treats as a restriction,
     * which disables the show-update-all row. 2628000000 is larger than Integer.MAX_VALUE
     * (2147483647), so it only fits a long.
     */
    private String[][] intervalOptions = new String[][]{
            {"روزانه", "86400000"},
            {"سه روز یکبار", "259200000"},
            {"هفته ای یکبار", "604800000"},
            {"ماهی یکبار", "2628000000"},
            {"عدم نمایش", "1"}
    };

    private String[][] incrementalUpdateOptions = new String[][]{
            {"غیر فعال", "1"},
            {"فعال", "0"}
    };

    private class SettingsListAdapter extends RecyclerView.Adapter<BaseHolder> {

        /**
         * Replaced by the constructor's list, so the adapter and settingsItems share one list.
         */
        private List<SettingsItem> items = new ArrayList<SettingsItem>();
        private Context context;

        public SettingsListAdapter(Context context, ArrayList<SettingsItem> items) {
            this.items = items;
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(BaseHolder holder, int i) {
            SettingsItem item = items.get(i);
            ((SettingsHolder) holder).bind(item);
        }

        @Override
        public int getItemViewType(int position) {
            // Every row uses the same view type, so onCreateViewHolder ignores its type argument
            // and always builds a SettingsHolder.
            return 442;
        }

        @Override
        public BaseHolder onCreateViewHolder(ViewGroup parentViewGroup, int i) {
            View view = LayoutInflater.from(context).inflate(R.layout.row_market_settings, parentViewGroup, false);
            // Passing the activity as listener routes row clicks to onItemClick.
            return new SettingsHolder(view, SettingsActivity.this);
        }

        public List<SettingsItem> getItems() {
            return items;
        }

    }

    private void refreshNotificationSetting() {
        // Example: if the interval preference is "1", isRestriction is true and the
        // PREFS_SHOW_UPDATE_ALL_IN_NOTIF row is marked disabled, so onItemClick ignores it; any
        // other value enables it again.
        boolean isRestriction = PrefsHelper.getStringPref(this,"PREFS_SETTINGS_NOTIFICATION_INTERVAL_RESTRICTION_bugfix").equals("1");
        for (SettingsItem item : getAdapter().getItems()) {
            // The null check covers rows with no key. The loop stops at the first match and
            // changes nothing when the row is absent, as on devices below Jelly Bean.
            if(item.prefsKey != null && item.prefsKey.equals("PREFS_SHOW_UPDATE_ALL_IN_NOTIF")) {
                item.disabled = isRestriction;
                getAdapter().notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Looks the row up by key because its position shifts: it is 5 with the Jelly Bean row present
     * and 4 without. Returns 0 when no row has the key.
     */
    private int findKeepApksIndex() {
        for (int i = 0; i < settingsItems.size(); i++)
            if (settingsItems.get(i).prefsKey.equals("PREFS_KEEP_DOWNLOADED_FREE_APKS")) {
                return i;
            }
        return 0;
    }

    private ArrayList<SettingsItem> buildSettingsItems() {
        settingsItems = new ArrayList<>();
        settingsItems.add(new SettingsItem(
            getString(R.string.notification_reception_settings),
            getString(R.string.notification_reception_settings_summary),
            "PREFS_SETTINGS_NOTIFICATION_INTERVAL_RESTRICTION_bugfix",
            intervalOptions, false));
        // The show-all row exists only on API 16 and newer, which moves every later row down by
        // one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            settingsItems.add(new SettingsItem(
                    getString(R.string.notification_show_update_all),
            getString(R.string.notification_show_update_all_summary),
            "PREFS_SHOW_UPDATE_ALL_IN_NOTIF", showAllOptions, true));
        }
        settingsItems.add(new SettingsItem(
            getString(R.string.option_icon_badge),
            getString(R.string.option_icon_badge_summary),
            "PREFS_SETTINGS_BADGE", badgeOptions, true));
        settingsItems.add(new SettingsItem(
            getString(R.string.option_incremental_update),
            getString(R.string.option_incremental_update_summary),
            "PREFS_INCREMENTAL_UPDATE", incrementalUpdateOptions, true));
        settingsItems.add(new SettingsItem(
            getString(R.string.option_download_schedule),
            getString(R.string.option_download_schedule_summary),
            "PREFS_SETTINGS_DOWNLOAD_SCHEDULE",
            downloadScheduleOptions, false));
        settingsItems.add(new SettingsItem(
            getString(R.string.option_keep_free_downloaded_apks),
            getString(R.string.option_keep_free_downloaded_apks_summary),
            "PREFS_KEEP_DOWNLOADED_FREE_APKS", keepApksOptions, true));
        settingsItems.add(new SettingsItem(
            getString(R.string.option_root_install),
            getString(R.string.option_root_install_summary),
            "PREFS_ROOT_INSTALL", rootInstallOptions, true));
        settingsItems.add(new SettingsItem(
            getString(R.string.option_shortcut),
            getString(R.string.option_shortcut_summary),
            "PREFS_SHORTCUT_D", shortcutOptions, true));
        settingsItems.add(new SettingsItem(
            getString(R.string.option_movie_player),
            getString(R.string.option_movie_player_summary),
            "PREFS_MOVIE_PLAYER", playerOptions, false));
        // The last row has no preference key. It carries a Runnable that opens
        // ManageSpaceActivity, and onItemClick runs it instead of toggling or choosing.
        settingsItems.add(
            new SettingsItem(getString(R.string.manageSpace), getString(R.string.manageSpaceSummary), new Runnable() {
                @Override
                public void run() {
                    GeneralUtil.startActivityWithTransition(SettingsActivity.this, new Intent(SettingsActivity.this, ManageSpaceActivity.class), findViewById(R.id.btnBack));
                }
            }));
        return settingsItems;
    }

    @Override
    public void onItemClick(final View v, final SettingsItem item) {

        // Disabled rows, such as the show-all row under a "1" interval, do nothing on click.
        if(item.disabled) return;

        if(item.getRunOnClick() != null) {
            item.getRunOnClick().run();
        } else {
            // On an unrooted device any click on the root install row shows an alert and leaves
            // the switch as it is.
            if (item.prefsKey.equals("PREFS_ROOT_INSTALL") && !RootUtil.isRooted()) {
                DialogPal.showAlert(this, getString(R.string.auto_install), getString(R.string.error_device_not_rooted));
                return;
            } else if (item.isSwitch()) {
                if (item.prefsKey != null && item.prefsKey.equals("PREFS_KEEP_DOWNLOADED_FREE_APKS")) {
                    // Only turning the keep-APKs switch on needs the permission. The click is
                    // dropped while the request is shown, and onRequestPermissionsResult repeats
                    // it with performClick once the permission is granted.
                    if (!item.isChecked() && !PermissionUtil.hasPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        PermissionUtil.requestPermissionWithRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, getString(R.string.storage_permission), 1246);
                        return;
                    }
                }
                ((SwitchCompat) v.findViewById(R.id.btnSwitch)).setChecked(item.toggle());
                if (item.prefsKey != null && item.prefsKey.equals("PREFS_SETTINGS_UPDATE_SCHEDULE"))
                    getAdapter().notifyItemChanged(getAdapter().getItems().indexOf(item));
            } else {
                // Non-switch rows open a choice dialog preselected at the current index; its
                // callback saves the choice, reapplies the notification restriction and rebinds
                // only this row.
                new ChoiceDialog(this, item.title, Arrays.asList(item.getItems()), Arrays.asList(item.getSelectedIndex()), true, new ChoiceDialog.OnItemChosenListener() {

                    @Override
                    public void onItemChosen(int which, String text) {
                        item.saveToPrefs(which);
                        refreshNotificationSetting();
                        SettingsActivity.this.getAdapter().notifyItemChanged(SettingsActivity.this.getAdapter().getItems().indexOf(item));
                    }
                }).show();
            }
        }
        // Runs right after every enabled click, but a dialog choice is saved later in its
        // callback, which is why the callback calls refreshNotificationSetting again.
        refreshNotificationSetting();
    }

	protected SettingsListAdapter getAdapter() {
        // The cast holds because onCreate installs a SettingsListAdapter on this view.
        return (SettingsListAdapter) getRecyclerView().getAdapter();
    }

    protected RecyclerView getRecyclerView() {
        return (RecyclerView) findViewById(R.id.recycler_view);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 1246) {
            int index = findKeepApksIndex();
            // Request code 1246 belongs to the storage-permission request from onItemClick;
            // clicking the keep-APKs row again re-enters onItemClick now that the permission may
            // be held.
            getRecyclerView().findViewHolderForAdapterPosition(index).itemView.performClick();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.global);
        super.onCreate(savedInstanceState);
        ThemedActivityHelper.setTranslucentStatus(this);
        setContentView(R.layout.settings_activity);
        // Created during onCreate because onResume calls registerReceivers on it.
        lifecycleHelper = new PlayerBarDecorator(this);
        ((TextView) findViewById(R.id.textTitle)).setText(R.string.settings);
        findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        RecyclerView recyclerView = getRecyclerView();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);
        SettingsListAdapter adapter = new SettingsListAdapter(this, buildSettingsItems());
        recyclerView.setAdapter(adapter);

        // Applies the restriction once at start so the show-all row opens disabled when the stored
        // interval is "1".
        refreshNotificationSetting();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        lifecycleHelper = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        lifecycleHelper.unregisterReceivers();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode == 1246) {
            // When the permission is granted, the keep-APKs row is clicked again so the switch
            // turns on without another tap.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                int index = findKeepApksIndex();
                getRecyclerView().findViewHolderForAdapterPosition(index).itemView.performClick();
            } else if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                // A denial with no rationale to show, as after the user asked not to be asked
                // again, falls back to PermissionUtil.requestPermission with the same code.
                if(!this.shouldShowRequestPermissionRationale(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    PermissionUtil.requestPermission(this, getString(R.string.storage_permission), 1246);

                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycleHelper.registerReceivers();
    }

}
