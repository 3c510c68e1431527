/*
 * Detail screen for a clip that plays its stream inline when the content is free, paid for, or
 * covered by the subscription SKU; otherwise it shows a cover image and a banner that starts a
 * purchase or subscription offer. onContentReady decides whether to run DownloadTask. On success
 * the task stores the download info, builds the content URL from the market id and the ticket, and
 * calls preparePlayer. preparePlayer builds the player once, applies the saved position from
 * AppService and sets the media source. e() and onBackPressed save the position from player.u(),
 * and onActivityResult for request 125 restores it.
 */
package net.melsafen.jhub.jstore.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Toast;

import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;

import java.util.List;

import app.log.LoggerFactory;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonDownload;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.jstore.service.AppService;
import net.melsafen.jhub.jstore.service.ServerUrls;
import net.melsafen.jhub.service.ApiService;
import net.melsafen.jhub.service.JhubApi;
import net.melsafen.jhub.service.InventoryLoader;
import net.melsafen.jhub.picture.LazyPicture;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.DialogPal;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.util.SonSuccessTask;
import net.melsafen.jhub.views.ToastUtils;

public class ClipNContentActivity extends BaseDetailActivity implements b.b.a.a.z, PlayerControlView.e_2 {
	private PlayerView playerView;
	private b.b.a.a.j0 player;
	private b.b.a.a.t0.v mediaSource;
    /**
     * Set on a successful download; e() reads its ticket, so e() depends on an earlier success.
     */
    private SonDownload downloadInfo;
	private LoggerFactory.TagLogger logger = LoggerFactory.getInstance().getLogger("ClipNContentActivity");

    private SonSuccessTask<Void, Void, ? extends SonSuccess> downloadTask;

    private class DownloadTask extends SonSuccessTask<Void, Void, SonDownload> {

        @Override
        protected SonDownload doInBackground(Void... voids) {
            JhubApi api = ApiService.getInstance();

            // Parses contentId as a Long and requests the "movie"/"stream" download info, leaving
            // the remaining arguments null.
            return api.getDownloadInfo(AccountUtil.getAuthToken(), "movie", "stream", Long.valueOf(contentId), null, null, null, null, null, null);
        }

        @Override
        protected void onWarnings(List<String> warnings) {

        }

        @Override
        protected void onFailure(SonDownload sonSuccess) {
            if (isFinishing())
                return;

            // A failure only shows a toast; the player stays unprepared.
            ToastUtils.makeText(ClipNContentActivity.this, GeneralUtil.getErrorMessage(ClipNContentActivity.this, sonSuccess), Toast.LENGTH_SHORT).show();
        }

        @Override
        protected void onSuccess(SonDownload song) {
            if (isFinishing())
                return;

            downloadInfo = song;

            // A failure building the URL or preparing the player is only logged, and the
            // player is not prepared.
            try {

                    String contentUrl = ServerUrls.contentDownloadUrl(getString(R.string.marketId), song.getDownloadTicket());
                    preparePlayer(Uri.parse(contentUrl));

            } catch (Exception e) {
                logger.error("unable to create stream uri", e);
            }
       }
    }
	private void startDownload() {
		// Cancels any earlier request before starting a new one.
		if (downloadTask != null)
			downloadTask.cancel(true);

        downloadTask = new DownloadTask();
        downloadTask.execute();
	}

	private int computeVideoHeight() {
        final float screenWidth = getResources().getDisplayMetrics().widthPixels;
        // Height for a 16:9 frame: a width of 1080 pixels gives 607.5, which rounds to 608.
        return Math.round(screenWidth * 9f / 16f);
	}

	private void pausePlayer() {
		if (player != null) {
			// Does nothing until preparePlayer has created a player, or after it has been
			// released.
			player.a(false);
			int state = player.getPlaybackState();
		}
	}

	private void releasePlayer() {
		if (player != null) {
			// Clearing the reference makes later pause and resume calls do nothing, and a later
			// preparePlayer call would build a new player.
			player.z();
			player = null;
		}
	}

	private void resumePlayer() {
		if (player != null) {
			player.a(true);
			int state = player.getPlaybackState();
		}
	}

