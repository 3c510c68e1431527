/*
 * Drives the main and schedule buttons of an app detail screen. bindActionButton compares the
 * installed version code with the content's version code and checks whether the APK and each
 * declared data or patch OBB are already on disk, then gives the buttons a label and one of the
 * shared ButtonAction listeners. A click checks the write-storage permission when OBB files are
 * involved, keeps the action in pendingAction if the permission is missing, and resumePending
 * replays it later. Downloads pass a signature check, an OBB space check and an optional hint,
 * then are queued at once or for a chosen time window. The version list is fetched once in the
 * background and cached in versions; picking a version clears the screen state and reloads the
 * content for that version code.
 */
package net.melsafen.jhub.jstore.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import app.log.LoggerFactory;
import app.util.DeviceUtils;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.R;
import net.melsafen.jhub.exception.DataException;
import net.melsafen.jhub.json.SonVersion;
import net.melsafen.jhub.json.SonVersionList;
import net.melsafen.jhub.jstore.model.Dwn;
import net.melsafen.jhub.jstore.service.AppService;
import net.melsafen.jhub.jstore.service.DownloadScheduleReceiver;
import net.melsafen.jhub.service.ApiService;
import net.melsafen.jhub.service.file.FileHelper;
import net.melsafen.jhub.util.DialogPal;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.util.PermissionUtil;
import net.melsafen.jhub.util.PrefsHelper;
import net.melsafen.jhub.util.SonSuccessTask;
import net.melsafen.jhub.views.ItemGridDialog;
import net.melsafen.jhub.views.ToastUtils;

public class AppNContentActivity extends BaseDetailActivity {
    LoggerFactory.TagLogger log = LoggerFactory.getInstance().getLogger("AppNContentActivity");

    /**
     * Each listener is created once per activity and reused on every bind, so bindActionButton
     * only changes which instance a button points to. The two-argument instances set schedule to
     * true, which sends DOWNLOAD to the time-window dialog in startDownload and passes true on to
     * requestDownload for BUY.
     */
    private ButtonAction downloadAction = new ButtonAction(ButtonAction.DOWNLOAD);
    private ButtonAction scheduleDownloadAction = new ButtonAction(ButtonAction.DOWNLOAD, true);
    private ButtonAction scheduleBuyAction = new ButtonAction(ButtonAction.BUY, true);
    private ButtonAction launchAction = new ButtonAction(ButtonAction.LAUNCH);
    private ButtonAction installAction = new ButtonAction(ButtonAction.INSTALL);
    private ButtonAction buyAction = new ButtonAction(ButtonAction.BUY);
    /**
     * Set only when checkPermissionThenRun has to ask for permission first. Nothing in this class
     * clears it after resumePending has run it.
     */
    private ButtonAction pendingAction;
    /**
     * Result of VersionListLoader. Once it holds at least one entry, loadVersions shows the dialog
     * from it instead of asking the server again.
     */
    private List<SonVersion> versions;

    /**
     * Pairs an action code with a schedule flag. performAction switches on the code and has no
     * default case, so a code other than 0, 1, 3 or 5 makes a click do nothing.
     */
    private class ButtonAction implements View.OnClickListener {
        static final int LAUNCH = 0;
        static final int INSTALL = 1;
        static final int DOWNLOAD = 3;
        static final int BUY = 5;

        private int action;
        private boolean schedule;

        ButtonAction(int action) {
            this.action = action;
            schedule = false;
        }

        ButtonAction(int action, boolean schedule) {
            this.action = action;
            this.schedule = schedule;
        }

        /**
         * The permission check applies only when the content declares a data or patch OBB and the
         * action is DOWNLOAD or BUY. LAUNCH and INSTALL, and content with no OBB, run at once
         * without it.
         */
        private void checkPermissionThenRun() {
            if (content.getDataObb() != null || content.getPatchObb() != null) {
                if (action == DOWNLOAD || action == BUY) {
                    if (!PermissionUtil.hasPermission("android.permission.WRITE_EXTERNAL_STORAGE")) {
                        // Kept so resumePending can repeat this action once the permission
                        // result arrives. That path calls performAction directly and does not
                        // check again.
                        pendingAction = this;
                        PermissionUtil.requestPermissionWithRationale(AppNContentActivity.this,
                                "android.permission.WRITE_EXTERNAL_STORAGE",
                                getString(R.string.storage_permission),
                                1246);
                        return;
                    }
                }
            }
            performAction();
        }

