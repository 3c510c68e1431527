/*
 * Shows a music album's detail screen: it sets the action button from install, cost and
 * subscription state, and streams a per-track preview. Selecting a track downloads its preview
 * into a temporary file through an HttpConnection. Download progress arrives in onEvent, and
 * COMPLETED hands the file to playPreview. The player then goes through async prepare, onPrepared
 * and onCompletion, which calls stopPlayback. The shared fields previewActive, previewConnection,
 * player and currentUuid record which single track is downloading or playing, and updateItemState
 * reports it as 1 while downloading, 2 while playing and 0 otherwise.
 */
package net.melsafen.jhub.jstore.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;

import app.http.DownloadEvent;
import app.http.DownloadListener;
import app.http.HttpConnection;
import app.http.HttpRequest;
import app.log.LoggerFactory;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonContent;
import net.melsafen.jhub.jstore.service.AppService;
import net.melsafen.jhub.jstore.service.ServerUrls;
import net.melsafen.jhub.service.InventoryLoader;
import net.melsafen.jhub.service.file.FileHelper;
import net.melsafen.jhub.util.BroadcastHandler;
import net.melsafen.jhub.util.ContentImporter;
import net.melsafen.jhub.util.DialogPal;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.util.NamedCallback;
import net.melsafen.jhub.views.ToastUtils;

public class MusicNContentActivity extends BaseDetailActivity implements DownloadListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {

	/**
	 * True from the moment a preview download is started until onEvent sees it complete, cancel or
	 * fail; back and pause use it to decide whether there is a download to abort.
	 */
	private boolean previewActive;
	private HttpConnection previewConnection;

	LoggerFactory.TagLogger logger = LoggerFactory.getInstance().getLogger("MusicNContentActivity");

	private MediaPlayer player;

	private File previewFile;
	private HttpRequest previewRequest;

	/**
	 * Uuid of the track whose preview is downloading or playing; the album itself is the inherited
	 * content field.
	 */
	private Long currentUuid;

	/**
	 * The three listeners differ only in their mode number; modes 0 and 2 run the same
	 * refresh-and-open path, and mode 1 only asks for a download.
	 */
	private ModeClickListener showAlbumListener = new ModeClickListener(0);
	private ModeClickListener downloadListener = new ModeClickListener(1);
	private ModeClickListener openAlbumListener = new ModeClickListener(2);

	/**
	 * Queues a download when the album is missing or stale, then opens the album screen in either
	 * case, so the user never waits on the button for the import.
	 */
	private void refreshAlbumState() {
		boolean stale = AppService.getInstance().isContentStale(content.getUuid(), theme.getThemeName());
		if (!AppService.getInstance().hasContent(content.getUuid(), theme.getThemeName()) || stale) {
			requestDownload();
		}
		openAlbumActivity();
	}

	protected class ModeClickListener implements View.OnClickListener {

		private int mode;

		ModeClickListener(int mode) {
			this.mode = mode;
		}

		private void runAction() {
			switch (mode) {
			case 0:
				refreshAlbumState();
				break;
			case 1:
				MusicNContentActivity.this.requestDownload(false);
				break;
			case 2:
				refreshAlbumState();
				break;
			}
		}

		@Override
		public void onClick(View view) {
			runAction();
		}

	}

	/**
	 * A fresh player is built for every preview, and this activity is registered for all three
	 * callbacks so that onPrepared and onCompletion drive playback.
	 */
	private void initPlayer() {
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setLooping(false);
		player.setOnCompletionListener(this);
		player.setOnPreparedListener(this);
		player.setOnErrorListener(this);
	}

	/**
	 * Does nothing when no download is running; otherwise it cancels the download, resets the
	 * track's row and clears partial files.
	 */
	private void stopPreviewDownload() {
		if (previewConnection != null) {
			previewConnection.cancel();
			previewConnection = null;
			updateItemState(currentUuid, 0);
			FileHelper.cleanStaleDownloads();
		}
	}

	/**
	 * Listeners are removed before stop and release so that a released player cannot call back
	 * into this activity. The row reset and broadcast run even when player is already null, so
	 * repeated calls are harmless for the UI.
	 */
	private void stopPlayback() {
		if (player != null) {
			player.setOnBufferingUpdateListener(null);
			player.setOnErrorListener(null);
			player.setOnCompletionListener(null);
		}
		if (player != null && player.isPlaying())
			player.stop();
		if (player != null)
			player.release();
		player = null;
		updateItemState(currentUuid, 0);
		FileHelper.cleanStaleDownloads();
		BroadcastHandler.getInstance().stopPlayback();
	}

	/**
	 * The playback-start broadcast goes out before preparing. On a failed setDataSource,
	 * stopPlayback sends the matching stop broadcast, which keeps the two paired.
	 */
	private void playPreview(File file) {
		BroadcastHandler.getInstance().startPlayback();
		initPlayer();
		try {
			player.setDataSource(file.getPath());
			player.prepareAsync();
		} catch (Exception e) {
			logger.error("playPreview", e);
			ToastUtils.makeText(this, getString(R.string.failed_preview_download), Toast.LENGTH_SHORT).show();
			stopPlayback();
		}
	}