	private void preparePlayer(Uri uri) {
		// The player is built only on the first call; later calls reuse it and only apply the
		// position and the media source again.
		if (player == null) {
			// 1. Create a default TrackSelector
			b.b.a.a.w0.p bandwidthMeter = new b.b.a.a.w0.p();
			b.b.a.a.v0.a_2.a_3 videoTrackSelectionFactory =
					new b.b.a.a.v0.a_2.a_3(bandwidthMeter);
			b.b.a.a.v0.c_2 trackSelector =
					new b.b.a.a.v0.c_2(videoTrackSelectionFactory);

			// 2. Create the player
			b.b.a.a.g.a_2 loadControlBuilder = new b.b.a.a.g.a_2();
			loadControlBuilder.a(15000, 50000, 1000, 2000);
			player = b.b.a.a.l.a(this, new b.b.a.a.i(this), trackSelector, loadControlBuilder.a());

			// Produces DataSource instances through which media data is loaded.
			b.b.a.a.w0.r dataSourceFactory = new b.b.a.a.w0.r(this,
					app.media.watch.h0.a(this, getString(R.string.app_name)), bandwidthMeter);

			// Create a media source for the stream uri.
			mediaSource = new b.b.a.a.t0.h0.f.d_2(new b.b.a.a.t0.h0.i.a_2(dataSourceFactory), dataSourceFactory).a(uri);
			b.b.a.a.m0.h.b_2 trackSelectionBuilder = new b.b.a.a.m0.h.b_2();
			trackSelectionBuilder.b(1);
			trackSelectionBuilder.a(3);
			b.b.a.a.m0.h selectionParams = trackSelectionBuilder.a();
			player.a(selectionParams, true);
			player.a(true);
			// The watch logger receives the content id and the same track selector used to build
			// the player.
			player.a(new app.media.watch.WatchDurationLogger(Long.valueOf(contentId), trackSelector));
            playerView.setPlayer(player);

		}
		// The saved position is applied only when it is before duration * 1000; with a duration of
		// 120 the limit is 120000, so 30000 is applied and 120000 is not.
		if (content.getDuration() * 1000 > AppService.getInstance().getPlayerPosition(Long.valueOf(contentId))) {
			long positionMs = AppService.getInstance().getPlayerPosition(Long.valueOf(contentId));
			player.a(positionMs);
		}
        // The media source is set on every call, after the position has been applied.
        player.a(mediaSource, false, false);
	}

