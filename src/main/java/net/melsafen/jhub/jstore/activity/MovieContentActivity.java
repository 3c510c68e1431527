/*
 * Shows a movie product's detail screen. showContent fills a ContentDetail from the product's
 * tracks, picks price badges and the download button's action, loads the thumbnail, and adds paid
 * tracks as clickable rows once the window has been laid out. Tracks are split by getPaid: unpaid
 * ones feed the size, duration and quality summaries, and paid ones become rows. The button fields
 * are assigned only in showContent's non-null branch, so updateButtons and
 * updateCompatibilityNotice need showContent to have run with a product first.
 */
package net.melsafen.jhub.jstore.activity;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.List;

import app.log.LoggerFactory.TagLogger;
import app.log.LoggerFactory;
import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonContent;
import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.jstore.detail.ContentDetail;
import net.melsafen.jhub.jstore.image.LazyPictureDrawable;
import net.melsafen.jhub.jstore.model.Dwn;
import net.melsafen.jhub.jstore.model.Dwn.DownloadStatus;
import net.melsafen.jhub.jstore.service.DownloadManager;
import net.melsafen.jhub.jstore.service.DownloadedContents;
import net.melsafen.jhub.jstore.service.StoreUrls;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.views.MovieCoverImageView;
import net.melsafen.jhub.views.StoreThumbView;
import net.melsafen.text.TextUtil;

public class MovieContentActivity extends BaseContentActivity {

	LinearLayout trackList;
	private Button runButton;
	private Button downloadButton;
	private ImageButton scheduleButton;
	private Button rentButton;

	TagLogger log = LoggerFactory.getInstance().getLogger("MovieContentActivity");

	/**
	 * Gives "-" for a null list or one with no unpaid tracks, else the formatted size of the
	 * smallest and largest unpaid tracks. Sizes 300 and 700 give "300 - 700" in formatted form,
	 * and a single track gives one value.
	 */
	private String getSizeText(List<SonContent> trackList) {
		if (trackList == null)
			return "-";
		SonContent min = null;
		SonContent max = null;
		for (SonContent track : trackList) {
			if (track.getPaid())
				continue;
			// The first unpaid track seeds both min and max, so the comparisons below never see a
			// null.
			if (min == null) {
				min = track;
				max = track;
			}
			if (track.getSize() < min.getSize()) {
				min = track;
			}
			if (track.getSize() > max.getSize()) {
				max = track;
			}
		}
		if (min == null)
			return "-";

		// The comparisons are strict, so when every unpaid track has the same size both ends stay
		// on the first track and the uuids match, giving one value instead of a range.
		if (min.getUuid().equals(max.getUuid())) {
			return GeneralUtil.formatSizeEnglish(min.getSize(), true);
		}

		return GeneralUtil.formatSizeEnglish(min.getSize(), true) + " - " + GeneralUtil.formatSizeEnglish(max.getSize(), true);
	}

	private void startDownload(boolean downloadPending) {
		// A null or zero cost or deric counts as free. Content with either one set is queued only
		// if hasAccess() is true.
		boolean hasNoCost = product.getCost() == null || product.getCost().equals(0l);
		boolean hasNoDeric = product.getDeric() == null || product.getDeric().equals(0l);

		// only free content or content the user already has access to is queued
		if (!(hasNoCost && hasNoDeric) && !hasAccess())
			return;

		// The queued Dwn carries the product title, content type code and uuid, and
		// onDownloadQueued runs after the download manager has it.
		Dwn dwn = new Dwn();
		dwn.setTitle(product.getTitle());
		dwn.setType(contentType.getCode());
		dwn.setUuid(product.getUuid());
		dwn.setStatus(DownloadStatus.QUEUED);
		DownloadManager.getInstance().enqueue(this, dwn);
		onDownloadQueued();

	}

