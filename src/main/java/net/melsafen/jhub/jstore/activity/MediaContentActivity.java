/*
 * Shows one store media item and lets the user buy, download, open or preview its tracks. The
 * superclass's contentRequest returns item data, which is parsed into product and bound to the
 * views by bindContent; purchase buttons and the track list follow from it. Tapping a track runs a
 * second request (previewRequest) that writes the preview into a temp file. On success that file
 * is played through a MediaPlayer held in a static field, while a timer pushes the playback
 * percentage into the progress dialog. onRequestStateChanged receives events from both requests
 * and tells them apart by comparing against the two request fields.
 */
package net.melsafen.jhub.jstore.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.melsafen.request.ApiRequest;
import net.melsafen.request.RequestTask;
import net.melsafen.request.ResultStatus;
import app.log.LoggerFactory.TagLogger;
import app.log.LoggerFactory;
import net.melsafen.jhub.R;
import net.melsafen.jhub.json.ParseUtil;
import net.melsafen.jhub.json.SonContent;
import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.jstore.details.ContentDetails;
import net.melsafen.jhub.picture.LazyPicture;
import net.melsafen.jhub.jstore.model.Dwn;
import net.melsafen.jhub.jstore.model.Dwn.DownloadStatus;
import net.melsafen.jhub.jstore.service.ContentRegistry;
import net.melsafen.jhub.jstore.service.DownloadManager;
import net.melsafen.jhub.jstore.service.StoreUrls;
import net.melsafen.jhub.service.FileStorage;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.util.DialogPal;
import net.melsafen.jhub.util.StoreRequest;
import net.melsafen.jhub.views.StoreThumbView;

