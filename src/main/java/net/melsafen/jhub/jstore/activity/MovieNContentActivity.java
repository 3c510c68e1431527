/*
 * Runs the detail screen for a movie item. It chooses which buy and download buttons show,
 * displays a compatibility notice, fetches the movie and plays it. bindActionButton picks the buy
 * or the download button from the price, the payment state and an active subscription, and the
 * download button leads through checkAndDownload to startDownload. checkCompatibility may call
 * handleImmediateDownload, which fetches a missing copy of a paid item or refreshes a stale one.
 * playMovie reads a preference to choose the in-app player, an external viewer or a choice dialog.
 */
package net.melsafen.jhub.jstore.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.Toast;

import java.io.File;

import app.log.LoggerFactory;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonContent;
import net.melsafen.jhub.jstore.service.AppService;
import net.melsafen.jhub.service.InventoryLoader;
import net.melsafen.jhub.service.file.FileHelper;
import net.melsafen.jhub.util.ContentImporter;
import net.melsafen.jhub.util.DialogPal;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.util.PrefsHelper;
import net.melsafen.jhub.views.ToastUtils;

public class MovieNContentActivity extends BaseDetailActivity {
	LoggerFactory.TagLogger log = LoggerFactory.getInstance().getLogger(
			"MovieNContentActivity");

	/**
	 * Without an account the download goes on only when isGuestDownloadAllowed() lets it.
	 */
	private void startDownload() {
		if (!isLoggedIn()) {
			if (!isGuestDownloadAllowed())
				return;
		}

		ContentImporter ci = new ContentImporter();
		ci.saveMovie(content);
	}

	/**
	 * Content is looked up by uuid and theme name. A download starts only when the copy is missing
	 * or stale; an up-to-date copy needs nothing.
	 */
	private void checkAndDownload() {
		String from = theme.getThemeName();

		boolean isStale = AppService.getInstance().isContentStale(
				content.getUuid(), from);
		boolean hasContent = AppService.getInstance().hasContent(
				content.getUuid(), from);

		if (!hasContent || isStale) {
			startDownload();
			return;
		}

	}

	private void openMovie(File file) {
		try {
			Intent target = new Intent(Intent.ACTION_VIEW);
			Uri uri = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N
					? FileProvider.getUriForFile(this, getString(R.string.file_provider_authority), file)
					: Uri.fromFile(file);
			target.setDataAndType(uri, "video/*");
			target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivity(target);
		} catch (Exception e) {
			log.error("failed opening intent to view movie", e);
			ToastUtils.makeText(this,
					getString(R.string.error_opening_movie_intent),
					Toast.LENGTH_SHORT).show();
		}
	}

	private void openMovieInPlayer(File file, SonContent media) {
		startActivity(GeneralUtil.createMoviePlayerIntent(this, file.getPath(),
				media.getUuid()));
	}

	/**
	 * The download button shows only when the caller passes View.VISIBLE, the movie supports
	 * streaming and the device runs API 16 or later.
	 */
	private void setDownloadButtonVisible(ContentViews v, int bought) {
		if (bought == View.VISIBLE && this.content.getStreamSupport() != null
				&& this.content.getStreamSupport()
				&& android.os.Build.VERSION.SDK_INT >= 16)
			v.secondButton.setVisibility(View.VISIBLE);
		else
			v.secondButton.setVisibility(View.GONE);
	}

	@Override
	protected void playMovie(SonContent movie, SonContent media) {
		final File file = FileHelper.getTrackVideoFile(movie, media);

		// "0" opens the in-app player, "1" an external viewer, and "2" asks each time (choice 0 is
		// in-app, 1 is external); any other value starts nothing.
		String movie_player_type = PrefsHelper.getStringPref(this,
				"PREFS_MOVIE_PLAYER");

		if (movie_player_type.equals("2")) {
			DialogPal.showPlayerChoice(this,
					new DialogPal.PlayerChoiceListener() {

						@Override
						public void onPlayerChosen(int which) {
							if (1 == which) {
								openMovie(file);
							} else if (0 == which) {
								openMovieInPlayer(file, media);
							}
						}
					});
		} else if (movie_player_type.equals("0")) {
			openMovieInPlayer(file, media);
		} else if (movie_player_type.equals("1")) {
			openMovie(file);
		}
	}