        /**
         * Only INSTALL and DOWNLOAD record the referrer before they act. BUY hands its schedule
         * flag to requestDownload. DOWNLOAD hands it to startDownload, where true opens the
         * schedule dialog instead of queueing at once.
         */
        private void performAction() {
            switch (action) {
                case LAUNCH:
                    launchApp();
                    break;
                case INSTALL:
                    storeReferrer();
                    installApk();
                    break;
                case DOWNLOAD:
                    storeReferrer();
                    startDownload(schedule);
                    break;
                case BUY:
                    requestDownload(schedule);
                    break;
            }
        }

        @Override
        public void onClick(View v) {
            checkPermissionThenRun();
        }
    }

    /**
     * Picks the label's string id from what is on disk. A declared OBB counts as present if it is
     * in this package's OBB directory (directory and file both exist) or at the path from
     * getObbFileForPackage. An OBB kind that is not declared counts as present, which is why
     * hasObb starts as true. Example: APK saved, data OBB present, patch OBB missing gives
     * do_download_obb; no APK and no OBB declared gives download.
     */
    private int getInstallLabel() {
        boolean hasApk = FileHelper.getApkFile(content.getPackageName(), String.valueOf(content.getVersionCode())).exists();


        boolean hasObb;
        if (hasDataObb()) {
            hasObb = ((FileHelper.getObbPath(content.getPackageName()).exists() && FileHelper.getObbFile(content.getPackageName(), content.getDataObb()).exists())
                    || FileHelper.getObbFileForPackage(content.getDataObb()).exists());
        } else {
            hasObb = true;
        }
        if (hasPatchObb()) {
            hasObb &= (((FileHelper.getObbPath(content.getPackageName()).exists()) && FileHelper.getObbFile(content.getPackageName(), content.getPatchObb()).exists())
                    || FileHelper.getObbFileForPackage(content.getPatchObb()).exists());
        }

        // The call hasObb() asks whether the content declares any OBB. The local hasObb says
        // whether every declared OBB is on disk.
        if (hasObb()) {
            if (hasApk)
                return (hasObb) ? R.string.install_apk : R.string.do_download_obb;
            else
                return (hasObb) ? R.string.download : R.string.do_download_plus_obb;
        } else if (hasApk) {
            return R.string.install_apk;
        } else {
            return R.string.download;
        }
    }

    /**
     * Makes the same decision as getInstallLabel, with update, do_update_obb and
     * do_update_plus_obb in place of the download wording. It still gives install_apk whenever the
     * APK and every declared OBB are on disk.
     */
    private int getUpdateLabel() {
        boolean hasApk = FileHelper.getApkFile(content.getPackageName(), String.valueOf(content.getVersionCode())).exists();
        boolean hasObb;
        if (hasDataObb()) {
            hasObb = ((FileHelper.getObbPath(content.getPackageName()).exists() && FileHelper.getObbFile(content.getPackageName(), content.getDataObb()).exists())
                    || FileHelper.getObbFileForPackage(content.getDataObb()).exists());
        } else {
            hasObb = true;
        }
        if (hasPatchObb()) {
            hasObb &= (FileHelper.getObbPath(content.getPackageName()).exists() & FileHelper.getObbFile(content.getPackageName(), content.getPatchObb()).exists())
                    || FileHelper.getObbFileForPackage(content.getPatchObb()).exists();
        }
        if (hasObb()) {
            if (hasApk)
                return (hasObb) ? R.string.install_apk : R.string.do_update_obb;
            else
                return (hasObb) ? R.string.update : R.string.do_update_plus_obb;
        } else if (hasApk) {
            return R.string.install_apk;
        } else {
            return R.string.update;
        }
    }

    /**
     * Looks only at whether the content declares an OBB. It does not check whether any file exists
     * locally.
     */
    private boolean hasObb() {
        return hasDataObb() || hasPatchObb();
    }

    private boolean hasDataObb() {
        return content.getDataObb() != null;
    }

    private boolean hasPatchObb() {
        return content.getPatchObb() != null;
    }

    /**
     * Installs only the APK saved under this package name and version code. If that file is
     * missing, the click does nothing and shows no message.
     */
    private void installApk() {
        File f = FileHelper.getApkFile(content.getPackageName(), String.valueOf(content.getVersionCode()));
        if (f.exists())
            GeneralUtil.installContentFile(AppNContentActivity.this, f, content, theme.getThemeName());
    }