	/**
	 * Only the first unpaid track in list order supplies the duration. Its duration is cut to an
	 * int before formatting.
	 */
	private String getDurationText(List<SonContent> trackList) {
		if (trackList == null)
			return "-";
		SonContent first = null;
		for (SonContent track : trackList) {
			if (track.getPaid())
				continue;
			first = track;
			break;
		}
		if (first == null)
			return "-";

		return TextUtil.format(GeneralUtil.formatDuration(first.getDuration().intValue()));
	}

	/**
	 * Joins the version names of unpaid tracks, each without its first two characters, with ", "
	 * between them. Names of five and six characters contribute their last three and four. A name
	 * shorter than two characters makes substring throw.
	 */
	private String getQualityText(List<SonContent> trackList) {
		if (trackList == null)
			return "-";
		String text = "";
		for (SonContent track : trackList) {
			if (track.getPaid())
				continue;
			text += track.getVersionName().substring(2);
			text += ", ";
		}
		// Each name is followed by ", ", so the last one is trimmed off. An empty result falls
		// through to "-".
		if (text.endsWith(", ")) {
			text = text.substring(0, text.length() - 2);
		}

		if (text.length() == 0)
			return "-";

		return text;
	}

	/**
	 * Level 0 shows a red notice and hides the download button, level 1 shows an orange warning,
	 * and level 2 hides the notice. Any other value leaves the notice as it was.
	 */
	private void updateCompatibilityNotice() {
		TextView notifyBox = (TextView) findViewById(R.id.textNotifyCompatibility);
		switch (product.getCompatibilityLevel()) {
		case 0:
			notifyBox.setText(getString(R.string.notify_incompatible_movie) + " " + getString(R.string.notify_update_parshub));
			notifyBox.setVisibility(View.VISIBLE);
			notifyBox.setTextColor(Color.WHITE);
			notifyBox.setBackgroundResource(R.drawable.bg_notify_red);

			downloadButton.setVisibility(View.GONE);
			break;
		case 1:
			notifyBox.setText(getString(R.string.notify_probable_incompatible_movie) + " "
					+ getString(R.string.notify_update_parshub));
			notifyBox.setVisibility(View.VISIBLE);
			notifyBox.setTextColor(Color.parseColor("#19598f"));
			notifyBox.setBackgroundResource(R.drawable.bg_notify_orange);
			break;
		case 2:
			notifyBox.setText("");
			notifyBox.setVisibility(View.GONE);
			break;
		}
	}

	final void openContentInfo() {
		startActivity(GeneralUtil.createRunIntent(this, 1, storeId));
	}

	/**
	 * A null track list hides the whole track section. Otherwise the rows are built later, after
	 * layout.
	 */
	private void updateTrackList(List<SonContent> trackList) {

		if (trackList == null) {
			findViewById(R.id.linTrackList).setVisibility(View.GONE);
		} else {
			populateTrackList(trackList);
		}

	}

	@Override
	protected void initialize() {
		super.initialize();
	}

	/**
	 * Opens a related item with this screen's content type, passing its uuid and banned flag.
	 */
	@Override
	public void openItem(SonItem openContent) {
		startActivity(GeneralUtil.createContentIntent(this, contentType.getCode(), openContent.getUuid(),
				null, openContent.getBanned()));
	}

	@Override
	public void onDownloadAllowed(boolean downloadPending) {
		startDownload(false);
	}

	@Override
	public void updateButtons() {
		// The run button shows once the content is among the downloaded contents, and the download
		// button shows otherwise.
		if (DownloadedContents.getInstance().contains(storeId, contentType.getCode())) {

			runButton.setVisibility(View.VISIBLE);
			downloadButton.setVisibility(View.GONE);

		} else {
			runButton.setVisibility(View.GONE);
			downloadButton.setVisibility(View.VISIBLE);

		}

		// Runs after the visibility switch so that level 0 can hide the download button this
		// method just made visible.
		updateCompatibilityNotice();
	}

