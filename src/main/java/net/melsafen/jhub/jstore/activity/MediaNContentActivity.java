/*
 * Shows a media album's detail screen and lets the user preview single tracks. bindActionButton
 * picks what the main button does: open the stored album, buy, or queue a download through
 * DownloadScheduleReceiver. Selecting a track in onContentSelected downloads its preview into a
 * temp file with HttpConnection. onEvent follows that download and, once it completes, playPreview
 * hands the file to a MediaPlayer that onPrepared starts. currentUuid, previewRequest,
 * previewDownloader and player are shared by these steps, and updateItemState marks the selected
 * track 0 after a stop or finish, 1 while its preview downloads and 2 once playback starts.
 */
package net.melsafen.jhub.jstore.activity;


import net.melsafen.jhub.views.ToastUtils;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;

import app.http.DownloadEvent;
import app.http.DownloadListener;
import app.http.HttpConnection;
import app.http.HttpRequest;
import app.log.LoggerFactory;
import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonContent;
import net.melsafen.jhub.jstore.model.Dwn;
import net.melsafen.jhub.jstore.service.AppService;
import net.melsafen.jhub.jstore.service.DownloadScheduleReceiver;
import net.melsafen.jhub.jstore.service.ServerUrls;
import net.melsafen.jhub.service.file.FileHelper;
import net.melsafen.jhub.util.GeneralUtil;
public class MediaNContentActivity extends BaseDetailActivity implements
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener,
        DownloadListener {

    private HttpRequest previewRequest;

    private HttpConnection previewDownloader;
    private MediaPlayer player;
    private File previewFile;

    private Long currentUuid;

    /**
     * True from the moment a preview download is started until onEvent sees it complete, be
     * cancelled or fail. The back and pause handlers and track selection read it to know a
     * download is in flight.
     */
    private boolean previewReady;

    LoggerFactory.TagLogger logger = LoggerFactory.getInstance().getLogger("MediaNContentActivity");

    /**
     * Maps a fixed action code to a button behaviour so the three listener fields below can share
     * one class: 0 opens the album, 1 calls requestDownload(false) and 2 queues the download
     * directly. Any other code does nothing.
     */
    private class ActionClickListener implements View.OnClickListener {

        private int action;

        public ActionClickListener(int action) {
            this.action = action;
        }

        @Override
        public void onClick(View v) {
            switch (action) {
                case 0:
                    openAlbum();
                    break;
                case 1:
                    requestDownload(false);
                    break;
                case 2:
                    queueDownload();
                    break;
            }
        }
    }

    private View.OnClickListener albumClickListener = new ActionClickListener(0);

    private View.OnClickListener downloadClickListener = new ActionClickListener(1);

    private View.OnClickListener defaultClickListener = new ActionClickListener(2);

    /**
     * Back first cancels a running preview download, otherwise stops playback, and leaves the
     * screen only when neither is active.
     */
    @Override
    public void onBackPressed() {
        if (previewReady) {
            stopPreview();
        } else if (player != null && player.isPlaying()) {
            releasePlayer();
        } else
            super.onBackPressed();
    }

    /**
     * Stops both the preview download and any playing preview when the screen loses focus, so
     * neither keeps running in the background.
     */
    @Override
    protected void onPause() {
        if (previewReady) {
            stopPreview();
        }
        if (player != null && player.isPlaying()) {
            releasePlayer();
        }
        super.onPause();
    }

    /**
     * The branches are checked in order. Content already stored for this theme opens the album,
     * even if it costs money. When viewHolder.hasCost is set and the content is unpaid, the button
     * offers buying. A free unpaid item goes through requestDownload(false), and anything else,
     * such as a paid purchase, queues the download directly. The schedule and second buttons are
     * always hidden here.
     */
    @Override
    protected void bindActionButton(ContentViews viewHolder) {
        viewHolder.actionButton.setVisibility(View.VISIBLE);
        viewHolder.scheduleButton.setVisibility(View.GONE);
        viewHolder.secondButton.setVisibility(View.GONE);

        if (AppService.getInstance().hasContent(content.getUuid(), theme.getThemeName())) {
            viewHolder.actionButton.setText(getString(R.string.do_show_album));
            viewHolder.actionButton.setOnClickListener(albumClickListener);
        } else if (viewHolder.hasCost && !content.getPaid()) {
            viewHolder.actionButton.setText(getString(R.string.do_buy));
            viewHolder.actionButton.setOnClickListener(buyClickListener);
        } else if (viewHolder.isFree && !content.getPaid()) {
            viewHolder.actionButton.setText(getString(R.string.do_download));
            viewHolder.actionButton.setOnClickListener(downloadClickListener);
        } else {
            viewHolder.actionButton.setText(getString(R.string.do_download));
            viewHolder.actionButton.setOnClickListener(defaultClickListener);
        }
    }

    @Override
    protected void handleImmediateDownload() {
        try {
            boolean cost = (content.getCost() != null && content.getCost() > 0);
            if (!AppService.getInstance().hasContent(content.getUuid(), theme.getThemeName())
                    && (!cost || content.getPaid()))
                queueDownload();
        } catch (Exception e) {
            logger.error("handle Immediately Download Requested ", e);
        }

    }

    @Override
    protected void bindCompatibilityNotice(ContentViews viewHolder) {
        // Level 0 shows a red incompatibility notice and hides the action button, level 1 shows an
        // orange warning but keeps the button, and level 2 hides the notice. Any other level
        // leaves the views as they were.
        switch (content.getCompatibilityLevel()) {
            case 0:
                viewHolder.noticeText.setText(getString(R.string.notify_incompatible_album) + " "
                        + getString(R.string.notify_update_parshub));
                viewHolder.noticeText.setVisibility(View.VISIBLE);
                viewHolder.noticeText.setTextColor(0xffffffff);
                viewHolder.noticeText.setBackgroundResource(R.drawable.bg_notify_red);
                viewHolder.actionButton.setVisibility(View.GONE);
                break;
            case 1:
                viewHolder.noticeText.setText(getString(R.string.notify_probable_incompatible_album) + " "
                        + getString(R.string.notify_update_parshub));
                viewHolder.noticeText.setVisibility(View.VISIBLE);
                viewHolder.noticeText.setTextColor(0xff19598f);
                viewHolder.noticeText.setBackgroundResource(R.drawable.bg_notify_orange);
                break;
            case 2:
                viewHolder.noticeText.setText("");
                viewHolder.noticeText.setVisibility(View.GONE);
                break;

        }
    }

    @Override
    protected void onDownloadRequested(boolean buy) {
        queueDownload();
    }

    /**
     * Does nothing, and shows no message, unless the user is logged in or guest downloads are
     * allowed. Otherwise it builds a QUEUED Dwn entry for this content and theme, hands it to
     * DownloadScheduleReceiver, then calls bindContent so the views are rebound.
     */
    private void queueDownload() {
        if (isLoggedIn() || isGuestDownloadAllowed()) {
            Dwn d = new Dwn();
            d.setTitle(content.getTitle());
            d.setType(theme.getThemeName());
            d.setUuid(content.getUuid());
            d.setStatus(Dwn.DownloadStatus.QUEUED);
            DownloadScheduleReceiver.getInstance().addDownloads(this, d);
            bindContent();
        }
    }

    private void openAlbum() {
        startActivity(GeneralUtil.createMediaTabsIntent(this, 1, content.getUuid()));
    }

    @Override
    protected void onContentSelected(SonContent track) {

        if (previewReady && track.getUuid().equals(currentUuid)) {
            stopPreview();
        } else {

            if (player != null && player.isPlaying()) {
                releasePlayer();
                if (track.getUuid().equals(currentUuid))
                    return;
            }
            // The old download is cancelled and its row reset while currentUuid still names the
            // old track, as releasePlayer above does too. Assigning currentUuid first would reset
            // the wrong row.
            stopPreview();
            currentUuid = track.getUuid();

            String uri = ServerUrls
                    .musicPreviewUrl(content.getUuid(), currentUuid);

            previewRequest = new HttpRequest(uri, HttpRequest.HttpMethod.GET);

            // If opening the output stream fails, the user sees a toast and no download is
            // started.
            previewFile = FileHelper.getTempDirectory();
            try {
                FileOutputStream fos = new FileOutputStream(previewFile);
                previewRequest.setOutputStream(fos);
            } catch (Exception e) {
                logger.error("downloadPreview", e);
                ToastUtils.makeText(this,
                        getString(R.string.failed_download) + " " + getString(R.string.preview_section),
                        Toast.LENGTH_SHORT).show();
                previewReady = false;
                return;
            }
            // The connection reports back through onEvent on this activity, which matches each
            // event against previewRequest.
            previewDownloader = new HttpConnection(previewRequest, this);
            previewDownloader.execute();

            previewReady = true;
        }
    }

    /**
     * Cancels the preview download if one is running and resets the current track's row. With no
     * download it does nothing, and playback is left untouched.
     */
    private void stopPreview() {
        if (previewDownloader != null) {
            previewDownloader.cancel();
            previewDownloader = null;
            updateItemState(currentUuid, 0);
        }
    }

    @Override
    public void onEvent(HttpRequest httpTask, DownloadEvent d) {
        // Events that arrive after the activity starts finishing, or that come from an earlier
        // request a later selection replaced, are dropped so they cannot change the current row or
        // player.
        if (isFinishing())
            return;
        if (!httpTask.equals(previewRequest))
            return;

        if (d.equals(DownloadEvent.STARTED)
                || d.equals(DownloadEvent.PROGRESS)) {
            previewReady = true;
            updateItemState(currentUuid, 1);
            return;
        }

        // On completion the row goes back to 0 until onPrepared sets it to 2, and the downloaded
        // file is handed to the player.
        if (d.equals(DownloadEvent.COMPLETED)) {
            previewReady = false;
            updateItemState(currentUuid, 0);
            playPreview(previewFile);
        } else if (d.equals(DownloadEvent.CANCELLED)) {
            previewReady = false;
            updateItemState(currentUuid, 0);
        } else if (d.equals(DownloadEvent.ERROR)) {
            previewReady = false;
            updateItemState(currentUuid, 0);
            ToastUtils.makeText(this,
                            getString(R.string.failed_download) + " " + getString(R.string.preview_section),
                            Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Preparation runs asynchronously and playback starts in onPrepared. If setting the source or
     * preparing throws, a toast is shown and the new player is released.
     */
    private void playPreview(File f) {
        createPlayer();
        try {
            player.setDataSource(f.getPath());
            player.prepareAsync();
        } catch (Exception e) {
            logger.error("playPreview", e);
            ToastUtils.makeText(this, getString(R.string.failed_preview_download),
                    Toast.LENGTH_SHORT).show();
            releasePlayer();
        }
    }

    private void createPlayer() {
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setLooping(false);
        player.setOnCompletionListener(this);
        player.setOnPreparedListener(this);
        player.setOnErrorListener(this);
    }

    /**
     * Listeners are cleared before stopping and releasing so the player cannot call back into this
     * activity during teardown. With no player it only resets the current row.
     */
    private void releasePlayer() {
        if (player != null) {
            player.setOnBufferingUpdateListener(null);
            player.setOnErrorListener(null);
            player.setOnCompletionListener(null);
        }
        if (player != null && player.isPlaying()) {
            player.stop();
        }
        if (player != null) {
            player.release();
        }
        player = null;
        updateItemState(currentUuid, 0);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        releasePlayer();
    }

    /**
     * Returning false makes MediaPlayer call the completion listener after an error, so
     * onCompletion releases the player.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != player) {
            mp.release();
            return;
        }
        updateItemState(currentUuid, 2);
        player.start();
    }
}
