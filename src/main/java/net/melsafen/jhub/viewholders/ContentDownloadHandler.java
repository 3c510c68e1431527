/*
 * Decides what happens when the user asks for an item at once, through handleImmediateDownload.
 * Depending on content type, installed version, cached files, cost and paid flag, it installs a
 * cached APK, queues downloads, launches the app, opens a detail screen, saves subscription
 * content, or opens a buy page. The handler holds the context, the content, the list item and a
 * host that is used only to ask for storage permission. The download steps first call
 * requestStoragePermission, which returns true when permission was missing. In that case they
 * stop, so the user must trigger the action again once permission is granted.
 */
package net.melsafen.jhub.viewholders;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import java.io.File;
import java.util.List;

import app.log.LoggerFactory;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.R;
import net.melsafen.jhub.database.dao.ContentCatalog;
import net.melsafen.jhub.exception.DataException;
import net.melsafen.jhub.json.SonContent;
import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.jstore.model.Dwn;
import net.melsafen.jhub.jstore.service.AppService;
import net.melsafen.jhub.jstore.service.DownloadScheduleReceiver;
import net.melsafen.jhub.service.BookContentService;
import net.melsafen.jhub.service.InventoryLoader;
import net.melsafen.jhub.service.file.FileHelper;
import net.melsafen.jhub.util.ContentImporter;
import net.melsafen.jhub.util.DialogPal;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.util.PermissionUtil;
import net.melsafen.jhub.views.ToastUtils;

public class ContentDownloadHandler {

    private LoggerFactory.TagLogger logger = LoggerFactory.getInstance().getLogger("AdsDownloadBtnHelper");

    private Context context;
    private SonContent content;
    /**
     * Only a Fragment or an Activity host leads to a permission prompt; any other object gets
     * none.
     */
    private Object host;

    private SonItem item;

    public ContentDownloadHandler(Context context, SonContent content, SonItem item, Object host){
        this.context = context;
        this.content = content;
        this.host = host;
        this.item = item;

    }

    /**
     * Plain factory; it does the same as the constructor.
     */
    public static ContentDownloadHandler create(Context context, SonContent content, SonItem item, Object host){
        return new ContentDownloadHandler(context, content, item, host);
    }

    /**
     * Builds a payment URI for the given uuid with this app's package name and opens it with
     * ACTION_VIEW. The subscription dialogs use it.
     */
    private void openContentUri(Long uuid) {
        Uri uri = GeneralUtil.buildPaymentUri(context, uuid,
                JHubApp.me.getPackageName(), null, null);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        context.startActivity(intent);
    }

