/*
 * Runs the detail screen for a basket of items. The action button either starts a purchase or,
 * once storage write permission is granted, asks for a download. checkGradeThenDownload blocks
 * users below the item's grade threshold and passes everyone else to onDownloadRequested. That
 * method starts a purchase when the flag is false, or fetches every related item on a background
 * thread when it is true. The thread asks the API for each item, skips errors and incompatible
 * items, queues the rest by content type through the download receiver on the UI thread, and
 * finally opens the download list. pendingClickListener holds a click that had to wait for
 * permission so resumePending can replay it.
 */
package net.melsafen.jhub.jstore.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.log.LoggerFactory;
import app.util.DeviceUtils;
import net.melsafen.jhub.R;
import net.melsafen.jhub.exception.DataException;
import net.melsafen.jhub.json.SonContent;
import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.json.SonSign;
import net.melsafen.jhub.jstore.model.Dwn;
import net.melsafen.jhub.jstore.service.AppService;
import net.melsafen.jhub.jstore.service.DownloadScheduleReceiver;
import net.melsafen.jhub.service.ApiService;
import net.melsafen.jhub.service.BookContentService;
import net.melsafen.jhub.service.file.FileHelper;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.ContentImporter;
import net.melsafen.jhub.util.DialogPal;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.util.PermissionUtil;
import net.melsafen.jhub.views.ToastUtils;

public class BasketNContentActivity extends BaseDetailActivity {

    LoggerFactory.TagLogger logger = LoggerFactory.getInstance().getLogger("BasketNContentActivity");

    private DownloadClickListener buyClickListener = new DownloadClickListener(1);
    private DownloadClickListener downloadClickListener = new DownloadClickListener(0);
    private ContentDownloadThread relatedDownloadThread;
    /**
     * Holds the click that had to wait for storage permission; resumePending replays its
     * download() later.
     */
    private DownloadClickListener pendingClickListener;


    private void startRelatedDownloads(List<SonItem> items) {
        // A null or empty list starts no thread and shows no progress indicator.
        if (items == null || items.size() == 0)
            return;

        // The old thread is only flagged, not interrupted. It stops at its next cancelled check,
        // and cancel() also hides the progress indicator while the screen is alive.
        if (relatedDownloadThread != null)
            relatedDownloadThread.cancel();

        relatedDownloadThread = new ContentDownloadThread(items);
        relatedDownloadThread.start();
    }


    /**
     * All three queue helpers follow one rule: nothing is queued unless the user is logged in or
     * guest downloads are allowed. Each then hands the content to the ContentImporter method for
     * its kind.
     */
    private void queueMusicDownload(SonContent content) {
        if (isLoggedIn() || isGuestDownloadAllowed()) {
            ContentImporter contentImporter = new ContentImporter();
            contentImporter.saveMusic(content);
        }
    }

    private void queueAudioBookDownload(SonContent content) {
        if (isLoggedIn() || isGuestDownloadAllowed()) {
            ContentImporter contentImporter = new ContentImporter();
            contentImporter.saveAbook(content);
        }
    }

    private void queueMovieDownload(SonContent content) {
        if (isLoggedIn() || isGuestDownloadAllowed()) {
            ContentImporter contentImporter = new ContentImporter();
            contentImporter.saveMovie(content);
        }
    }

    // Loads the details of each related item and queues whatever is missing or outdated.
    private class ContentDownloadThread extends Thread {

        private List<SonItem> items;
        /**
         * Set by cancel() and by run() itself on error codes 98 and 503. It is checked before and
         * after each API call and again before downloads are posted to the UI thread.
         */
        boolean cancelled = false;

        public ContentDownloadThread(List<SonItem> items) {
            this.items = items;
        }