	/**
	 * Imports the whole album only for a logged-in user or when guest downloads are allowed;
	 * otherwise the call is silently ignored.
	 */
	protected void requestDownload() {
		if (isLoggedIn() || isGuestDownloadAllowed()) {
			ContentImporter importer = new ContentImporter();
			importer.saveMusic(content);
		}
	}

	protected void openAlbumActivity() {
		startActivity(GeneralUtil.createMediaTabsIntent(this, 1, content.getUuid()));
	}

	/**
	 * Events for any request other than the current previewRequest are ignored. This covers a
	 * download that was replaced by a newer track selection.
	 */
	@Override
	public void onEvent(HttpRequest request, DownloadEvent status) {

		// Once the activity is finishing, no row updates, toasts or playback are started.
		if (isFinishing())
			return;

		if (request.equals(previewRequest)) {
			if (status.equals(DownloadEvent.STARTED) || status.equals(DownloadEvent.PROGRESS)) {
				previewActive = true;
				updateItemState(currentUuid, 1);
			} else if (status.equals(DownloadEvent.COMPLETED)) {
				previewActive = false;
				updateItemState(currentUuid, 0);
				playPreview(previewFile);
			} else if (status.equals(DownloadEvent.CANCELLED)) {
				previewActive = false;
				updateItemState(currentUuid, 0);
			} else if (status.equals(DownloadEvent.ERROR)) {
				previewActive = false;
				updateItemState(currentUuid, 0);
				ToastUtils.makeText(this, getString(R.string.failed_download) + " " + getString(R.string.preview_section), Toast.LENGTH_SHORT).show();
			}
		}

	}

	/**
	 * Tapping works as a toggle. Tapping the downloading track cancels it, and tapping the playing
	 * track stops it. Tapping another track stops what is playing and starts that track's
	 * download.
	 */
	@Override
	protected void onContentSelected(SonContent content) {
		if (previewActive && content.getUuid().equals(currentUuid)) {
			stopPreviewDownload();
			return;
		}

		if (player != null && player.isPlaying()) {
			stopPlayback();
			// check if this file is previous playing file
			if (content.getUuid().equals(currentUuid))
				return;
		}

		stopPreviewDownload();

		currentUuid = content.getUuid();

		// build preview download request
		String url = ServerUrls.musicPreviewUrl(this.content.getUuid(), currentUuid);

		// define target file
		previewRequest = new NamedCallback(url, HttpRequest.HttpMethod.GET);
		previewFile = FileHelper.getTempDirectory();
		try {
			// If the target file cannot be opened, the method returns before any connection
			// exists, leaving previewConnection null.
			FileOutputStream fileOut = new FileOutputStream(previewFile);
			previewRequest.setOutputStream(fileOut);
		} catch (Exception e) {
			logger.error("downloadPreview", e);
			ToastUtils.makeText(this, getString(R.string.failed_download) + " " + getString(R.string.preview_section), Toast.LENGTH_SHORT).show();
			previewActive = false;
			return;
		}

		// start download
		previewConnection = new HttpConnection(previewRequest, this);
		previewConnection.execute();
		// Set right after execute so that back and pause can abort the download even before the
		// first STARTED event arrives.
		previewActive = true;

	}

	/**
	 * Level 0 shows a red notice and hides the action button, level 1 shows an orange warning but
	 * keeps the button, and level 2 hides the notice. Any other level leaves the views as they
	 * were.
	 */
	@Override
	protected void bindCompatibilityNotice(ContentViews views) {
		if (content == null)
			return;
		switch (content.getCompatibilityLevel()) {
		case 0:
			views.noticeText.setText(getString(R.string.notify_incompatible_album) + " " + getString(R.string.notify_update_parshub));
			views.noticeText.setVisibility(View.VISIBLE);
			views.noticeText.setTextColor(Color.WHITE);
			views.noticeText.setBackgroundResource(R.drawable.bg_notify_red);
			views.actionButton.setVisibility(View.GONE);
			break;
		case 1:
			views.noticeText.setText(getString(R.string.notify_probable_incompatible_album) + " " + getString(R.string.notify_update_parshub));
			views.noticeText.setVisibility(View.VISIBLE);
			views.noticeText.setTextColor(Color.parseColor("#19598f"));
			views.noticeText.setBackgroundResource(R.drawable.bg_notify_orange);
			break;
		case 2:
			views.noticeText.setText("");
			views.noticeText.setVisibility(View.GONE);
			break;
		}
	}

	/**
	 * Returning false makes MediaPlayer call onCompletion after an error, so a failed preview
	 * still ends in stopPlayback.
	 */
	@Override
	public boolean onError(MediaPlayer arg0, int arg1, int arg2) {
		return false;
	}

