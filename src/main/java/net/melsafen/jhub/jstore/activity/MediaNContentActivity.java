package net.melsafen.jhub.jstore.activity;


import net.melsafen.jhub.views.ToastUtils;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;

import net.melsafen.download.DownloadListener;
import net.melsafen.download.DownloadState;
import net.melsafen.download.Downloader;
import net.melsafen.download.HttpTask;
import app.log.LoggerFactory;
import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonContent;
import net.melsafen.jhub.jstore.model.Dwn;
import net.melsafen.jhub.jstore.service.ContentStore;
import net.melsafen.jhub.jstore.service.ContentUrls;
import net.melsafen.jhub.jstore.service.DownloadQueue;
import net.melsafen.jhub.service.TempFiles;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.util.HttpRequest;
/**
 * Album screen that streams a single track's preview into a temp file and then plays it. It also
 * listens for that download's state changes.
 */
public class MediaNContentActivity extends BaseContentActivity implements
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener,
        DownloadListener {

    private HttpTask previewRequest;

    private Downloader previewDownloader;
    private MediaPlayer player;
    private File previewFile;

    private Long currentUuid;

    /**
     * True from the tap until the preview download completes, is canceled or fails. It is false
     * during playback.
     */
    private boolean previewReady;

    LoggerFactory.TagLogger logger = LoggerFactory.getInstance().getLogger("MediaNContentActivity");

    /**
     * Action 0 opens the album, 1 requests a download without buying, 2 queues a download. Other
     * values do nothing.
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

    @Override
    public void onBackPressed() {
        // Back first cancels a loading preview, then stops playback, and leaves the screen only
        // when neither is active.
        if (previewReady) {
            stopPreview();
        } else if (player != null && player.isPlaying()) {
            releasePlayer();
        } else
            super.onBackPressed();
    }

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

    @Override
    protected void bindActionButton(ContentViewHolder viewHolder) {
        viewHolder.actionButton.setVisibility(View.VISIBLE);
        viewHolder.progressView.setVisibility(View.GONE);
        viewHolder.statusView.setVisibility(View.GONE);

        // Checked in order: content already stored always shows the album button, even if it is
        // also buyable.
        if (ContentStore.getInstance().hasContent(content.getUuid(), presenter.getContentType())) {
            viewHolder.actionButton.setText(getString(R.string.do_show_album));
            viewHolder.actionButton.setOnClickListener(albumClickListener);
        } else if (viewHolder.buyable && !content.getPaid()) {
            viewHolder.actionButton.setText(getString(R.string.do_buy));
            viewHolder.actionButton.setOnClickListener(buyClickListener);
        } else if (viewHolder.downloadable && !content.getPaid()) {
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
            // A null or zero cost counts as free.
            boolean cost = (content.getCost() != null && content.getCost() > 0);
            // Queues automatically only when the content is not stored yet and is either free or
            // already paid.
            if (!ContentStore.getInstance().hasContent(content.getUuid(), presenter.getContentType())
                    && (!cost || content.getPaid()))
                queueDownload();
        } catch (Exception e) {
            logger.error("handle Immediately Download Requested ", e);
        }

    }

    @Override
    protected void bindCompatibility(ContentViewHolder viewHolder) {
        // Level 0 also hides the action button. Any level other than 0, 1 or 2 leaves the notice
        // untouched.
        switch (content.getCompatibilityLevel()) {
            case 0:
                viewHolder.notifyText.setText(getString(R.string.notify_incompatible_album) + " "
                        + getString(R.string.notify_update_parshub));
                viewHolder.notifyText.setVisibility(View.VISIBLE);
                viewHolder.notifyText.setTextColor(0xffffffff);
                viewHolder.notifyText.setBackgroundResource(R.drawable.bg_notify_red);
                viewHolder.actionButton.setVisibility(View.GONE);
                break;
            case 1:
                viewHolder.notifyText.setText(getString(R.string.notify_probable_incompatible_album) + " "
                        + getString(R.string.notify_update_parshub));
                viewHolder.notifyText.setVisibility(View.VISIBLE);
                viewHolder.notifyText.setTextColor(0xff19598f);
                viewHolder.notifyText.setBackgroundResource(R.drawable.bg_notify_orange);
                break;
            case 2:
                viewHolder.notifyText.setText("");
                viewHolder.notifyText.setVisibility(View.GONE);
                break;

        }
    }

    @Override
    protected void onDownloadConfirmed(boolean buy) {
        queueDownload();
    }

    private void queueDownload() {
        // Without either permission, nothing is queued and nothing is shown.
        if (canDownload() || hasDownloadAccess()) {
            Dwn d = new Dwn();
            d.setTitle(content.getTitle());
            d.setType(presenter.getContentType());
            d.setUuid(content.getUuid());
            d.setStatus(Dwn.DownloadStatus.QUEUED);
            DownloadQueue.getInstance().enqueue(this, d);
            refreshViews();
        }
    }

    private void openAlbum() {
        startActivity(GeneralUtil.buildContentIntent(this, 1, content.getUuid()));
    }

    @Override
    protected void onPreviewClicked(SonContent track) {

        // Tapping the track whose preview is still downloading cancels the download.
        if (previewReady && track.getUuid().equals(currentUuid)) {
            stopPreview();
        } else {

            // A tap during playback always stops the player. If it was the same track, that tap
            // only stops it; a different track goes on to load its preview.
            if (player != null && player.isPlaying()) {
                releasePlayer();
                if (track.getUuid().equals(currentUuid))
                    return;
            }
            // This must run before currentUuid is reassigned, so that the canceled download's
            // track, not the new one, is reset to state 0.
            stopPreview();
            currentUuid = track.getUuid();

            String uri = ContentUrls
                    .previewUrl(content.getUuid(), currentUuid);

            previewRequest = new HttpRequest(uri, HttpTask.HttpMethod.GET);

            previewFile = TempFiles.createTempFile();
            try {
                FileOutputStream fos = new FileOutputStream(previewFile);
                previewRequest.setOutputStream(fos);
            } catch (Exception e) {
                logger.error("downloadPreview", e);
                ToastUtils.makeText(this,
                        getString(R.string.failed_download) + " " + getString(R.string.preview_section),
                        Toast.LENGTH_SHORT).show();
                previewReady = false;
            }
            previewDownloader = new Downloader(previewRequest, this);
            previewDownloader.start();

            // Set before any download callback arrives, so a second tap on the same track takes
            // the cancel branch above.
            previewReady = true;
        }
    }

    /**
     * Does nothing when no preview download is active.
     */
    private void stopPreview() {
        if (previewDownloader != null) {
            previewDownloader.cancel();
            previewDownloader = null;
            setTrackState(currentUuid, 0);
        }
    }

    @Override
    public void onStateChanged(HttpTask httpTask, DownloadState d) {
        if (isFinishing())
            return;
        // A new request object is made on every preview tap, so callbacks from an earlier,
        // replaced download stop here.
        if (!httpTask.equals(previewRequest))
            return;

        // Track state 1 is set while the preview downloads, 2 once playback starts (onPrepared)
        // and 0 otherwise.
        if (d.equals(DownloadState.STARTED)
                || d.equals(DownloadState.PROGRESS)) {
            previewReady = true;
            setTrackState(currentUuid, 1);
            return;
        }

        // Playback starts only once the whole preview file has been written.
        if (d.equals(DownloadState.COMPLETED)) {
            previewReady = false;
            setTrackState(currentUuid, 0);
            playPreview(previewFile);
        } else if (d.equals(DownloadState.CANCELED)) {
            previewReady = false;
            setTrackState(currentUuid, 0);
        } else if (d.equals(DownloadState.FAILED)) {
            previewReady = false;
            setTrackState(currentUuid, 0);
            ToastUtils.makeText(this,
                            getString(R.string.failed_download) + " " + getString(R.string.preview_section),
                            Toast.LENGTH_SHORT).show();
        }
    }

    private void playPreview(File f) {
        createPlayer();
        try {
            player.setDataSource(f.getPath());
            // Asynchronous. The player is started in onPrepared, not here.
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
     * Clears this activity's listeners so late player callbacks no longer reach it, stops audio if
     * it is playing, drops the reference and resets the track to state 0.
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
        player = null;
        setTrackState(currentUuid, 0);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        releasePlayer();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false makes MediaPlayer call onCompletion after the error, so releasePlayer
        // still runs and the track state is reset.
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        setTrackState(currentUuid, 2);
        player.start();
    }
}