        private void queueMusic(SonContent content) {
            // Music is queued when it is missing locally or marked stale. For example, a track
            // that is present but stale is queued again, and one that is present and fresh is
            // skipped. queueAudioBook and queueMovie apply the same rule.
            boolean needsUpdate = false;
            if (AppService.getInstance().isContentStale(content.getUuid().longValue(), content.getType()))
                needsUpdate = true;
            boolean isDownloaded = AppService.getInstance().hasContent(content.getUuid().longValue(), content.getType());
            if (!isDownloaded || needsUpdate)
                queueMusicDownload(content);
        }

        private void queueAudioBook(SonContent content) {
            boolean needsUpdate = false;
            if (AppService.getInstance().isContentStale(content.getUuid().longValue(), content.getType()))
                needsUpdate = true;
            boolean isDownloaded = AppService.getInstance().hasContent(content.getUuid().longValue(), content.getType());
            if (!isDownloaded || needsUpdate)
                queueAudioBookDownload(content);
        }

        private void queueMovie(SonContent content) {
            boolean needsUpdate = false;
            if (AppService.getInstance().isContentStale(content.getUuid().longValue(), content.getType()))
                needsUpdate = true;
            boolean isDownloaded = AppService.getInstance().hasContent(content.getUuid().longValue(), content.getType());
            if (!isDownloaded || needsUpdate)
                queueMovieDownload(content);
        }