	@Override
	public void hideUserDescription() {
		// Posted to the UI thread so that callers on other threads can hide the view.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				findViewById(R.id.linUserDescription).setVisibility(View.GONE);
			}
		});
	}

	public void populateTrackList(final List<SonContent> trackList) {
		// the list width is only known after layout, so rows are added once it has happened
		getWindow().getDecorView().getViewTreeObserver()
				.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// Removed on the first pass so the rows are built once and not on every
						// later layout.
						getWindow().getDecorView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
						MovieContentActivity.this.trackList = (LinearLayout) findViewById(R.id.trackList);

						// Clearing first keeps repeated calls from stacking duplicate rows.
						MovieContentActivity.this.trackList.removeAllViews();
						for (final SonContent track : trackList) {
							// Only paid tracks get rows, which is the opposite of the size,
							// duration and quality summaries.
							if (!track.getPaid())
								continue;

							View row = getLayoutInflater().inflate(R.layout.row_movie_trailer,
									MovieContentActivity.this.trackList, false);

							((TextView) row.findViewById(R.id.textTitle)).setText(track.getTitle());
							((TextView) row.findViewById(R.id.textTime))
									.setText(TextUtil.format(GeneralUtil.formatDuration(track.getDuration().intValue())));

							MovieCoverImageView imageView = (MovieCoverImageView) row.findViewById(R.id.movieCoverImageView);
							// The list's measured width is only valid after layout, which is why
							// this runs inside the listener.
							imageView.setMaxWidth(MovieContentActivity.this.trackList.getMeasuredWidth());
							imageView.loadCover(track.getUuid(), contentType.getCode(), "full");
							imageView.setLayoutParams(new LinearLayout.LayoutParams(
									android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
									android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
							MovieContentActivity.this.trackList.addView(row);
							row.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View view) {
									// Tapping a row opens a URL built from the content type's base
									// URL with the videofile dispatch and the track uuid.
									String url = StoreUrls.getBaseUrl(contentType.getCode()) + "?dispatch=videofile&uuid="
											+ track.getUuid();
									Intent intent = GeneralUtil.createUrlIntent(MovieContentActivity.this, url);
									startActivity(intent);
								}

							});

						}
					}
				});

	}

	@Override
	public void initViews() {

		setContentView(R.layout.movie_content);
		// The version and update comment sections are hidden for movies.
		findViewById(R.id.linVersionComment).setVisibility(View.GONE);
		findViewById(R.id.linUpdateComment).setVisibility(View.GONE);

	}

	@Override
	public void showContent() {

		// With no product, the content sections and header buttons are hidden and the outer
		// background is made transparent.
		if (product == null) {
			findViewById(R.id.scroll).setVisibility(View.GONE);
			if (findViewById(R.id.scroll2) != null) {
				findViewById(R.id.scroll2).setVisibility(View.GONE);
			}
			findViewById(R.id.first_section).setVisibility(View.GONE);
			findViewById(R.id.btnToggleFav).setVisibility(View.GONE);
			findViewById(R.id.btnSetting).setVisibility(View.GONE);
			findViewById(R.id.btnPropose).setVisibility(View.GONE);

			final int nv = getResources().getColor(R.color.transparent);
			final LinearLayout l = (LinearLayout) findViewById(R.id.content_bg_out_of_scroller);
			l.setBackgroundColor(nv);
		} else {
			ImageButton btnToggleFav = (ImageButton) findViewById(R.id.btnToggleFav);
			btnToggleFav.setVisibility(View.VISIBLE);
			setFavBg(btnToggleFav);
			findViewById(R.id.btnPropose).setVisibility(View.VISIBLE);

			final LinearLayout l = (LinearLayout) findViewById(R.id.content_bg_out_of_scroller);
			l.setBackgroundResource(R.drawable.bg_product_detail_sections);

			final ContentDetail detail = new ContentDetail(this);
			detail.setAuthor(product.getAuthor());
			detail.setDescription(product.getDescription());
			detail.setPublisher(product.getProducerTitle() + " - " + product.getContentCollectionTitle());
			detail.setCatagory(product.getCatagoryName());
			detail.setTitle(product.getTitle());
			detail.setRateCounter(product.getRateCount());
			detail.setDescription(product.getDescription());
			detail.setDurationString(getDurationText(product.getTracks()));
			detail.setQuality(getQualityText(product.getTracks()));
			detail.setSize(getSizeText(product.getTracks()));
			// Deric is considered only when there is no cost, so cost wins when both are set.
			boolean hasCost = (product.getCost() != null && product.getCost() > 0);
			boolean hasDeric = (!hasCost) && (product.getDeric() != null && product.getDeric() > 0);
			detail.setCost(GeneralUtil.formatCost(this, product));
			// Badges are chosen in order: cost, then trial, then deric. Content with none of these
			// also sets pending.
			if (hasCost) {
				showPriceBadges(false, false);
			} else if (product.getTrial() != null && product.getTrial()) {
				showPriceBadges(true, false);
			} else if (hasDeric) {
				showPriceBadges(true, true);
			} else {
				showPriceBadges(false, false);
				pending = true;
			}
			if (!hasCost)
				findViewById(R.id.linear_sellesNumber).setVisibility(View.GONE);

			runButton = (Button) findViewById(R.id.btnRun);
			downloadButton = (Button) findViewById(R.id.btnDownload);
			scheduleButton = (ImageButton) findViewById(R.id.btnSchedule);
			scheduleButton.setVisibility(View.GONE);
			rentButton = (Button) findViewById(R.id.btnRent);
			rentButton.setOnClickListener(rentListener);

			runButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openContentInfo();
				}
			});

			// The download button buys when there is an unpaid cost, spends deric when there is an
			// unpaid deric, and otherwise downloads directly. Paid content falls into the last
			// case, and the rent button stays visible only in the buy case.
			if (hasCost && !product.getPaid()) {
				downloadButton.setText(getString(R.string.do_buy));
				downloadButton.setOnClickListener(buyListener);
			} else if (hasDeric && !product.getPaid()) {
				downloadButton.setText(getString(R.string.do_download));
				downloadButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						downloadWithDeric(false);
					}
				});
				rentButton.setVisibility(View.GONE);
			} else {
				downloadButton.setText(getString(R.string.do_download));
				downloadButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						startDownload(false);
					}
				});
				rentButton.setVisibility(View.GONE);
			}
			detail.populateToView();
			((RatingBar) findViewById(R.id.rate)).setRating(product.getRate().longValue() / 2.0F);

			// A drawable from an earlier thumbView is reused and loaded again with the product's
			// version code, rather than replaced.
			LazyPictureDrawable thumbDrawable = new LazyPictureDrawable();
			if (thumbView != null && thumbView.getLazyPicture() != null) {
				thumbDrawable = thumbView.getLazyPicture();
			}
			thumbDrawable.load(storeId, contentType.getCode(), product.getVersionCode(), this);
			thumbView = (StoreThumbView) findViewById(R.id.imgThumb);
			thumbView.setImageDrawable(thumbDrawable);
			thumbView.setOnClickListener(this);
			refreshHeader();

			hideUserDescription();

			showRelatedRows(product.getRelatedRows());

			updateTrackList(product.getTracks());

			findViewById(R.id.scroll).setVisibility(View.VISIBLE);
			if (findViewById(R.id.scroll2) != null) {
				findViewById(R.id.scroll2).setVisibility(View.VISIBLE);
			}
			findViewById(R.id.first_section).setVisibility(View.VISIBLE);
			findViewById(R.id.linMobilestan).setVisibility(View.GONE);

			if (product.getAds() != null) {
				showAds(product.getAds());
			}
			// Called last because it needs the buttons assigned above.
			updateButtons();
		}
	}

}