    private void openBuyPage(){
        // The URI is the scheme string, then "://menu/buycontent/", the item's content type, a
        // slash and its uuid. For type 2 and uuid 15 it ends in "menu/buycontent/2/15".
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(context.getString(R.string.schemeName)+"://menu/buycontent/" + item.getContentType() + "/" + item.getUuid()));
        context.startActivity(intent);
    }

    /**
     * Returns true when write permission is missing, after asking through the host. Returns false
     * when permission is already held, which means the caller may go on.
     */
    private boolean requestStoragePermission(){

        if (!PermissionUtil.hasPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            if (host instanceof Fragment) {
                PermissionUtil.requestPermissionWithRationale(
                        ((Fragment) host),
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        context.getString(R.string.storage_permission),
                        1246);
            }else if (host instanceof Activity) {
                PermissionUtil.requestPermissionWithRationale(
                        ((Activity) host),
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        context.getString(R.string.storage_permission),
                        1246);
            }
            // True is returned even when the host is neither kind, so the caller stops without any
            // prompt being shown.
            return true;
        }
        return false;
    }

    private void downloadObb(){
        // Storage permission is only asked for when the content has OBB files
        if ((content.getDataObb() == null && content.getPatchObb() == null) || !requestStoragePermission()){
            // A non-null result holds lines describing a space shortfall; these are shown as an
            // alert and nothing is scheduled.
            String[] obbError = GeneralUtil.getMissingObbSpace(content);
            if (obbError != null) {
                DialogPal.showMultiLineAlert(context, context.getString(R.string.do_download_obb), obbError);
                return;
            } else {
                List<Dwn> downloads = null;
                try {
                    // A DataException while building the list is logged and ends the step, so no
                    // partial download is scheduled.
                    downloads = GeneralUtil.buildDownloadList(content, item.getContentType());
                } catch (DataException e) {
                    logger.error("build download list", e);
                    return;
                }
                // An empty list schedules nothing.
                if (downloads.size() == 0)
                    return;
                Dwn[] arr = new Dwn[downloads.size()];
                downloads.toArray(arr);
                DownloadScheduleReceiver.getInstance().addDownloads(context, arr);
            }
        }
    }

    /**
     * Queues one download built from the item's title, type and uuid in QUEUED state. The final
     * non-app branch uses it.
     */
    private void queueDownload(){
        if(!requestStoragePermission()) {

            Dwn download = new Dwn();

            download.setTitle(item.getTitle());
            download.setType(item.getContentType());
            download.setUuid(item.getUuid());
            download.setStatus(Dwn.DownloadStatus.QUEUED);

            DownloadScheduleReceiver.getInstance().addDownloads(
                    context, download);
        }
    }

    /**
     * Saves the movie locally and then opens its detail screen; subscribeMusic below works the
     * same way for music.
     */
    private void subscribeMovie(){
        (new ContentImporter()).saveMovie(content);
        openContentDetails();
    }

    private void subscribeMusic() {
        (new ContentImporter()).saveMusic(content);
        openContentDetails();
    }

    /**
     * Does nothing if no cached APK exists for this package and version code.
     */
    private void installCachedPackage(){
        File file = FileHelper.getApkFile(content.getPackageName(),
                String.valueOf(content.getVersionCode()));
        if (file.exists()) {
            GeneralUtil.installContentFile(context, file, content, item.getContentType());
        }
    }

    /**
     * Refuses to launch while a declared data or patch OBB file is missing and shows an alert
     * instead. A missing launch intent, or any Throwable, shows a toast instead.
     */
    private void launchApp() {
        try {

            Intent LaunchIntent = context.getPackageManager().getLaunchIntentForPackage(content.getPackageName());
            if (LaunchIntent != null) {

                if(content.getDataObb() != null && !FileHelper.obbExists(content.getPackageName(), content.getDataObb())) {
                    DialogPal.showAlert(context, context.getString(R.string.lunch), context.getString(R.string.download_data_fist));
                }else if(content.getPatchObb() != null && !FileHelper.obbExists(content.getPackageName(), content.getPatchObb())) {
                    DialogPal.showAlert(context, context.getString(R.string.lunch), context.getString(R.string.download_data_fist));
                } else {
                    context.startActivity(LaunchIntent);
                }

            }else
                ToastUtils.makeText(context, context.getText(R.string.service_not_lunch), Toast.LENGTH_LONG).show();

        } catch (Throwable t) {
            ToastUtils.makeText(context, context.getText(R.string.service_not_lunch), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Book types open directly through BookContentService and return. Music, audiobook and movie
     * types build a tab intent opened on tab 1. Any other type does nothing.
     */
    private void openContentDetails() {

        Intent resultIntent = null;

        if (ContentCatalog.isBookType(item.getContentType())) {
            GeneralUtil.openContent(context, BookContentService.getInstance().getContent(content.getUuid()));
            return;
        } else if(ContentCatalog.isMusicType(item.getContentType())) {
            resultIntent = GeneralUtil.createMediaTabsIntent(context, 1, content.getUuid());
        } else if(ContentCatalog.isAudioBookType(item.getContentType())) {
            resultIntent = GeneralUtil.createAudioBookTabsIntent(context, 1, content.getUuid());
        } else if(ContentCatalog.isMovieType(item.getContentType())) {
            resultIntent = GeneralUtil.createMovieTabsIntent(context, 1, content.getUuid());
        } else {
            return;
        }

        context.startActivity(resultIntent);
    }

    /**
     * Everything runs inside a catch of Throwable, so a failure is only logged and the user sees
     * no message.
     */
    public void handleImmediateDownload() {
        try {
            // Null or zero cost counts as free; only a positive cost marks the item as one that
            // needs payment.
            boolean fileIsDisatcher = item.getCost() != null && item.getCost() > 0;

            if (ContentCatalog.isAppType(item.getContentType())) {
                // OBB downloads are started for every app item before any of the checks below.
                GeneralUtil.startObbDownloads(content);
                PackageInfo pInfo = null;
                // Stays 0 and pInfo stays null when the package is not installed, because
                // NameNotFoundException is ignored.
                Long installedVersionCode = Long.valueOf(0);
                try {
                    pInfo = context.getPackageManager().getPackageInfo(
                            content.getPackageName(), PackageManager.GET_META_DATA);
                    if (pInfo != null)
                        installedVersionCode = Long.valueOf(pInfo.versionCode);
                } catch (PackageManager.NameNotFoundException e) {
                }

                boolean localInstallerFileExist = FileHelper.getApkFile(
                        content.getPackageName(),
                        String.valueOf(content.getVersionCode())).exists();
                // Starts true and is cleared by any declared OBB found neither in the package's
                // OBB folder nor at the getObbFileForPackage location. A null OBB name is not
                // required; &= true leaves the value unchanged.
                boolean allObbExist = true;
                if (content.getDataObb() != null) {
                    if (FileHelper.getObbPath(content.getPackageName()).exists() && FileHelper.getObbFile(content.getPackageName(), content.getDataObb()).exists()) {
                        allObbExist &= true;
                    } else {
                        allObbExist &= FileHelper.getObbFileForPackage(
                                content.getDataObb()).exists();
                    }
                }
                if (content.getPatchObb() != null) {
                    if (FileHelper.getObbPath(content.getPackageName()).exists() && FileHelper.getObbFile(content.getPackageName(), content.getPatchObb()).exists()) {
                        allObbExist &= true;
                    } else {
                        allObbExist &= FileHelper.getObbFileForPackage(
                                content.getPatchObb()).exists();
                    }
                }
                // Free app: not installed means install the cached APK if it and its OBBs exist,
                // else download. Same version means launch if the OBBs exist, else download. A
                // newer installed version launches. An older one is treated like not installed;
                // for example, installed 5 and content 7 with everything cached installs.
                if (!fileIsDisatcher) {
                    if (pInfo == null) {
                        if (localInstallerFileExist && allObbExist) {
                            installCachedPackage();
                        } else {
                            downloadObb();
                        }
                    } else if (installedVersionCode.equals(Long
                            .valueOf(content.getVersionCode()))) {
                        if (allObbExist) {
                            launchApp();
                        } else {
                            downloadObb();
                        }
                    } else {
                        if (installedVersionCode > content.getVersionCode()) {
                            launchApp();
                        } else {
                            if (localInstallerFileExist && allObbExist) {
                                installCachedPackage();
                            } else {
                                downloadObb();
                            }
                        }
                    }
                } else {
                    // Paid app: same table, except that a fresh download happens only when getPaid
                    // is true, otherwise the buy page opens. The same-version case downloads
                    // missing OBBs without checking paid.
                    if (pInfo == null) {
                        if (localInstallerFileExist && allObbExist) {
                            installCachedPackage();
                        } else if (content.getPaid() != null
                                && content.getPaid()) {
                            downloadObb();
                        } else {
                            openBuyPage();
                        }
                    } else if (installedVersionCode.equals(Long
                            .valueOf(content.getVersionCode()))) {
                        if (allObbExist) {
                            launchApp();
                        } else {
                            downloadObb();
                        }
                    } else {
                        if (installedVersionCode > content.getVersionCode()) {
                            launchApp();
                        } else {
                            if (localInstallerFileExist && allObbExist) {
                                installCachedPackage();
                            } else if (content.getPaid() != null
                                    && content.getPaid()) {
                                downloadObb();
                            } else {
                                openBuyPage();
                            }
                        }
                    }
                }
            } else if (AppService.getInstance().hasContent(
                    item.getUuid(), item.getContentType())) {
                // Non-app items that AppService already holds open their details, whatever their
                // cost.
                openContentDetails();
            } else if (ContentCatalog.isMusicType(item.getContentType())
                    && context.getResources().getBoolean(
                    R.bool.music_subscribe)
                    && InventoryLoader.isPurchased(context
                    .getString(R.string.music_subscriber_sku))) {
                // With music subscription enabled and the subscription SKU purchased, any music
                // item is saved without a cost check.
                subscribeMusic();
            } else if (ContentCatalog.isMusicType(item.getContentType())
                    && context.getResources().getBoolean(
                    R.bool.music_subscribe)) {
                // Subscription enabled but not bought: free or already-paid music is saved.
                // Otherwise a dialog offers the subscription, where dismiss opens the subscription
                // payment and cancel opens the item's buy page.
                if (!fileIsDisatcher
                        || (content.getPaid() != null && content
                        .getPaid())) {
                    subscribeMusic();
                } else {
                    DialogPal.showAsk(context, context.getString(R.string.special_offer),
                            context.getString(R.string.subscribe_music),
                            context.getString(R.string.subscribe_me),
                            context.getString(R.string.dont_want_music), true,
                            new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    openContentUri(Long.valueOf(context.getResources().getInteger(R.integer.music_subscriber_uuid)));
                                }
                            }, new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    openBuyPage();
                                }
                            });
                }
            } else if (ContentCatalog.isMovieType(item.getContentType())
                    && context.getResources().getBoolean(
                    R.bool.movie_subscribe)
                    && InventoryLoader.isPurchased(context
                    .getString(R.string.movie_subscriber_sku))) {
                subscribeMovie();
            } else if (ContentCatalog.isMovieType(item.getContentType())
                    && context.getResources().getBoolean(
                    R.bool.movie_subscribe)) {
                // Movie handling mirrors the music branch above, using the movie flag, SKU and
                // subscriber uuid.
                if (!fileIsDisatcher
                        || (content.getPaid() != null && content
                        .getPaid())) {
                    subscribeMovie();
                } else {
                    DialogPal.showAsk(context,
                            context.getString(R.string.special_offer),
                            context.getString(R.string.subscribe_movie),
                            context.getString(R.string.subscribe_me),
                            context.getString(R.string.dont_want),
                            true,
                            new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    openContentUri(Long.valueOf(context.getResources().getInteger(R.integer.movie_subscriber_uuid)));
                                }
                            }, new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    openBuyPage();
                                }
                            });
                }
            } else {
                // Remaining non-app types are queued if free or already paid, otherwise the buy
                // page opens.
                if (!fileIsDisatcher
                        || (content.getPaid() != null && content
                        .getPaid())) {
                    queueDownload();
                } else {
                    openBuyPage();
                }
            }

        } catch (Throwable e) {
            // Failures in any branch end up here and are only logged.
            logger.error("handle Immediately Download Requested", e);
        }
    }

}