        private void addDownloads(final List<Dwn> downloads) {

            // Runs on the worker thread. It drops the list if the screen is finishing or the batch
            // was cancelled, and otherwise posts the receiver call to the UI thread with the list
            // copied into an array.
            logger.debug("downloaded " + downloads.size());
            if (isFinishing())
                return;
            if (cancelled)
                return;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    logger.debug("adding downloads");
                    DownloadScheduleReceiver.getInstance().addDownloads(BasketNContentActivity.this, downloads.toArray(new Dwn[0]));
                    logger.debug("done");
                }
            });
        }

        private void queueDownload(SonContent content, String contentType) {
            // Book-like items bypass ContentImporter. A single entry holding only title, type and
            // uuid is marked QUEUED and sent through addDownloads.
            Dwn download = new Dwn();
            download.setTitle(content.getTitle());
            download.setType(contentType);
            download.setUuid(content.getUuid());

            download.setStatus(Dwn.DownloadStatus.QUEUED);

            List<Dwn> downloads = new ArrayList<>();
            downloads.add(download);
            addDownloads(downloads);
        }

        /**
         * Called on the UI thread from startRelatedDownloads when a new batch replaces this one.
         * It hides progress only if the activity is not finishing.
         */
        public void cancel() {
            cancelled = true;
            if (!isFinishing())
                showProgress(false);

        }

        @Override
        public void run() {
            showProgress(true);

            // One auth token is read up front and reused for every item's revision request.
            String token = AccountUtil.getAuthToken();

            for (SonItem item : items) {

                if (cancelled)
                    return;
                if (isFinishing())
                    return;
                // A blocking call for each item, keyed by the item's uuid, content type and
                // version code, with the last two arguments passed as null.
                final SonContent content = ApiService.getInstance().getContentRevision(token, item.getUuid(), item.getContentType(), item.getVersionCode(), null, null);
                logger.debug("got content details for " + (content != null ? content.getTitle() : null));

                // The flags are checked again because the screen may have finished, or the batch
                // been cancelled, while the call was running.
                if (isFinishing())
                    return;
                if (cancelled)
                    return;

                // A null response is skipped without any message to the user.
                if (content == null)
                    continue;
                // Any nonzero error code shows its message and skips the item. Codes 98 and 503
                // also hide progress once and set cancelled, so the remaining items are abandoned
                // and the download list never opens.
                if (content.getErrorCode() != null && content.getErrorCode() != 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.makeText(BasketNContentActivity.this, GeneralUtil.getErrorMessage(BasketNContentActivity.this, content), Toast.LENGTH_SHORT).show();
                        }
                    });
                    if (content.getErrorCode() == 98 || content.getErrorCode() == 503) {
                        if (!cancelled)
                            showProgress(false);
                        cancelled = true;
                    }
                    continue;
                }


                // Only a compatibility level of exactly 0 rejects the item. A null or any other
                // level lets it through.
                if (content.getCompatibilityLevel() != null && content.getCompatibilityLevel() == 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.makeText(BasketNContentActivity.this, content.getTitle() + " " + getString(R.string._is_incompatible_with_your_devive), Toast.LENGTH_SHORT).show();
                        }
                    });

                    continue;
                }


                // Content types not listed here match no case and are ignored.
                switch (item.getContentType()) {
                    case "APP":
                    case "GAME":
                        List<Dwn> downloads = null;
                        File f = null;
                        try {
                            // Apps and games build their own download list and queue it only when
                            // no APK file exists yet for that package and version code.
                            downloads = GeneralUtil.buildDownloadList(content, item.getContentType());
                            f = FileHelper.getApkFile(content.getPackageName(), String.valueOf(content.getVersionCode()));
                        } catch (final DataException e1) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ToastUtils.makeText(BasketNContentActivity.this, e1.getMessage(), Toast.LENGTH_SHORT).show();
                                }
                            });
                            continue;
                        }
                        if (!f.exists())
                            addDownloads(downloads);
                        break;
                    case "MUSIC":
                        queueMusic(content);
                        break;
                    case "MOVIE":
                        queueMovie(content);
                        break;
                    case "ABOOK":
                        queueAudioBook(content);
                        break;
                    case "EBOOK":
                    case "MAGAZINE":
                    case "PBOOK":
                    case "BOOK":
                        // Books are queued when they are missing, or when they are present but
                        // fail the DRM check. This path keys the lookup on the item's content
                        // type, not on the fetched content's type.
                        boolean repair = false;
                        boolean isDownloaded = AppService.getInstance().hasContent(content.getUuid().longValue(), item.getContentType());
                        if (isDownloaded)
                            repair = !BookContentService.getInstance().isDrmValid(content.getUuid());
                        if (!isDownloaded || repair)
                            queueDownload(content, item.getContentType());
                        break;
                }

            }
            // A cancelled batch ends without opening the download list. Otherwise progress is
            // hidden and the download list opens with default_tab_index 0.
            if (cancelled)
                return;
            showProgress(false);

            Intent intent = new Intent(BasketNContentActivity.this,
                    DownloadListActivity.class);
            intent.putExtra("default_tab_index", 0);
            startActivity(intent);
        }
    }


    @Override
    protected void checkGradeThenDownload(SonSign sign, boolean downloadRelated) {
        // Users whose points are below the threshold for the item's minimum grade see an alert.
        // Dismissing it opens the help page, and nothing is downloaded. Otherwise the request goes
        // on to onDownloadRequested.
        if (content.getMinGrade() != null && sign.getUserPoints() < GeneralUtil.getLevelThreshold(Long.valueOf(content.getMinGrade().longValue()))) {
            // A null minimum grade skips the check. The alert shows both the threshold and the
            // user's points in Persian digits; for example, a threshold of 500 and 320 points
            // shows both numbers, and nothing is downloaded.
            DialogPal.showAlert(this, getString(R.string.download) + " " + content.getTitle(),
                    getString(R.string.basket_for_spesial_uers) + " " + DeviceUtils.toPersianDigits(String.valueOf(GeneralUtil.getLevelThreshold(Long.valueOf(content.getMinGrade().longValue())))) + " " + getString(R.string.has_record) + "\r\n" +
                            getString(R.string.current_point) + " " + DeviceUtils.toPersianDigits(sign.getUserPoints().toString()) + " " + getString(R.string.is),
                    getString(R.string.get_xp), getString(R.string.ok), new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            Intent intent = new Intent(BasketNContentActivity.this, HelpActivity.class);
                            intent.putExtra("PARAM_TITLE", getString(R.string.darik));
                            intent.putExtra("PARAM_ASSET_RES", "html/about_darik.html");
                            BasketNContentActivity.this.startActivity(intent);
                        }
                    }, null);
        } else onDownloadRequested(downloadRelated);
    }

    @Override
    protected void hideSubtitle(ContentViews views) {
        views.subtitleView.setText("");
        views.subtitleView.setVisibility(View.GONE);
    }


    @Override
    protected void bindActionButton(ContentViews views) {
        views.actionButton.setVisibility(View.VISIBLE);
        views.scheduleButton.setVisibility(View.GONE);
        views.secondButton.setVisibility(View.GONE);

        // A positive minimum grade puts its level badge on the button's right, scaled to 70% of
        // its intrinsic size, so a 100x40 badge is drawn at 70x28 after int truncation. A null or
        // non-positive grade clears the compound drawables.
        if (content.getMinGrade() != null && content.getMinGrade().intValue() > 0) {
            Drawable badge = ContextCompat.getDrawable(this, GeneralUtil.getLevelBadge(Long.valueOf(content.getMinGrade().longValue())));
            badge.setBounds(0, 0, (int) (badge.getIntrinsicWidth() * 0.7), (int) (badge.getIntrinsicHeight() * 0.7));
            views.actionButton.setCompoundDrawables(null, null, badge, null);
        } else
            views.actionButton.setCompoundDrawables(null, null, null, null);

        // An unpaid subscription-only basket uses mode 1, which passes false to requestDownload.
        // Otherwise mode 0 passes true.
        if (views.hasCost && !content.getPaid()) {
            views.actionButton.setText(getString(R.string.do_buy));
            views.actionButton.setOnClickListener(buyClickListener);
        } else {
            views.actionButton.setText(getString(R.string.do_download));
            views.actionButton.setOnClickListener(downloadClickListener);
        }
    }

    /**
     * Each listener's mode is fixed at construction. A click runs requestPermissionThenDownload,
     * which allows download() only once external storage write permission is held.
     */
    private class DownloadClickListener implements View.OnClickListener {

        private int mode;

        DownloadClickListener(int mode) {
            this.mode = mode;
        }


        private void requestPermissionThenDownload() {
            if (!PermissionUtil.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Keeps this listener so resumePending can call download() again after the
                // permission request, which uses request code 1246.
                pendingClickListener = this;
                PermissionUtil.requestPermissionWithRationale(BasketNContentActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        getString(R.string.storage_permission), 1246);
            } else
                download();

        }

        private void download() {
            boolean downloadRelated = true;
            // Mode 0 downloads related items and mode 1 purchases; any other mode returns without
            // requesting anything.
            switch (mode) {
                case 0:
                    downloadRelated = true;
                    break;
                case 1:
                    downloadRelated = false;
                    break;
                default:
                    return;
            }

            requestDownload(downloadRelated);
        }

        @Override
        public void onClick(View view) {
            requestPermissionThenDownload();
        }

    }



    @Override
    protected void onDownloadRequested(boolean downloadRelated) {
        // A false flag starts the purchase flow and downloads nothing. A true flag with no related
        // items also does nothing.
        if (!downloadRelated) {
            startPurchase();
            return;
        }
        if (content.getRelated() != null && content.getRelated().size() > 0)
            startRelatedDownloads(content.getRelated());

    }

    @Override
    protected void resumePending() {
        // Replays the download of the last click that waited for permission; with none stored,
        // nothing happens.
        if (pendingClickListener != null) {
            pendingClickListener.download();
        }
    }

    @Override
    protected void handleImmediateDownload() {
        try {
            // Content counts as paid only when it has a cost above zero. Free items, and paid
            // items already bought, go through the mode-0 listener, so the related items are
            // fetched. Any exception is logged and swallowed.
            boolean isPaidContent = content.getCost() != null && content.getCost() > 0;
            if (!isPaidContent || content.getPaid())
                downloadClickListener.requestPermissionThenDownload();
        } catch (Exception e) {
            logger.error("handle Immediately Download Requested ", e);
        }
    }


}
