/*
 * Runs as a dialog-style screen that downloads and plays the preview of one audio track, then
 * closes itself. onCreate reads the track and album id from the intent. startDownload writes the
 * preview into a temp file while a progress dialog shows the download percent. onEvent drives that
 * dialog and, on completion, playPreview prepares a MediaPlayer. onPrepared then swaps in a player
 * dialog whose bar a one-second Timer updates from the playback position. stopPreview tears
 * everything down and finishes the activity; it is reached on completion, on a player error or
 * when that dialog is cancelled.
 */
package net.melsafen.jhub.jstore.activity;


import net.melsafen.jhub.views.ToastUtils;
import android.app.Activity;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Timer;
import java.util.TimerTask;

import app.http.DownloadEvent;
import app.http.DownloadListener;
import app.http.HttpConnection;
import app.http.HttpRequest;
import app.log.LoggerFactory;
import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonContent;
import net.melsafen.jhub.jstore.service.ServerUrls;
import net.melsafen.jhub.service.file.FileHelper;
import app.track.ViewTracker;
import net.melsafen.jhub.util.DialogPal;
public class PreviewAudioTrackActivity extends Activity implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, DownloadListener {

    private HttpRequest previewRequest;
    protected HttpConnection downloader;
    private MediaPlayer player;
    private File previewFile;
    private Timer progressTimer;

    private SonContent track;
    private SonContent content;
    private long albumUuid;

    static LoggerFactory.TagLogger logger = LoggerFactory.getInstance()
            .getLogger("PreviewAudioTrackActivity");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so the dialog style is in place when the
        // window is built.
        setTheme(R.style.jmedia_list_dialog);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_display_activity);

        // Both extras are required: a SonContent under "track" and the album id under "uuid",
        // which is unboxed into a long.
        content = (SonContent) getIntent().getSerializableExtra("track");
        albumUuid = (Long) getIntent().getSerializableExtra("uuid");
        startDownload(content);
        ViewTracker.trackView(this, getClass().getSimpleName());
    }


    /**
     * Stores the track for later dialog titles and shows a cancelable progress dialog whose cancel
     * stops the download and closes the screen. It then cancels any earlier download and starts a
     * GET for the preview into a temp file. If the file cannot be opened, an alert is shown and
     * the screen closes once it is dismissed.
     */
    private void startDownload(SonContent content) {
        track = content;

        DialogPal.showProgress(this, getString(R.string.downloading) + " " + getString(R.string.preview_section),
                getString(R.string.download) + " " + content.getTitle(), true, true,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // download canceled
                        downloader.cancel();
                        finish();
                    }
                });

        if (downloader != null) {
            downloader.cancel();
        }

        previewRequest = new HttpRequest(ServerUrls.musicPreviewUrl(
                albumUuid, content.getUuid()), HttpRequest.HttpMethod.GET);

        previewFile = FileHelper.getTempDirectory();
        try {
            FileOutputStream fos = new FileOutputStream(previewFile);
            previewRequest.setOutputStream(fos);
        } catch (Exception e) {
            logger.error("downloadPreview", e);

            DialogPal.dismissProgress();
            DialogPal.showAlert(this, getString(R.string.downloading)
                    + " " + getString(R.string.preview_section),
                    getString(R.string.failed_download), new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    });
            return;
        }
        downloader = new HttpConnection(previewRequest, this);
        downloader.execute();
    }

    /**
     * The Timer starts at once and fires every 1000 ms on its own thread, so each tick posts to
     * the UI thread before it reads the player. Progress is position over duration as a percent:
     * 15000 ms of a 30000 ms clip gives 50. Ticks before playback starts do nothing because
     * isPlaying is still false.
     */
    private void playPreview(File f) {
        createPlayer();
        try {
            player.setDataSource(f.getPath());
            player.prepareAsync();
            progressTimer = new Timer("");
            progressTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (isFinishing())
                        return;

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (player != null && player.isPlaying())
                                DialogPal.setProgress(
                                        (100 * player.getCurrentPosition())
                                                / player.getDuration());
                        }
                    });
                }
            }, 0, 1000);
        } catch (Exception e) {
            logger.error("playPreview", e);
            ToastUtils.makeText(this, getString(R.string.failed_preview_download),
                    Toast.LENGTH_SHORT).show();
            // A failure here closes the screen through stopPreview after the toast.
            stopPreview();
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
     * Every call ends the activity. It dismisses the dialog, clears the player's listeners before
     * stopping and releasing it, cancels the progress timer and finishes.
     */
    public void stopPreview() {
        DialogPal.dismissProgress();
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
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
        finish();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        stopPreview();
    }

    /**
     * Returning false makes MediaPlayer call onCompletion after an error, which closes the screen.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        DialogPal.dismissProgress();
        DialogPal
                .showProgress(this,
                        getString(R.string.player_title)
                                + " " + getString(R.string.preview_section), track.getTitle(), true, true,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                stopPreview();
                            }
                        });

        player.start();
    }

    @Override
    public void onBackPressed() {
        if (downloader != null) {
            downloader.cancel();
        }
        super.onBackPressed();
    }

    @Override
    public void onEvent(HttpRequest httpTask, DownloadEvent d) {
        if (isFinishing())
            return;

        if (!httpTask.equals(previewRequest))
            return;

        // STARTED needs no handling because the dialog is already showing. CANCELLED is left alone
        // as well, since the cancelling paths in this class also finish the activity.
        if (d.equals(DownloadEvent.STARTED))
            return;

        if (d.equals(DownloadEvent.PROGRESS)) {
            DialogPal.setProgress(httpTask.percent);
        } else if (d.equals(DownloadEvent.COMPLETED)) {
            playPreview(previewFile);
        } else if (d.equals(DownloadEvent.CANCELLED)) {
        } else if (d.equals(DownloadEvent.ERROR)) {

            // The response code is logged, and the alert closes the screen once it is dismissed.
            logger.warn("preview failed with error code: "
                            + httpTask.responseCode);

            DialogPal.dismissProgress();
            DialogPal.showAlert(this, getString(R.string.downloading) + " " + getString(R.string.preview_section),
                    getString(R.string.failed_download), new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    });
        }
    }
}