    /**
     * A missing data or patch OBB stops the launch with an alert, so the app is started only when
     * every declared data file is present. A missing launch intent, or any exception thrown along
     * the way, shows the service_not_lunch toast instead.
     */
    private void launchApp() {
        try {
            Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage(content.getPackageName());
            if (LaunchIntent != null) {
                String msgTitle;
                if (content.getDataObb() != null) {
                    if (!FileHelper.obbExists(content.getPackageName(), content.getDataObb())) {
                        msgTitle = getString(R.string.lunch);
                        DialogPal.showAlert(AppNContentActivity.this, msgTitle, getString(R.string.download_data_fist));
                        return;
                    }
                }
                if (content.getPatchObb() != null) {
                    if (!FileHelper.obbExists(content.getPackageName(), content.getPatchObb())) {
                        msgTitle = getString(R.string.lunch);
                        DialogPal.showAlert(AppNContentActivity.this, msgTitle, getString(R.string.download_data_fist));
                        return;
                    }
                }
                startActivity(LaunchIntent);
            } else {
                ToastUtils.makeText(getBaseContext(), getText(R.string.service_not_lunch), Toast.LENGTH_LONG).show();
            }
        } catch (Throwable t) {
            ToastUtils.makeText(getBaseContext(), getText(R.string.service_not_lunch), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Copies the PARAM_REFERRER extra of the launching intent into the app-wide map, keyed by
     * package name. A later call for the same package replaces the earlier value. Without the
     * extra the map is left unchanged.
     */
    private void storeReferrer() {
        if (getIntent().hasExtra("PARAM_REFERRER")) {
            JHubApp.referrerHashMap.put(content.getPackageName(), getIntent().getStringExtra("PARAM_REFERRER"));
        }
    }

    /**
     * Each signing certificate of the installed package is MD5-hashed and hex-encoded. The
     * content's signature is a ';'-separated list, and every non-empty entry in it must be among
     * those hashes. Example: expected "A;B" with installed hashes [A] fails on B; the empty
     * entries in "A;;" are skipped.
     */
    private boolean signaturesMatch() {
        // no signature check for application without signature
        if (content.getSignature() == null || content.getSignature().length() == 0)
            return true;

        // When the package is not installed there is no installed signature to compare against, so
        // the check passes.
        if (!GeneralUtil.isPackageInstalled(content.getPackageName()))
            return true;

        List<String> installedSigInfos = new ArrayList<>();
        try {
            PackageInfo localPackInfo = getPackageManager().getPackageInfo(content.getPackageName(),
                    PackageManager.GET_SIGNATURES);

            for (int i = 0; i < localPackInfo.signatures.length; i++) {
                byte[] rawSigInfo = localPackInfo.signatures[i].toByteArray();

                MessageDigest md = MessageDigest.getInstance("MD5");
                md.update(rawSigInfo);
                byte[] digest = md.digest();

                installedSigInfos.add(GeneralUtil.bytesToHex(digest));
            }

        } catch (Exception e) {
            log.error("failed getting signature from installed apk", e);
            // treat as mismatching when the installed signatures can't be read
            return false;
        }

        String[] signatures = content.getSignature().split(";");
        for (String sign : signatures)
            if (sign != null && sign.length() > 0)
                if (!installedSigInfos.contains(sign))
                    return false;

        return true;
    }

    /**
     * The button is disabled only when the package is installed and its enabled setting is
     * COMPONENT_ENABLED_STATE_DISABLED_USER. If the package lookup fails, the package counts as
     * not installed and the button stays enabled. If reading the enabled setting fails, the
     * package counts as disabled.
     */
    @Override
    protected void updateEnabledState(ContentViews hv) {
        boolean disabled = false;
        boolean installed;
        try {
            installed = getPackageManager().getPackageInfo(content.getPackageName(), PackageManager.GET_META_DATA) != null;
        } catch (Exception e) {
            installed = false;
        }
        if (installed) {
            try {
                disabled = getPackageManager().getApplicationEnabledSetting(content.getPackageName()) ==
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER;
            } catch (Exception e) {
                // unknown enabled state counts as disabled
                disabled = true;
            }
        }
        hv.actionButton.setEnabled(!disabled);
        // An enabled button keeps the styling it already has; only the disabled look is applied
        // here.
        if (!disabled) return;

        hv.actionButton.setBackgroundResource(R.drawable.btn_diactive);
        hv.actionButton.setTextColor(ContextCompat.getColor(this, R.color.gray_500));
    }

    /**
     * Level 2 hides the notice, level 1 shows an orange warning, and level 0 shows a red notice
     * and hides both the action and schedule buttons. Any other level leaves the views as they
     * were.
     */
    @Override
    protected void bindCompatibilityNotice(ContentViews hv) {
        if (content == null)
            return;

        switch (content.getCompatibilityLevel()) {
            case 2:
                hv.noticeText.setText("");
                hv.noticeText.setVisibility(View.GONE);
                break;
            case 1:
                hv.noticeText.setText(R.string.notify_probable_incompatible_app);
                hv.noticeText.setVisibility(View.VISIBLE);
                hv.noticeText.setTextColor(ContextCompat.getColor(this, R.color.title_color));
                hv.noticeText.setBackgroundResource(R.drawable.bg_notify_orange);
                break;
            case 0:
                hv.noticeText.setText(R.string.notify_incompatible_app);
                hv.noticeText.setVisibility(View.VISIBLE);
                hv.noticeText.setTextColor(Color.WHITE);
                hv.noticeText.setBackgroundResource(R.drawable.bg_notify_red);
                // INVISIBLE keeps the action button's space in the layout, while GONE removes the
                // schedule button from it entirely.
                hv.actionButton.setVisibility(View.INVISIBLE);
                hv.scheduleButton.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Resets the main button to VISIBLE and both extra buttons to GONE first, so each branch below
     * only turns on what it needs. The branches split first by pricing (hv.hasCost, then
     * hv.isFree, then neither), then by whether the package is installed, then by how its version
     * code compares with the content's.
     */
    @Override
    protected void bindActionButton(ContentViews hv) {
        hv.actionButton.setVisibility(View.VISIBLE);
        hv.scheduleButton.setVisibility(View.GONE);
        hv.secondButton.setVisibility(View.GONE);

        GeneralUtil.startObbDownloads(content);

        // Stays 0 when the package is not installed. The branches below test localPackInfo for
        // null to detect that case, not this value.
        Long currentAppVersionCode = 0L;
        PackageInfo localPackInfo = null;
        try {
            localPackInfo = getPackageManager().getPackageInfo(content.getPackageName(),
                    PackageManager.GET_META_DATA);

            if (localPackInfo != null)
                currentAppVersionCode = Long.valueOf(localPackInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            // do nothing
        }

        // hasApk means the APK for exactly this content version code is saved. hasObb means every
        // OBB the content declares is on disk, and it is true when none is declared.
        boolean hasApk = FileHelper
                .getApkFile(content.getPackageName(), String.valueOf(content.getVersionCode())).exists();

        boolean hasObb;
        if (hasDataObb()) {
            hasObb = ((FileHelper.getObbPath(content.getPackageName()).exists() && FileHelper.getObbFile(content.getPackageName(), content.getDataObb()).exists())
                    || FileHelper.getObbFileForPackage(content.getDataObb()).exists());
        } else {
            hasObb = true;
        }
        if (hasPatchObb()) {
            hasObb &= ((FileHelper.getObbPath(content.getPackageName()).exists() && FileHelper.getObbFile(content.getPackageName(), content.getPatchObb()).exists())
                    || FileHelper.getObbFileForPackage(content.getPatchObb()).exists());
        }

        // Content with a cost, installed: the same version with a missing OBB offers a download,
        // and the same or a newer version launches. Otherwise, a saved APK with all OBBs installs,
        // paid content downloads, and unpaid content goes to buyClickListener.
        if (hv.hasCost) {
            if (localPackInfo != null) {
                // Long.equals is true only for another Long with the same value, so this branch
                // matches only when getVersionCode returns an equal Long. The > comparison below
                // unboxes both values instead.
                if (currentAppVersionCode.equals(content.getVersionCode())) {
                    if (!hasObb) {
                        hv.scheduleButton.setVisibility(View.VISIBLE);
                        hv.scheduleButton.setOnClickListener(scheduleDownloadAction);
                        hv.actionButton.setText(getInstallLabel());
                        hv.actionButton.setOnClickListener(downloadAction);
                    } else {
                        hv.actionButton.setText(getString(R.string.lunch));
                        hv.actionButton.setOnClickListener(launchAction);
                    }
                } else if (currentAppVersionCode > content.getVersionCode()) {
                    hv.actionButton.setText(getString(R.string.lunch));
                    hv.actionButton.setOnClickListener(launchAction);
                } else if (hasApk && hasObb) {
                    hv.actionButton.setText(getUpdateLabel());
                    hv.actionButton.setOnClickListener(installAction);
                    hv.scheduleButton.setVisibility(View.GONE);
                } else if (content.getPaid() != null && content.getPaid()) {
                    hv.scheduleButton.setVisibility(View.VISIBLE);
                    hv.scheduleButton.setOnClickListener(scheduleDownloadAction);
                    hv.actionButton.setText(getUpdateLabel());
                    hv.actionButton.setOnClickListener(downloadAction);
                } else {
                    // For content with a cost an unpaid update goes to buyClickListener with no schedule
                    // option. Free content below offers buyAction with scheduleBuyAction
                    // instead.
                    hv.actionButton.setText(getString(R.string.do_buy_new_version));
                    hv.actionButton.setOnClickListener(buyClickListener);
                }
            } else {
                // Content with a cost that is not installed: the same order applies (install from
                // disk, download if paid, buy otherwise), labelled with the install wording.
                if (hasApk && hasObb) {
                    hv.actionButton.setText(getInstallLabel());
                    hv.actionButton.setOnClickListener(installAction);
                } else if (content.getPaid() != null && content.getPaid()) {
                    hv.scheduleButton.setVisibility(View.VISIBLE);
                    hv.scheduleButton.setOnClickListener(scheduleDownloadAction);
                    hv.actionButton.setText(getInstallLabel());
                    hv.actionButton.setOnClickListener(downloadAction);
                } else {
                    hv.actionButton.setText(getString(R.string.do_buy));
                    hv.actionButton.setOnClickListener(buyClickListener);
                }
            }
        } else if (hv.isFree) {
            if (localPackInfo != null) {
                if (currentAppVersionCode.equals(content.getVersionCode())) {
                    if (!hasObb) {
                        hv.scheduleButton.setVisibility(View.VISIBLE);
                        hv.scheduleButton.setOnClickListener(scheduleDownloadAction);
                        hv.actionButton.setText(getInstallLabel());
                        hv.actionButton.setOnClickListener(downloadAction);
                    } else {
                        hv.actionButton.setText(getString(R.string.lunch));
                        hv.actionButton.setOnClickListener(launchAction);
                    }
                } else if (currentAppVersionCode > content.getVersionCode()) {
                    hv.actionButton.setText(getString(R.string.lunch));
                    hv.actionButton.setOnClickListener(launchAction);
                } else if (hasApk && hasObb) {
                    hv.actionButton.setText(getUpdateLabel());
                    hv.actionButton.setOnClickListener(installAction);
                } else if (content.getPaid() != null && content.getPaid()) {
                    hv.scheduleButton.setVisibility(View.VISIBLE);
                    hv.scheduleButton.setOnClickListener(scheduleDownloadAction);
                    hv.actionButton.setText(getUpdateLabel());
                    hv.actionButton.setOnClickListener(downloadAction);
                } else {
                    hv.scheduleButton.setVisibility(View.VISIBLE);
                    hv.scheduleButton.setOnClickListener(scheduleBuyAction);
                    hv.actionButton.setText(getUpdateLabel());
                    hv.actionButton.setOnClickListener(buyAction);
                }
            } else {
                // When the APK and all OBBs are on disk, getUpdateLabel returns install_apk, the
                // same text getInstallLabel would give.
                if (hasApk && hasObb) {
                    hv.actionButton.setText(getUpdateLabel());
                    hv.actionButton.setOnClickListener(installAction);
                } else if (content.getPaid() != null && content.getPaid()) {
                    hv.scheduleButton.setVisibility(View.VISIBLE);
                    hv.scheduleButton.setOnClickListener(scheduleDownloadAction);
                    hv.actionButton.setText(getInstallLabel());
                    hv.actionButton.setOnClickListener(downloadAction);
                } else {
                    hv.scheduleButton.setVisibility(View.VISIBLE);
                    hv.scheduleButton.setOnClickListener(scheduleBuyAction);
                    hv.actionButton.setText(getInstallLabel());
                    hv.actionButton.setOnClickListener(buyAction);
                }
            }
        } else {
            if (localPackInfo != null) {
                if (currentAppVersionCode.equals(content.getVersionCode())) {
                    if (!hasObb) {
                        hv.scheduleButton.setVisibility(View.VISIBLE);
                        hv.scheduleButton.setOnClickListener(scheduleDownloadAction);
                        hv.actionButton.setText(getInstallLabel());
                        hv.actionButton.setOnClickListener(downloadAction);
                    } else {
                        hv.actionButton.setText(getString(R.string.lunch));
                        hv.actionButton.setOnClickListener(launchAction);
                    }
                } else if (currentAppVersionCode > content.getVersionCode()) {
                    hv.actionButton.setText(getString(R.string.lunch));
                    hv.actionButton.setOnClickListener(launchAction);
                } else if (hasApk && hasObb) {
                    hv.actionButton.setText(getUpdateLabel());
                    hv.actionButton.setOnClickListener(installAction);
                } else {
                    hv.scheduleButton.setVisibility(View.VISIBLE);
                    hv.scheduleButton.setOnClickListener(scheduleDownloadAction);
                    hv.actionButton.setText(getUpdateLabel());
                    hv.actionButton.setOnClickListener(downloadAction);
                }
            } else {
                if (hasApk && hasObb) {
                    hv.actionButton.setText(getString(R.string.install_apk));
                    hv.actionButton.setOnClickListener(installAction);
                } else {
                    hv.scheduleButton.setVisibility(View.VISIBLE);
                    hv.scheduleButton.setOnClickListener(scheduleDownloadAction);
                    hv.actionButton.setText(getInstallLabel());
                    hv.actionButton.setOnClickListener(downloadAction);
                }
            }
        }
    }

    /**
     * Runs only when the user is logged in or guest downloads are allowed. The checks run in
     * order: signatures, free space for OBBs, an optional hint, then building the download list.
     * The signature, space and list failures each show a dialog and return before anything is
     * queued.
     */
    private void startDownload(final boolean schedule) {
        if (isLoggedIn() || isGuestDownloadAllowed()) {

            if (!signaturesMatch()) {
                DialogPal.showMultiLineAlert(this, getString(R.string.update), new String[]{
                        getString(R.string.error_mismatching_signatures),
                        getString(R.string.error_mismatching_signatures2), getString(R.string.error_mismatching_signatures3)
                });
                return;
            }

            // A non-null result holds the message lines about missing space, which are shown as
            // they are.
            String missingSpace[] = GeneralUtil.getMissingObbSpace(content);

            if (missingSpace != null) {
                DialogPal.showMultiLineAlert(this, getString(R.string.do_download_obb), missingSpace);
                return;
            }

            if (GeneralUtil.isPackageInstalled(content.getPackageName())) {
                // The hint is considered only for an immediate download of an already installed
                // package, and only when PREFS_INCREMENTAL_UPDATE is "0".
                if (!schedule && PrefsHelper.getStringPref(this, "PREFS_INCREMENTAL_UPDATE").equals("0")) {
                    boolean showPopup = true;
                    // A missing value or "false" shows the hint, and any other stored value
                    // suppresses it. The same key is passed to showMultiLineHint along with the
                    // dont_ask_again text.
                    if (PrefsHelper.getStringPref(this, "PREFS_HINT_UPDATE_DYK") != null) {
                        if (!PrefsHelper.getStringPref(this, "PREFS_HINT_UPDATE_DYK").equals("false"))
                            showPopup = false;
                    }
                    // Showing the hint does not stop this method; the download list is still built
                    // and queued right after.
                    if (showPopup)
                        DialogPal.showMultiLineHint(this, getString(R.string.do_you_know), new String[]{
                                        getString(R.string.update_des_1),
                                        getString(R.string.update_des_2),
                                        getString(R.string.update_des_3),
                                        getString(R.string.update_des_4)},
                                "PREFS_HINT_UPDATE_DYK",
                                getString(R.string.dont_ask_again), null);
                }
            }


            final List<Dwn> downloads;
            try {
                downloads = GeneralUtil.buildDownloadList(content, theme.getThemeName());
            } catch (DataException e) {
                DialogPal.showAlert(this, getString(R.string.error), e.getMessage());
                return;
            }
            // An empty list means there is nothing to fetch, so nothing is queued and
            // onDownloadQueued is not called.
            if (downloads.size() == 0) {
                return;
            }

            if (!schedule) {
                DownloadScheduleReceiver.getInstance().addDownloads(this, downloads.toArray(new Dwn[0]));
                onDownloadQueued();
                return;
            }

            // The same list is queued only after the user picks a window. start and end are
            // converted to minutes of the day and written onto every item before it is queued.
            DialogPal.showScheduleDownload(this, null, true, new DialogPal.ScheduleListener() {
                @Override
                public void onScheduled(long start, long end, boolean ifBuy) {
                    for (Dwn dwn : downloads) {
                        dwn.setStartTimeMin(AppService.getInstance().toMinutesOfDay(Long.valueOf(start)));
                        dwn.setEndTimeMin(AppService.getInstance().toMinutesOfDay(Long.valueOf(end)));
                    }
                    DownloadScheduleReceiver.getInstance().addDownloads(AppNContentActivity.this, downloads.toArray(new Dwn[0]));
                    onDownloadQueued();
                    // The toast goes through runOnUiThread, so it is shown on the main thread
                    // whichever thread delivers onScheduled.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.makeText(AppNContentActivity.this, getString(R.string.download_scheduled), Toast.LENGTH_SHORT).show();
                        }
                    });

                }

                // Choosing to download now from this dialog queues nothing.
                @Override
                public void onDownloadNow(boolean ifBuySchedule) {
                    // do nothing
                }
            });
        }
    }

    /**
     * The flag becomes startDownload's schedule argument, so true opens the schedule dialog
     * instead of queueing at once.
     */
    @Override
    public void onDownloadRequested(boolean isDownload) {
        startDownload(isDownload);
    }

    /**
     * Replays the action kept by checkPermissionThenRun through performAction, so the permission
     * check is not repeated.
     */
    @Override
    protected void resumePending() {
        if (pendingAction != null) {
            pendingAction.performAction();
        }
    }

    /**
     * If the cache is missing or empty, a server fetch starts. Any loader still held in loadTask
     * is cancelled first, with interruption allowed.
     */
    @Override
    public void loadVersions() {
        if (versions != null && versions.size() > 0)
            showVersionDialog(versions);
        else {
            if (loadTask != null)
                loadTask.cancel(true);
            loadTask = new VersionListLoader();
            loadTask.execute();
        }
    }

    /**
     * A row reuses convertView when one is passed in. The version whose code equals the shown
     * content's gets a checked radio, tinted with the app colour when the theme name is "APP" and
     * the game colour otherwise. Every other version gets a gray unchecked radio.
     */
    private void showVersionDialog(List cList) {
        ItemGridDialog dialog = new ItemGridDialog(AppNContentActivity.this, getString(R.string.versions), cList,
                R.drawable.global_selector_shape, false) {
            @Override
            protected View getItemView(Object item, int position, View convertView, ViewGroup parent) {
                if (convertView == null)
                    convertView = getLayoutInflater().inflate(R.layout.row_content_version_list, parent, false);

                SonVersion sonVersion = (SonVersion) item;
                Drawable radioDrawable;

                TextView titleView = (TextView) convertView.findViewById(R.id.textRightTop);
                TextView descView = (TextView) convertView.findViewById(R.id.textLeftBottom);
                TextView versionView = (TextView) convertView.findViewById(R.id.textRightBottom);

                titleView.setText(" " + DeviceUtils.toPersianDigits(sonVersion.getVersionName()));
                versionView.setText(AppNContentActivity.this.getString(R.string.version_code) + " "
                        + DeviceUtils.toPersianDigits(String.valueOf(sonVersion.getVersionCode())));

                if (sonVersion.getVersionCode().equals(AppNContentActivity.this.content.getVersionCode())) {
                    radioDrawable = AppCompatResources.getDrawable(getContext(),
                            R.drawable.ic_radio_button_checked_black);
                    DrawableCompat.setTint(radioDrawable,
                            ContextCompat.getColor(getContext(), AppNContentActivity.this.theme.getThemeName().equals("APP")
                                    ? R.color.app_first_color : R.color.game_first_color));
                } else {
                    radioDrawable = AppCompatResources.getDrawable(getContext(),
                            R.drawable.ic_radio_button_unchecked_black);
                    DrawableCompat.setTint(radioDrawable,
                            ContextCompat.getColor(getContext(), R.color.gray_600));
                }
                AppCompatImageView view = (AppCompatImageView) convertView.findViewById(R.id.imageActive);
                view.setImageDrawable(radioDrawable);

                // Level 0 shows incompatible in the not-install colour. Level 1 shows compatible
                // in the warning colour, and any other level shows compatible in the title colour.
                int compatibilityLevel = sonVersion.getCompatibilityLevel();
                if (compatibilityLevel == 0) {
                    descView.setTextColor(ContextCompat.getColor(AppNContentActivity.this, R.color.not_install_color));
                    descView.setText(R.string.incompatible);
                } else if (compatibilityLevel == 1) {
                    descView.setTextColor(ContextCompat.getColor(AppNContentActivity.this, R.color.warning_install_color));
                    descView.setText(R.string.compatible);
                } else {
                    descView.setTextColor(ContextCompat.getColor(AppNContentActivity.this, R.color.title_color));
                    descView.setText(R.string.compatible);
                }

                return convertView;
            }
        };
        // Picking a version writes its code into the intent extras, then clears content, the timer
        // and both caches before reloading. That way loadContent starts from the selected version
        // instead of reusing the old detail.
        dialog.setItemListener(new ItemGridDialog.OnItemActionListener() {
            @Override
            public void onItemAction(Object item, int position) {
                SonVersion version = (SonVersion) item;

                selectedVersionCode = version.getVersionCode();
                GeneralUtil.putContentExtras(getIntent(), content.getUuid(), content.getPackageName(),
                        content.getTcCount(), content.getPvCount() > 0, content.getTitle(), selectedVersionCode);
                content = null;
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
                cachedDetail = null;
                cachedExtras = null;
                showContent(false);
                contentPanel.reset();
                resetViews();
                loadContent();
            }
        });

        // Any exception from show is logged and then dropped, so the list just does not appear.
        try {
            dialog.show();

        } catch (Exception e) {
            log.error("failed showing up version lsit dialog, maybe activity already finished.", e);
        }
    }

    /**
     * Fetches the versions for the current content uuid off the main thread. onPreExecute shows
     * progress, and both the success and failure paths hide it again unless the activity is
     * finishing, in which case they return at once.
     */
    private class VersionListLoader extends SonSuccessTask<Void, Void, SonVersionList> {
        @Override
        protected SonVersionList doInBackground(Void... arg0) {
            return ApiService.getInstance().getVersions(content.getUuid());
        }

        @Override
        protected void onWarnings(List<String> messages) {
        }

        @Override
        protected void onFailure(SonVersionList result) {
            if (isFinishing())
                return;

            showProgress(false);

            ToastUtils.makeText(AppNContentActivity.this, GeneralUtil.getErrorMessage(AppNContentActivity.this, result), Toast.LENGTH_SHORT)
                    .show();
        }

        @Override
        protected void onSuccess(SonVersionList result) {
            if (isFinishing())
                return;

            showProgress(false);
            // Stored before the dialog opens, so the next loadVersions call reuses it without a
            // request.
            versions = result.getVersions();

            showVersionDialog(versions);
        }

        @Override
        protected void onPreExecute() {
            showProgress(true);
        }
    }

    /**
     * This runs the same decision tree as bindActionButton without touching the UI. Where that
     * method would launch, or would offer a purchase for unpaid content with a cost, nothing
     * happens here.
     */
    @Override
    protected void handleImmediateDownload() {
        try {
            // Derived from the content's cost here, not from hv.hasCost. The free listing and the
            // neither-flag case share the else branch below.
            boolean hasCost = content.getCost() != null && content.getCost() > 0;
            GeneralUtil.startObbDownloads(content);

            Long currentAppVersionCode = 0L;
            PackageInfo localPackInfo = null;
            try {
                localPackInfo = getPackageManager().getPackageInfo(content.getPackageName(),
                        PackageManager.GET_META_DATA);

                if (localPackInfo != null)
                    currentAppVersionCode = Long.valueOf(localPackInfo.versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                // do nothing
            }
            boolean hasApk = FileHelper
                    .getApkFile(content.getPackageName(), String.valueOf(content.getVersionCode())).exists();
            boolean hasObb;
            if (hasDataObb()) {
                hasObb = ((FileHelper.getObbPath(content.getPackageName()).exists() && FileHelper.getObbFile(content.getPackageName(), content.getDataObb()).exists())
                        || FileHelper.getObbFileForPackage(content.getDataObb()).exists());
            } else {
                hasObb = true;
            }
            if (hasPatchObb()) {
                hasObb &= ((FileHelper.getObbPath(content.getPackageName()).exists() && FileHelper.getObbFile(content.getPackageName(), content.getPatchObb()).exists())
                        || FileHelper.getObbFileForPackage(content.getPatchObb()).exists());
            }

            // With a cost, nothing happens for unpaid content that is not on disk, or when a newer
            // build is already installed.
            if (hasCost) {
                if (localPackInfo != null) {
                    if (currentAppVersionCode.equals(content.getVersionCode())) {
                        if (!hasObb) {
                            // Each call goes through checkPermissionThenRun, so this path can also
                            // store a pendingAction and request permission.
                            downloadAction.checkPermissionThenRun();
                        }
                    } else if (currentAppVersionCode <= content.getVersionCode()) {
                        if (hasApk && hasObb) {
                            installAction.checkPermissionThenRun();
                        } else if (content.getPaid() != null && content.getPaid()) {
                            downloadAction.checkPermissionThenRun();
                        }
                    }
                } else {
                    if (hasApk && hasObb) {
                        installAction.checkPermissionThenRun();
                    } else if (content.getPaid() != null && content.getPaid()) {
                        downloadAction.checkPermissionThenRun();
                    }
                }
            } else {
                // Without a cost the paid state is not checked: anything not already complete on
                // disk is downloaded.
                if (localPackInfo != null) {
                    if (currentAppVersionCode.equals(content.getVersionCode())) {
                        if (!hasObb) {
                            downloadAction.checkPermissionThenRun();
                        }
                    } else if (currentAppVersionCode <= content.getVersionCode()) {
                        if (hasApk && hasObb) {
                            installAction.checkPermissionThenRun();
                        } else {
                            downloadAction.checkPermissionThenRun();
                        }
                    }
                } else {
                    if (hasApk && hasObb) {
                        installAction.checkPermissionThenRun();
                    } else {
                        downloadAction.checkPermissionThenRun();
                    }
                }
            }
        } catch (Throwable t) {
            log.error("handle Immediately Download Requested", t);
        }
    }
}