public class MediaContentActivity extends BaseContentActivity implements MediaPlayer.OnCompletionListener,
	MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {

    /**
     * Static, so it is shared by every instance of this activity; createPlayer assigns it and
     * releasePlayer nulls it, so a second preview overwrites the first.
     */
    static MediaPlayer mediaPlayer;
    /**
     * Ticks once a second while a preview exists; cancelled and nulled in releasePlayer.
     */
    private Timer previewTimer;

    /**
     * Temp file the current preview download writes into; playPreview reads it only after that
     * request reports SUCCESS.
     */
    private File previewFile;
    private ApiRequest previewRequest;
    /**
     * Track whose preview is loading; onPrepared reads its title, so downloadPreview must set it
     * before playback can start.
     */
    private SonContent content;

    private Button downloadButton;
    private ImageButton scheduleButton;
    TagLogger log = LoggerFactory.getInstance().getLogger("MediaContentActivity");

    @Override
    protected void initViews() {
	// Both buttons are looked up before super.initViews() runs, and the schedule button is always
	// hidden on this screen.
	downloadButton = (Button) findViewById(R.id.btnDownload);
	scheduleButton = (ImageButton) findViewById(R.id.btnSchedule);
	scheduleButton.setVisibility(View.GONE);
        super.initViews();
    }

    @Override
    public void onRequestStateChanged(ApiRequest request, ResultStatus result) {
        super.onRequestStateChanged(request, result);
	// Events for any request other than the content request or the current preview download stop
	// here, after the superclass has already seen them.
	if (!request.equals(previewRequest) && !request.equals(contentRequest))
	    return;
	// Only the content request shows the page spinner; the preview already has its own dialog from
	// downloadPreview.
	if (result.equals(ResultStatus.STARTED)) {
	    if (request.equals(contentRequest))
		showProgress(true);
	    return;
	}

	// Progress events drive the preview dialog only; progress of the content request is dropped.
	if (result.equals(ResultStatus.PROGRESS)) {
	    if (request.equals(previewRequest))
		DialogPal.setProgress(result.progress);
	    return;
	}

	if (result.equals(ResultStatus.SUCCESS)) {
	    if (request.equals(contentRequest)) {
		// load content information
		if (request.getResult() == null || request.getResult().length == 0) {
		    showProgress(false);
		    DialogPal.showAlert(MediaContentActivity.this, getString(R.string.error),
			    getString(R.string.invalid_uuid), new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
				    finish();
				}
			    });
		    return;
		}
		// Parsing can yield null, which the UI-thread block below turns into a load error instead
		// of a bind.
		product = ParseUtil.parseToSonContent(request.getResult());

		this.runOnUiThread(new Runnable() {
		    @Override
		    public void run() {
			if (product != null) {
			    // bind data into views
			    bindContent();
			} else {
			    showLoadError();
			    showProgress(false);
			    log.error("failed parsing item data! ");
			}
		    }
		});
		// Runs whether or not parsing worked; the failure branch hides the spinner again, which
		// has no further effect.
		showProgress(false);
	    } else if (request.equals(previewRequest))
		playPreview(previewFile);

	    return;
	}

	if (result.equals(ResultStatus.CANCELLED)) {
	    if (request.equals(previewRequest))
		DialogPal.dismissProgress();
	    return;
	}

	// Content failure shows the load error; preview failure swaps the progress dialog for an
	// alert.
	if (result.equals(ResultStatus.FAILED)) {
	    if (request.equals(contentRequest)) {
		showLoadError();
		showProgress(false);
	    } else if (request.equals(previewRequest)) {
		DialogPal.dismissProgress();
		DialogPal.showAlert(MediaContentActivity.this,
			MediaContentActivity.this.getString(R.string.downloading) + " "
				+ MediaContentActivity.this.getString(R.string.preview_section),
			MediaContentActivity.this.getString(R.string.failed_download));
	    }
	    return;
	}

    }

    @Override
    public void onItemClick(SonItem son) {
        // Opens the tapped related item as a new content screen of the same type, passing its
        // banned flag along.
        startActivity(GeneralUtil.createContentIntent(this, typeSource.getType(), son.getUuid(), null, son.getBanned()));
    }

    @Override
    public void onStateChanged(boolean accepted) {

	startDownload();
    }

    @Override
    public void updateButtons() {
	// An item already in the registry gets a run button instead of a download button.
	if (ContentRegistry.getInstance().contains(uuid, typeSource.getType())) {
	    findViewById(R.id.btnRun).setVisibility(View.VISIBLE);
	    downloadButton.setVisibility(View.GONE);
	} else {
	    findViewById(R.id.btnRun).setVisibility(View.GONE);
	    downloadButton.setVisibility(View.VISIBLE);
	}

	findViewById(R.id.btnRun).setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View view) {
		openStoreItem();
	    }
	});

	// Must run after the visibility choice above, because compatibility level 0 hides the download
	// button again.
	showCompatibility();
    }

    @Override
    public void hideUserDescription() {
	this.runOnUiThread(new Runnable() {
	    @Override
	    public void run() {
		findViewById(R.id.linUserDescription).setVisibility(View.GONE);
	    }
	});
    }

    /**
     * Prepares asynchronously so the UI thread is not blocked; onPrepared starts playback. Any
     * failure while setting the source shows a toast, releases the player and closes the activity.
     */
    private void playPreview(File mfile) {
	createPlayer();

	try {
	    mediaPlayer.setDataSource(mfile.getPath());

	    // Don't forget to call prepare method when initialize
	    // asynchronously.
	    mediaPlayer.prepareAsync();

	    // The timer starts at once, but its task only writes progress while the player reports it
	    // is playing, so ticks during preparation do nothing.
	    previewTimer = new Timer("");
	    previewTimer.schedule(new TimerTask() {
		@Override
		public void run() {
		    runOnUiThread(new Runnable() {
			@Override
			public void run() {
			    if (mediaPlayer != null && mediaPlayer.isPlaying())
				DialogPal.setProgress((mediaPlayer.getCurrentPosition() * 100) / mediaPlayer.getDuration());
			}
		    });
		}
	    }, 0, 1000);

	} catch (Exception e) {
	    log.error("playPreview", e);
	    Toast toast = Toast.makeText(MediaContentActivity.this, MediaContentActivity.this.getString(R.string.failed_preview_download), 1000);
	    toast.show();
	    releasePlayer();
	    MediaContentActivity.this.finish();
	}
    }

    /**
     * Reached from track completion, from cancelling the player dialog and from a failure in
     * playPreview. With no player and no timer it only dismisses the dialog.
     */
    public void releasePlayer() {

	DialogPal.dismissProgress();

	if (mediaPlayer != null) {
	    // Listeners are detached first so no completion or error callback re-enters this method
	    // while the player is torn down.
	    mediaPlayer.setOnBufferingUpdateListener(null);
	    mediaPlayer.setOnErrorListener(null);
	    mediaPlayer.setOnCompletionListener(null);
	}

	// stop() is called only while playing; every player, including one still preparing, is released.
	if (mediaPlayer != null && mediaPlayer.isPlaying())
	    mediaPlayer.stop();
	if (mediaPlayer != null)
	    mediaPlayer.release();

	// Nulled so the timer task and later calls see that no player exists.
	mediaPlayer = null;

	if (previewTimer != null) {
	    previewTimer.cancel();
	    previewTimer = null;
	}
    }

    /**
     * Shows a cancellable dialog, cancels any running task, then starts a new preview request for
     * the given track.
     */
    private void downloadPreview(SonContent track) {

	content = track;

	DialogPal.showProgress(this, getString(R.string.downloading) + " " + getString(R.string.preview_section), getString(R.string.download) + " "
		+ track.getTitle(), true, true, new DialogInterface.OnCancelListener() {
	    @Override
	    public void onCancel(DialogInterface dialog) {
		// Reads requestTask when the user cancels, so it stops whichever task is current then,
		// normally the one started below.
		requestTask.cancel();
	    }

	});

	if (requestTask != null) {
	    requestTask.cancel();
	}

	// The preview comes from the type's download URL with dispatch=preview and the track's uuid.
	previewRequest = new StoreRequest(StoreUrls.getDownloadUrl(typeSource.getType()));
	previewRequest.addParam("dispatch", "preview");
	previewRequest.addParam("uuid", String.valueOf(track.getUuid()));
	previewFile = FileStorage.createTempFile();
	try {
	    // If the temp file cannot be opened, the dialog is replaced by an alert and no request is
	    // started.
	    FileOutputStream fos = new FileOutputStream(previewFile);
	    previewRequest.setOutputStream(fos);
	} catch (FileNotFoundException e) {
	    log.error("downloadPreview", e);
	    DialogPal.dismissProgress();
	    DialogPal.showAlert(MediaContentActivity.this, getString(R.string.downloading) + " " + getString(R.string.preview_section),
		    getString(R.string.failed_download));
	    return;
	}
	requestTask = new RequestTask(previewRequest, this);
	requestTask.start();
    }

    /**
     * A null list hides the whole track section; an empty list leaves it shown with no rows.
     */
    private void showTrackList(List<SonContent> tracks) {
	if (tracks == null) {
	    findViewById(R.id.linTrackList).setVisibility(View.GONE);
	} else {
	    populateTracks(tracks);
	}
    }

    /**
     * Clears earlier rows before inflating one row per track, so rebinding does not duplicate
     * them.
     */
    public void populateTracks(List<SonContent> trackList) {
        LinearLayout parent = (LinearLayout) findViewById(R.id.trackList);
        parent.removeAllViews();
	for (final SonContent st : trackList) {
            View item = getLayoutInflater().inflate(R.layout.row_track_item_scroll, parent, false);
            ((TextView) item.findViewById(R.id.title)).setText(st.getTitle());
            TextView authorView = (TextView) item.findViewById(R.id.author);
	    // A null or blank author hides the author line; the row is otherwise reused as is.
	    if (st.getAuthor() == null || st.getAuthor().trim().length() <= 0)
		authorView.setVisibility(View.GONE);
	    else {
		authorView.setVisibility(View.VISIBLE);
		authorView.setText(st.getAuthor());
	    }
            ((TextView) item.findViewById(R.id.time)).setText(GeneralUtil.formatDuration(st.getDuration().intValue()));
            parent.addView(item);

	    // Each row captures its own final track, so a tap downloads that track's preview.
	    item.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View view) {
		    downloadPreview(st);
		}
	    });
	}
    }

    /**
     * An item is free only when cost and deric are each null or 0; for example cost 0 and deric 5
     * is not free, so canDownload() decides.
     */
    final void startDownload() {
	boolean free = (product.getCost() == null || product.getCost().equals(0L))
		&& (product.getDeric() == null || product.getDeric().equals(0L));

	if (!free && !canDownload())
	    return;

	// The download is queued with QUEUED status through the download manager, then the subclass
	// hook onDownloadQueued reacts.
	Dwn dwn = new Dwn();
	dwn.setTitle(product.getTitle());
	dwn.setType(typeSource.getType());
	dwn.setUuid(product.getUuid());
	dwn.setStatus(DownloadStatus.QUEUED);
	DownloadManager.getInstance().enqueue(this, dwn);
	onDownloadQueued();
    }

    @Override
    public void setContentLayout() {
        setContentView(R.layout.media_content);
    }

    @Override
    public void bindContent() {
	// Without data, every content section and action button is hidden and the outer background
	// made transparent.
	if (product == null) {
	    findViewById(R.id.scroll).setVisibility(View.GONE);
	    if (findViewById(R.id.scroll2) != null) {
		findViewById(R.id.scroll2).setVisibility(View.GONE);
	    }
	    findViewById(R.id.first_section).setVisibility(View.GONE);
	    findViewById(R.id.btnToggleFav).setVisibility(View.GONE);
	    findViewById(R.id.btnSetting).setVisibility(View.GONE);
	    findViewById(R.id.btnPropose).setVisibility(View.GONE);
	    findViewById(R.id.content_bg_out_of_scroller).setBackgroundColor(getResources().getColor(R.color.transparent));
	    return;
	} else {
	    ImageButton imgFav = (ImageButton) findViewById(R.id.btnToggleFav);
	    imgFav.setVisibility(View.VISIBLE);
	    setFavBg(imgFav);
	    findViewById(R.id.btnPropose).setVisibility(View.VISIBLE);
	    ((LinearLayout) findViewById(R.id.content_bg_out_of_scroller)).setBackgroundResource(R.drawable.bg_product_detail_sections);
	}

	details = new ContentDetails(this);
	details.setAuthor(product.getAuthor());
	details.setDescription(product.getDescription());
	details.setDownloads(formatDownloads(product.getDownloads()));
	details.setSells(product.getSells() != null ? product.getSells() : 0);
	details.setPublisher(product.getProducerTitle() + " - " + product.getContentCollectionTitle());
	details.setCatagory(product.getCatagoryName());
	details.setTitle(product.getTitle());
	details.setDate(new Date(product.getPublishDate()));
	details.setRateCounter(product.getRateCount());
	// Deric only counts when there is no cost, e.g. cost 0 and deric 3 gives nonFree false and
	// deric true.
	boolean nonFree = product.getCost() != null && product.getCost() > 0;
	boolean deric = !nonFree && product.getDeric() != null && product.getDeric() > 0;
	String price = GeneralUtil.formatCost(this, product);
	details.setCost(price);
	// Checked in order: cost first, then trial, then deric. Only a fully free item marks
	// downloadPending.
	if (nonFree) {
	    setPurchaseOptions(false, false);
	} else if (product.getTrial() != null && product.getTrial()) {
	    setPurchaseOptions(true, false);
	} else if (deric) {
	    setPurchaseOptions(true, true);
	} else {
	    setPurchaseOptions(false, false);
	    downloadPending = true;
	}
	if (!nonFree) {
	    findViewById(R.id.linear_sellesNumber).setVisibility(View.GONE);
	}
	// An unpaid costed item gets a buy button; an unpaid deric item pays with deric; everything
	// else downloads directly.
	if (nonFree && !product.getPaid()) {
	    downloadButton.setText(getString(R.string.do_buy));
	    downloadButton.setOnClickListener(buyClickListener);
	} else {
	    if (deric && !product.getPaid()) {
		downloadButton.setText(getString(R.string.do_download));
		downloadButton.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View view) {
			payWithDeric(false);
		    }
		});
	    } else {
		downloadButton.setText(getString(R.string.do_download));
		downloadButton.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View view) {
			startDownload();
		    }
		});
	    }
	}
	details.populateToView();

	((RatingBar) findViewById(R.id.rate)).setRating(product.getRate() / 2.0f);

	// The picture from an earlier bind is reused when one exists, and it is loaded before
	// thumbView is looked up again.
	LazyPicture pic = new LazyPicture();
	if (thumbView != null && thumbView.getLazyPicture() != null)
	    pic = thumbView.getLazyPicture();
	pic.load(uuid, typeSource.getType(), product.getVersionCode(), this);

	thumbView = (StoreThumbView) findViewById(R.id.imgThumb);
        thumbView.setImageDrawable(pic);
        thumbView.setOnClickListener(this);

	bindCommonSections();
	hideUserDescription();
	// Related rows and tracks come straight from the parsed product; a null track list hides its
	// section.
	showRelatedRows(product.getRelatedRows());
	showTrackList(product.getTracks());

	findViewById(R.id.scroll).setVisibility(View.VISIBLE);
	if (findViewById(R.id.scroll2) != null) {
	    findViewById(R.id.scroll2).setVisibility(View.VISIBLE);
	}
	findViewById(R.id.first_section).setVisibility(View.VISIBLE);

        ((TextView) findViewById(R.id.textVersion)).setVisibility(View.GONE);
        findViewById(R.id.linUpdateComment).setVisibility(View.GONE);
        findViewById(R.id.linVersionComment).setVisibility(View.GONE);
        findViewById(R.id.linMobilestan).setVisibility(View.GONE);

	if (product.getAds() != null) {
		showAds(product.getAds());
	}

	// Runs last so its compatibility check has the final say over the download button's
	// visibility.
	updateButtons();
    }

    @Override
    public void onCompletion(MediaPlayer player) {
	// Finishing a preview tears down the player, timer and dialog.
	releasePlayer();
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
	// Returning false makes MediaPlayer go on to call onCompletion, which releases the player.
	return false;
    }

    @Override
    public void onPrepared(MediaPlayer player) {
	// The download dialog is replaced by a player dialog whose cancel stops playback; the timer
	// then fills its progress.
	DialogPal.dismissProgress();

	DialogPal.showProgress(MediaContentActivity.this, getString(R.string.player_title) + " " + getString(R.string.preview_section), content.getTitle(),
		true, true, new DialogInterface.OnCancelListener() {
		    @Override
		    public void onCancel(DialogInterface dialog) {
			releasePlayer();
		    }
		});

	// Start playback
	mediaPlayer.start();

    }

    private void showCompatibility() {
	TextView notify = (TextView) findViewById(R.id.textNotifyCompatibility);
	// Level 0 warns and hides download, level 1 only warns, level 2 hides the notice; other values
	// leave the notice unchanged.
	switch (product.getCompatibilityLevel()) {
	    case 0:
		notify.setText(getString(R.string.notify_incompatible_album) + " " + getString(R.string.notify_update_parshub));
		notify.setVisibility(View.VISIBLE);
		notify.setTextColor(Color.WHITE);
		notify.setBackgroundResource(R.drawable.bg_notify_red);
		downloadButton.setVisibility(View.GONE);
		break;
	    case 1:
		notify.setText(getString(R.string.notify_probable_incompatible_album) + " " + getString(R.string.notify_update_parshub));
		notify.setVisibility(View.VISIBLE);
		notify.setTextColor(Color.parseColor("#19598f"));
		notify.setBackgroundResource(R.drawable.bg_notify_orange);
		break;
	    case 2:
		notify.setText("");
		notify.setVisibility(View.GONE);
		break;
	}
    }


    private void createPlayer() {
	// Listeners are set here so completion, preparation and errors all come back to this activity.
	mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
	mediaPlayer.setLooping(false);
	mediaPlayer.setOnCompletionListener(this);
	mediaPlayer.setOnPreparedListener(this);
	mediaPlayer.setOnErrorListener(this);
    }

    final void openStoreItem() {
	// Opens the item with its uuid through the shared intent helper, for an item already in the
	// registry.
	Intent intent = GeneralUtil.createItemIntent(this, 1, uuid);
	startActivity(intent);
    }

}