	@Override
	protected void bindContent() {

		coverView.setContentType(theme.getThemeName());

		// With no content, the content area is hidden and the cover is cleared.
		if (content == null) {
			showContent(false);

			coverView.setImageDrawable(null);
		} else {

            // Locked when the cost is positive and unpaid and the subscription option is either
            // off or its SKU has not been bought; locked content hides the player and shows the
            // cover and banner instead.
            if (content.getCost() != null && content.getCost() > 0 && !content.getPaid() && (!getResources().getBoolean(R.bool.ugc_subscribe) || !InventoryLoader.isPurchased(getString(R.string.ugc_subscriber_sku)))) {
                playerView.setVisibility(View.GONE);
                if (!isFinishing()) {
                    showContent(true);
                }
                LazyPicture lazy = coverView.getLazyPicture();
                // Reuses the cover's existing picture when there is one.
                if (lazy == null) {
                    lazy = new LazyPicture();
                }
                lazy.startCategoryLoad(content.getUuid(), theme.getThemeName(), content.getVersionCode(), 5);
			coverView.setTrailerEnabled(true);
           		findViewById(R.id.bannerSelector).setOnClickListener(bannerClickListener);
            	coverView.setImageDrawable(lazy);
                // Fills the title only when it is still empty.
                if (content != null && (titleView.getText() == null || titleView.getText().toString().isEmpty()))
                    titleView.setText(content.getTitle());

            } else {
                CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsing);
                AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) collapsingToolbarLayout.getLayoutParams();
                // Zero scroll flags together with removing the offset listener keep the toolbar
                // from collapsing over the player.
                params.setScrollFlags(0);
                collapsingToolbarLayout.setLayoutParams(params);
                appBar.removeOnOffsetChangedListener(offsetListener);
                toolbarContainer.setBackgroundColor(ContextCompat.getColor(this, R.color.transparent));
                findViewById(R.id.bannerSelector).setVisibility(View.GONE);
                playerView.setVisibility(View.VISIBLE);
                // The title is cleared while the player is shown.
                titleView.setText("");
            }
		}
	}

    @Override
    protected void hideSubtitle(ContentViews views) {
        views.subtitleView.setText("");
        views.subtitleView.setVisibility(View.GONE);
    }

    @Override
    protected void bindActionButton(ContentViews views) {
        // INVISIBLE keeps the action button's layout space, while the other two buttons collapse
        // with GONE.
        views.actionButton.setVisibility(View.INVISIBLE);
        views.scheduleButton.setVisibility(View.GONE);
        views.secondButton.setVisibility(View.GONE);
    }

	@Override
	public void d() {
		// Starts a fresh download request, cancelling any pending one.
		startDownload();
	}

	@Override
	protected void onDownloadRequested(boolean enable) {
	}

	@Override
	public void e() {
		// The position is saved before handing the ticket to the stream player, whose result comes
		// back under request 125.
		if (player != null)
			AppService.getInstance().savePlayerMeta(Long.valueOf(contentId), Long.valueOf(player.u()));

		Intent i = GeneralUtil.createStreamPlayerIntent(this, Long.valueOf(contentId), downloadInfo.getDownloadTicket());
		startActivityForResult(i, 125);
	}
	
	@Override
	public void onContentReady() {
		super.onContentReady();
        // Starts the download when the cost is null or zero, when positive and paid, or when the
        // subscription option is on and its SKU has been bought.
        if (content.getCost() == null || (content.getCost() != null && content.getCost() == 0) || (content.getCost() != null && content.getCost() > 0 && content.getPaid()) || (getResources().getBoolean(R.bool.ugc_subscribe) && InventoryLoader.isPurchased(getString(R.string.ugc_subscriber_sku))))
            startDownload();
	}

	@Override
	protected void handleImmediateDownload() {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {

		case 125:
			// RESULT_OK restores the saved position; any other result passes 0L; without a player
			// nothing happens.
			if (resultCode == RESULT_OK && player != null) {
				long positionMs = AppService.getInstance().getPlayerPosition(Long.valueOf(contentId));
				player.a(positionMs);
			} else if (player == null) {
				return;
			} else {
				player.a(0L);
			}
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Saves the position so the next visit can restore it in preparePlayer.
		if (player != null)
			AppService.getInstance().savePlayerMeta(Long.valueOf(contentId), Long.valueOf(player.u()));

		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Releases the player after the base teardown.
		releasePlayer();
	}

	@Override
	protected void onPause() {
        super.onPause();
		// Pausing stops a pending download so that its result is not handled while the screen is
		// in the background.
		if (downloadTask != null)
			downloadTask.cancel(true);
		
		// Pairs with onResume, so playback resumes on every return, with or without a stop.
		pausePlayer();
	}

	@Override
	protected void onResume() {
		super.onResume();

		resumePlayer();
	}

    /**
     * With the subscription option on, dismissing the offer dialog opens the payment URI under
     * request 23, and cancelling it falls back to startPurchase. With the option off,
     * startPurchase runs directly.
     */
    private View.OnClickListener bannerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(getResources().getBoolean(R.bool.ugc_subscribe)) {
                DialogPal.showAsk(ClipNContentActivity.this, getString(R.string.special_offer), getString(R.string.subscribe_ugc), getString(R.string.subscribe_me), getString(R.string.dont_want_clip), Boolean.valueOf(true), new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // The payment URI is built from the subscriber uuid integer and the app's
                        // package name; its result arrives under request 23.
                        Uri paymentURI = GeneralUtil.buildPaymentUri(ClipNContentActivity.this, Long.valueOf(getResources().getInteger(R.integer.ugc_subscriber_uuid)), JHubApp.me.getPackageName(), (String) null, (Integer) null);
                        Intent intent = new Intent("android.intent.action.VIEW", paymentURI);
                        ClipNContentActivity.this.startActivityForResult(intent, 23);
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        startPurchase();
                    }
                });
            }else{
                startPurchase();
            }

        }
    };
	@Override
	protected void initViews() {
		playerView = (PlayerView) findViewById(R.id.player_view);
		// The player's height is set from computeVideoHeight before the base initViews runs.
		playerView.setLayoutParams(
				new CollapsingToolbarLayout.LayoutParams(
						CollapsingToolbarLayout.LayoutParams.MATCH_PARENT,
						computeVideoHeight()));
		super.initViews();
		// Logs the screen size in dp.
		int height = playerView.getResources().getConfiguration().screenHeightDp;
		int width = playerView.getResources().getConfiguration().screenWidthDp;
		logger.debug("height : "+height+" width: "+width);
		playerView.setUseController(true);
		playerView.requestFocus();
		playerView.setErrorMessageProvider(new com.google.android.exoplayer2.ui.c_2());
		// Registers this activity with the view both as the playback preparer and as the
		// controller listener.
		playerView.setPlaybackPreparer(this);
		playerView.setControllerPlayerListener(this);
	}


}