	@Override
	protected void bindCompatibilityNotice(ContentViews v) {
		if (this.content == null)
			return;
		// Level 0 shows a red notice and hides the action button, level 1 shows an orange warning,
		// and level 2 hides the notice; other levels leave the views unchanged.
		switch (this.content.getCompatibilityLevel()) {
		case 0:
			v.noticeText.setText(getString(R.string.notify_incompatible_movie).concat(
					" ").concat(getString(R.string.notify_update_parshub)));
			v.noticeText.setVisibility(View.VISIBLE);
			v.noticeText.setTextColor(Color.WHITE);
			v.noticeText.setBackgroundResource(R.drawable.bg_notify_red);
			v.actionButton.setVisibility(View.GONE);
			break;
		case 1:
			v.noticeText.setText(getString(R.string.notify_probable_incompatible_movie)
					.concat(" ").concat(getString(R.string.notify_update_parshub)));
			v.noticeText.setVisibility(View.VISIBLE);
			v.noticeText.setTextColor(Color.parseColor("#19598f"));
			v.noticeText.setBackgroundResource(R.drawable.bg_notify_orange);
			break;
		case 2:
			v.noticeText.setText("");
			v.noticeText.setVisibility(View.GONE);
			break;
		}
	}

	private View.OnClickListener downloadClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			prepareDownload();
			checkAndDownload();
		}
	};

	private View.OnClickListener buyClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			final Activity activity = MovieNContentActivity.this;
			// With subscriptions enabled and a streamable movie, a subscription is offered first.
			// The dismiss listener opens the subscription payment URI with request code 23, and
			// the cancel listener falls back to a single purchase.
			if (getResources().getBoolean(R.bool.movie_subscribe)
					&& content.getStreamSupport() != null
					&& content.getStreamSupport()) {
				DialogPal.showAsk(activity,
						activity.getString(R.string.special_offer),
						activity.getString(R.string.subscribe_movie),
						activity.getString(R.string.subscribe_me),
						activity.getString(R.string.dont_want), true,
						new DialogInterface.OnDismissListener() {

							@Override
							public void onDismiss(DialogInterface dialog) {
								Uri uri = GeneralUtil
										.buildPaymentUri(
												activity,
												Long.valueOf(activity
														.getResources()
														.getInteger(
																R.integer.movie_subscriber_uuid)),
												JHubApp.me
														.getPackageName(),
												null, null);
								Intent in = new Intent(Intent.ACTION_VIEW, uri);
								startActivityForResult(in, 23);
							}
						},
						new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								startPurchase();
							}
						});

			} else {
				startPurchase();
			}
		}
	};

	@Override
	protected void bindActionButton(ContentViews v) {
		// Visibility is reset first so that buttons from an earlier binding don't stay visible.
		v.actionButton.setVisibility(View.VISIBLE);
		v.scheduleButton.setVisibility(View.GONE);
		v.secondButton.setVisibility(View.GONE);
		v.secondButton.setOnClickListener(downloadClickListener);

		// For a priced, unpaid item, an active subscription on a streamable movie swaps the buy
		// button for download; otherwise buy shows and download stays hidden. Free or paid items
		// get download, still subject to setDownloadButtonVisible.
		if (v.hasCost && !content.getPaid()) {

			if (getResources().getBoolean(R.bool.movie_subscribe)
					&& InventoryLoader
							.isPurchased(getString(R.string.movie_subscriber_sku))
					&& this.content.getStreamSupport() != null
					&& this.content.getStreamSupport()) {

				v.actionButton.setVisibility(View.GONE);
				setDownloadButtonVisible(v, View.VISIBLE);
			} else {
				v.actionButton.setText(getString(R.string.do_buy));
				v.actionButton.setOnClickListener(buyClickListener);

				setDownloadButtonVisible(v, View.GONE);
			}

		} else {
			v.actionButton.setVisibility(View.GONE);
			setDownloadButtonVisible(v, View.VISIBLE);
		}

	}

	@Override
	protected void onDownloadRequested(boolean schedule) {

	}

	@Override
	protected void reloadContent() {
		loadContent();
	}

	@Override
	protected void checkCompatibility() {
		// Level 0 marks the movie as incompatible, so no automatic download is tried.
		switch (this.content.getCompatibilityLevel()) {
		case 0:
			break;
		case 1:
		case 2:
			handleImmediateDownload();
			break;
		}
	}

	@Override
	protected void handleImmediateDownload() {
		boolean downloadRequested = false;
		try {
			boolean paid = content.getCost() != null
					&& content.getCost() > 0L;
			String from = theme.getThemeName();

			boolean hasCnt = AppService.getInstance().hasContent(
					content.getUuid(), from);
			boolean isStale = AppService.getInstance().isContentStale(
					content.getUuid(), from);

			// A missing copy is fetched only for a priced item that has been paid; an existing
			// copy is fetched only when stale. Example: cost 0 with no stored copy gives false, so
			// nothing downloads.
			if (!hasCnt)
				downloadRequested = paid && content.getPaid();
			else
				downloadRequested = isStale;

			if (downloadRequested)
				startDownload();
		} catch (Exception e1) {
			log.error("handle Immediately Download Requested ", e1);
		}
	}
}