	/**
	 * Subscribed means the music_subscribe flag is on and the subscriber SKU is purchased. For
	 * example, an installed album with a cost, no subscription and getPaid false shows Buy; if any
	 * one of those differs, it shows the album.
	 */
	@Override
	protected void bindActionButton(ContentViews views) {
		views.actionButton.setVisibility(View.VISIBLE);
		views.scheduleButton.setVisibility(View.GONE);
		views.secondButton.setVisibility(View.GONE);

		// ALBUM IS INSTALLED
		if (AppService.getInstance().hasContent(content.getUuid(), theme.getThemeName())) {
			if (views.hasCost && !(getResources().getBoolean(R.bool.music_subscribe) && InventoryLoader.isPurchased(getString(R.string.music_subscriber_sku))) && !content.getPaid()) {
				views.actionButton.setText(getString(R.string.do_buy));
				views.actionButton.setOnClickListener(buyListener);
			} else {
				views.actionButton.setText(getString(R.string.do_show_album));
				views.actionButton.setOnClickListener(showAlbumListener);
			}
		} else {
			// ALBUM IS NOT INSTALLED
			if (views.hasCost) {
				// SUBSCRIBED
				if ((getResources().getBoolean(R.bool.music_subscribe) && InventoryLoader.isPurchased(getString(R.string.music_subscriber_sku))) || content.getPaid()) {
					views.actionButton.setText(getString(R.string.do_show_album));
					views.actionButton.setOnClickListener(openAlbumListener);
				} else {
					// NOT SUBSCRIBED
					views.actionButton.setText(getString(R.string.do_buy));
					views.actionButton.setOnClickListener(buyListener);
				}
			} else {
				// A free, unpaid album gets the download-only listener (mode 1). Every other case
				// here opens the album, which also triggers the download through
				// refreshAlbumState.
				if (views.isFree && !content.getPaid()) {
					views.actionButton.setText(getString(R.string.do_show_album));
					views.actionButton.setOnClickListener(downloadListener);
				} else {
					views.actionButton.setText(getString(R.string.do_show_album));
					views.actionButton.setOnClickListener(openAlbumListener);
				}
			}
		}
	}

	@Override
	protected void onDownloadRequested(boolean completed) {
		refreshAlbumState();
	}

	/**
	 * Level 0 (incompatible) never downloads; levels 1 and 2 go on to handleImmediateDownload.
	 */
	@Override
	protected void checkCompatibility() {
		int compatibilityLevel = content.getCompatibilityLevel();
		if (compatibilityLevel != 0) {
			switch (compatibilityLevel) {
			case 1:
			case 2:
				handleImmediateDownload();
				break;
			}
		}
	}

	/**
	 * A missing album is fetched only when it has a positive cost and is already paid; for
	 * example, a null or zero cost returns at once. An installed album is fetched again only when
	 * stale.
	 */
	@Override
	protected void handleImmediateDownload() {
		boolean haveCost = content.getCost() != null && content.getCost() > 0;
		boolean contentExists = AppService.getInstance().hasContent(content.getUuid(), theme.getThemeName());
		boolean contentStale = AppService.getInstance().isContentStale(content.getUuid(), theme.getThemeName());
		try {
			if (!contentExists) {
				if (!haveCost || !content.getPaid())
					return;
			} else if (!contentStale) {
				return;
			}

			requestDownload();
		} catch (Exception e) {
			logger.error("handle Immediately Download Requested ", e);
		}
	}

	/**
	 * Each back press undoes one thing: first it cancels a preview download, then it stops
	 * playback, and only then does it leave the screen.
	 */
	@Override
	public void onBackPressed() {
		if (previewActive) {
			stopPreviewDownload();
			return;
		}

		if (player != null && player.isPlaying()) {
			stopPlayback();
			return;
		}

		super.onBackPressed();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		stopPlayback();
	}

	/**
	 * Both the download and playback are stopped so that neither continues once the screen is no
	 * longer in the foreground.
	 */
	@Override
	protected void onPause() {
		if (previewActive) {
			stopPreviewDownload();
		}
		if (player != null && player.isPlaying()) {
			stopPlayback();
		}
		super.onPause();
	}

	/**
	 * A player that finishes preparing after it was replaced or cleared is released instead of
	 * started.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		if (mp != player) {
			mp.release();
			return;
		}
		updateItemState(currentUuid, 2);
		player.start();
	}

	/**
	 * When music is sold by subscription, a dialog is shown first. Dismissing it opens the payment
	 * view for the subscriber uuid with request code 23, and cancelling it falls back to buying
	 * this album alone.
	 */
	private View.OnClickListener buyListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// if music needs subscription, offer the subscription first
			if (getResources().getBoolean(R.bool.music_subscribe)) {
				DialogPal.showAsk(MusicNContentActivity.this, getString(R.string.special_offer), getString(R.string.subscribe_music), getString(R.string.subscribe_me),
						getString(R.string.dont_want_music), true, new DialogInterface.OnDismissListener() {

							@Override
							public void onDismiss(DialogInterface arg0) {
								Uri packUri = GeneralUtil.buildPaymentUri(MusicNContentActivity.this, Long.valueOf(getResources().getInteger(R.integer.music_subscriber_uuid)),
										JHubApp.me.getPackageName(), null, null);
								Intent intent = new Intent(Intent.ACTION_VIEW, packUri);
								startActivityForResult(intent, 23);
							}
						}, new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface arg0) {
								startPurchase();
							}

						});
			} else {
				startPurchase();
			}
		}
	};

}
