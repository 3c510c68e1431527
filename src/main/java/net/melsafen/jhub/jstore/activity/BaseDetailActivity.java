package net.melsafen.jhub.jstore.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.text.Html;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.R;
import net.melsafen.jhub.database.dao.ContentCatalog;
import net.melsafen.jhub.json.SonContent;
import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.json.SonSign;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.jstore.model.Fav;
import net.melsafen.jhub.jstore.service.AppService;
import net.melsafen.jhub.picture.LazyPicture;
import net.melsafen.jhub.service.ApiService;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.ApiResponse;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.util.PermissionUtil;
import net.melsafen.jhub.util.SonSuccessTask;
import net.melsafen.jhub.viewholders.BaseHolder;
import net.melsafen.jhub.viewholders.RowViewFactory;
import net.melsafen.jhub.views.BannerThumbView;
import net.melsafen.jhub.views.LoaderScreenShotThumb;
import net.melsafen.jhub.views.ToastUtils;

/**
 * Base of the detail screens that GeneralUtil.createContentIntent opens, one per content type. It
 * loads the SonContent named by the intent's PARAM_UUID (and PARAM_VERSION_CODE) through ApiService,
 * binds the header into ContentViews, and leaves the buttons and the downloads to the screen of each
 * type through the hooks below. Request codes: 22 purchase, 23 subscription, 24 sign-in (each
 * reloads the content on RESULT_OK), 1246 storage permission.
 */
public abstract class BaseDetailActivity extends BaseFragmentActivity {

	protected SonContent content;
	protected Long contentId;
	protected Long selectedVersionCode;
	protected ThemedActivityHelper theme;
	protected SonSuccessTask<Void, Void, ? extends SonSuccess> loadTask;
	/** A pending re-bind of the buttons, shortly after downloads or installed packages change. */
	protected Timer timer;
	/** The description and the update notes as parsed from their HTML, kept for the same content. */
	protected CharSequence cachedDetail;
	protected CharSequence cachedExtras;
	protected ContentViews contentPanel;

	protected BannerThumbView coverView;
	protected TextView titleView;
	protected AppBarLayout appBar;
	protected View toolbarContainer;
	private View progressView;
	private View retryView;
	private LinearLayout trackList;

	/** Fades the toolbar in as the cover collapses under it. */
	protected AppBarLayout.OnOffsetChangedListener offsetListener = new AppBarLayout.OnOffsetChangedListener() {
		@Override
		public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
			Drawable background = toolbarContainer.getBackground();
			int range = appBarLayout.getTotalScrollRange();
			if (background != null && range > 0)
				background.mutate().setAlpha(Math.min(255, -offset * 255 / range));
		}
	};

	private BroadcastReceiver changeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			scheduleRebind();
		}
	};

	protected View.OnClickListener buyClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			startPurchase();
		}
	};

	/**
	 * The comment and review buttons (as DescriptionHolder's), the producer button and a screenshot
	 * (opens ScreenShotActivity at its index).
	 */
	private View.OnClickListener extrasClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (content == null)
				return;
			if (v.getId() == R.id.btnComment)
				GeneralUtil.openComments(BaseDetailActivity.this, content.getUuid(), content.getTitle(),
						content.getPackageName(), theme.getThemeName(), content.getVersionCode());
			else if (v.getId() == R.id.btnReview)
				GeneralUtil.openReviews(BaseDetailActivity.this, content.getUuid(), content.getTitle(),
						content.getPackageName(), theme.getThemeName(), content.getVersionCode());
			else if (v.getId() == R.id.btnProducer)
				startActivity(GeneralUtil.createProfileIntent(BaseDetailActivity.this, content.getProducer().getId()));
			else {
				Intent intent = new Intent(BaseDetailActivity.this, ScreenShotActivity.class);
				intent.putExtra("PARAM_THEME", theme.getThemeName());
				intent.putExtra("contentType", theme.getThemeName());
				intent.putExtra("uuid", content.getUuid());
				intent.putExtra("version", content.getVersionCode());
				intent.putExtra("index", ((LoaderScreenShotThumb) v).getIndex());
				intent.putExtra("count", content.getScCount());
				startActivity(intent);
			}
		}
	};

	/** The header's views and what the content's cost makes of them. */
	public class ContentViews {
		public TextView subtitleView;
		public TextView noticeText;
		public Button actionButton;
		public ImageButton scheduleButton;
		public Button secondButton;
		/** The content costs something: it is bought, or covered by a subscription. */
		public boolean hasCost;
		/** The content costs nothing, and is taken for free before it downloads. */
		public boolean isFree;

		ContentViews() {
			subtitleView = (TextView) findViewById(R.id.textSubTitle);
			noticeText = (TextView) findViewById(R.id.textNotifyCompatibility);
			actionButton = (Button) findViewById(R.id.btnBuy);
			scheduleButton = (ImageButton) findViewById(R.id.btnSchedule);
			secondButton = (Button) findViewById(R.id.btnRun);
		}

		public void reset() {
			subtitleView.setText("");
			noticeText.setVisibility(View.GONE);
			actionButton.setText("");
			actionButton.setOnClickListener(null);
			scheduleButton.setVisibility(View.GONE);
			secondButton.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		theme = new ThemedActivityHelper(this);
		theme.applyTheme();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.content_detail);
		if (ContentCatalog.isClipType(theme.getThemeName()))
			((ViewStub) findViewById(R.id.videoSurfaceContainer)).inflate();
		initViews();

		contentId = (Long) getIntent().getSerializableExtra("PARAM_UUID");
		selectedVersionCode = (Long) getIntent().getSerializableExtra("PARAM_VERSION_CODE");
		if (loadContentFromIntent())
			onContentReady();
		else
			loadContent();
	}

	protected void initViews() {
		coverView = (BannerThumbView) findViewById(R.id.imgThumb);
		titleView = (TextView) findViewById(R.id.textTitle);
		appBar = (AppBarLayout) findViewById(R.id.appBarLayout);
		toolbarContainer = findViewById(R.id.toolbarContainer);
		progressView = findViewById(R.id.progress);
		retryView = findViewById(R.id.retryStrip);
		trackList = (LinearLayout) findViewById(R.id.linTrackList);
		contentPanel = new ContentViews();

		theme.bindButtons();
		appBar.addOnOffsetChangedListener(offsetListener);
		retryView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadContent();
			}
		});
		findViewById(R.id.btnComment).setOnClickListener(extrasClickListener);
		findViewById(R.id.btnReview).setOnClickListener(extrasClickListener);
		findViewById(R.id.btnProducer).setOnClickListener(extrasClickListener);
		contentPanel.subtitleView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadVersions();
			}
		});
		findViewById(R.id.btnToggleFav).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (content == null)
					return;
				Fav fav = AppService.getInstance().getFav(content.getUuid());
				if (fav != null)
					AppService.getInstance().deleteFav(fav);
				else
					AppService.getInstance().saveFav(new Fav(content.getUuid(), theme.getThemeName()));
				bindFavButton();
			}
		});
		findViewById(R.id.btnPropose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (content == null)
					return;
				Intent intent = new Intent(BaseDetailActivity.this, ShareContentActivity.class);
				intent.putExtra("PARAM_CONTENT", content);
				intent.putExtra("PARAM_CONTENT_TYPE", theme.getThemeName());
				startActivity(intent);
			}
		});
	}

	/**
	 * Reads what the intent holds beside the uuid (the title shows at once); true when that is the
	 * whole content, so nothing is loaded.
	 */
	protected boolean loadContentFromIntent() {
		titleView.setText(getIntent().getStringExtra("PARAM_TITLE"));
		return false;
	}

	protected void loadContent() {
		if (loadTask != null)
			loadTask.cancel(true);
		loadTask = new ContentLoader();
		loadTask.execute();
	}

	/** Called when a purchase, subscription or sign-in comes back done. */
	protected void reloadContent() {
		loadContent();
	}

	private class ContentLoader extends SonSuccessTask<Void, Void, SonContent> {
		private final Long uuid = content != null ? content.getUuid() : contentId;

		@Override
		protected void onPreExecute() {
			showProgress(true);
			retryView.setVisibility(View.GONE);
		}

		@Override
		protected SonContent doInBackground(Void... voids) {
			return ApiService.getInstance().getContentRevision(AccountUtil.getAuthToken(), uuid,
					theme.getThemeName(), selectedVersionCode, null, null);
		}

		@Override
		protected void onSuccess(SonContent result) {
			if (isFinishing())
				return;
			showProgress(false);
			content = result;
			onContentReady();
		}

		@Override
		protected void onFailure(SonContent result) {
			if (isFinishing())
				return;
			showProgress(false);
			GeneralUtil.showRetryStrip(BaseDetailActivity.this, retryView, true, result);
		}

		@Override
		protected void onWarnings(List<String> warnings) {
			for (String warning : warnings)
				ToastUtils.makeText(BaseDetailActivity.this, warning, Toast.LENGTH_LONG).show();
		}
	}

	public void onContentReady() {
		if (cachedDetail == null && content.getDescription() != null)
			cachedDetail = Html.fromHtml(content.getDescription());
		if (cachedExtras == null && content.getUpdateDesc() != null)
			cachedExtras = Html.fromHtml(content.getUpdateDesc());
		((TextView) findViewById(R.id.textDescription)).setText(cachedDetail);
		((TextView) findViewById(R.id.textUpdateDesc)).setText(cachedExtras);

		bindContent();
		ContentViews views = contentPanel;
		views.hasCost = content.getCost() != null && content.getCost() > 0;
		views.isFree = content.getCost() != null && content.getCost() == 0;
		views.subtitleView.setVisibility(View.VISIBLE);
		views.subtitleView.setText(ContentCatalog.isAppType(theme.getThemeName()) ? content.getVersionName()
				: content.getAuthor() != null ? content.getAuthor() : content.getProducerTitle());
		hideSubtitle(views);
		bindButtons();
		bindTracks();
		bindExtras();
		bindFavButton();
		showContent(true);

		// A download asked for by the caller runs once, when the content first comes in.
		if (getIntent().getBooleanExtra("PARAM_DOWNLOAD_IMMEDIATELY", false)) {
			getIntent().removeExtra("PARAM_DOWNLOAD_IMMEDIATELY");
			checkCompatibility();
		}
	}

	/** The cover and the title. */
	protected void bindContent() {
		coverView.setContentType(theme.getThemeName());
		if (content == null) {
			showContent(false);
			coverView.setImageDrawable(null);
			return;
		}
		LazyPicture picture = new LazyPicture();
		picture.startCategoryLoad(content.getUuid(), theme.getThemeName(), content.getVersionCode(), 5);
		coverView.setImageDrawable(picture);
		titleView.setText(content.getTitle());
	}

	private void bindButtons() {
		bindActionButton(contentPanel);
		updateEnabledState(contentPanel);
		bindCompatibilityNotice(contentPanel);
	}

	private void bindFavButton() {
		boolean fav = content != null && AppService.getInstance().getFav(content.getUuid()) != null;
		((ImageButton) findViewById(R.id.btnToggleFav)).setImageResource(
				fav ? android.R.drawable.btn_star_big_on : android.R.drawable.btn_star_big_off);
	}

	/** One re-bind for a burst of changes. */
	private void scheduleRebind() {
		if (timer != null)
			return;
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (timer != null) {
							timer.cancel();
							timer = null;
						}
						if (content != null && !isFinishing())
							bindButtons();
					}
				});
			}
		}, 500);
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerReceiver(changeReceiver, new IntentFilter("net.melsafen.jhub.BROADCAST_DOWNLOAD_CHANGED"),
				JHubApp.me.getReceiverPermission(), null);
		IntentFilter packages = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		packages.addAction(Intent.ACTION_PACKAGE_REMOVED);
		packages.addDataScheme("package");
		registerReceiver(changeReceiver, packages);
		if (content != null)
			bindButtons();
	}

	@Override
	protected void onPause() {
		GeneralUtil.unregisterSafely(this, changeReceiver);
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		super.onPause();
	}

	/**
	 * What the detail answer carries beside the header: the price (not for authors and posts, as in
	 * ItemCardViewHolder), the screenshots, the producer, and rows made by RowViewFactory's holders:
	 * the rating summary and the related items.
	 */
	private void bindExtras() {
		TextView price = (TextView) findViewById(R.id.thumbPrice);
		price.setText(GeneralUtil.formatContentPrice(this, content));
		price.setVisibility(ContentCatalog.isAuthorType(theme.getThemeName()) || ContentCatalog.isPostType(theme.getThemeName())
				? View.GONE : View.VISIBLE);
		LinearLayout gallery = (LinearLayout) findViewById(R.id.ScreenGallery);
		gallery.removeAllViews();
		for (int i = 0; content.getScCount() != null && i < content.getScCount(); i++) {
			LoaderScreenShotThumb screenshot = new LoaderScreenShotThumb(this, null);
			screenshot.setMaxHeight(120);
			screenshot.load(theme.getThemeName(), content.getUuid(), content.getVersionCode(), i, "thumb");
			screenshot.setOnClickListener(extrasClickListener);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(GeneralUtil.dpToPx(90), GeneralUtil.dpToPx(120));
			params.rightMargin = GeneralUtil.dpToPx(4);
			gallery.addView(screenshot, params);
		}
		Button producer = (Button) findViewById(R.id.btnProducer);
		producer.setVisibility(content.getProducer() != null ? View.VISIBLE : View.GONE);
		if (content.getProducer() != null)
			producer.setText(content.getProducer().getTitle());
		LinearLayout rows = (LinearLayout) findViewById(R.id.linDetailRows);
		rows.removeAllViews();
		ApiResponse data = new ApiResponse();
		data.setMessage(theme.getThemeName());
		if (content.getSonReviewSummary() != null)
			addRow(rows, 7, content.getSonReviewSummary(), data);
		if (content.getRelated() != null)
			for (SonItem item : content.getRelated())
				addRow(rows, 333, item, data);
	}

	private void addRow(LinearLayout rows, int type, Object item, ApiResponse data) {
		BaseHolder holder = RowViewFactory.createViewHolder(null, this, rows, type, null);
		RowViewFactory.bindViewHolder(holder, item, data);
		rows.addView(holder.itemView);
	}

	/** One row per track; a tap on a row goes to onContentSelected. */
	private void bindTracks() {
		trackList.removeAllViews();
		if (content.getTracks() == null)
			return;
		for (final SonContent track : content.getTracks()) {
			View row = getLayoutInflater().inflate(R.layout.row_detail_track, trackList, false);
			((TextView) row.findViewById(R.id.player_track_title)).setText(track.getTitle());
			row.setTag(track.getUuid());
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onContentSelected(track);
				}
			});
			trackList.addView(row);
		}
	}

	/** State of a track's row: 0 idle, 1 loading, 2 playing. */
	protected void updateItemState(Long uuid, int state) {
		View row = uuid == null ? null : trackList.findViewWithTag(uuid);
		if (row == null)
			return;
		row.findViewById(R.id.progressBar).setVisibility(state == 1 ? View.VISIBLE : View.GONE);
		ImageView icon = (ImageView) row.findViewById(R.id.track_list_row_play);
		icon.setVisibility(state == 1 ? View.GONE : View.VISIBLE);
		icon.setImageResource(state == 2 ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
	}

	protected void onContentSelected(SonContent track) {
		playMovie(content, track);
	}

	/** Plays a track of the content; the screens whose tracks play override it. */
	protected void playMovie(SonContent content, SonContent track) {
	}

	protected void showProgress(final boolean show) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressView.setVisibility(show ? View.VISIBLE : View.GONE);
			}
		});
	}

	protected void showContent(boolean show) {
		findViewById(R.id.contentPanel).setVisibility(show ? View.VISIBLE : View.GONE);
	}

	protected void resetViews() {
		titleView.setText("");
		coverView.setImageDrawable(null);
		trackList.removeAllViews();
		((TextView) findViewById(R.id.textDescription)).setText("");
		((TextView) findViewById(R.id.textUpdateDesc)).setText("");
	}

	protected boolean isPurchased() {
		return content != null && Boolean.TRUE.equals(content.getPaid());
	}

	protected boolean isFree() {
		return content != null && (content.getCost() == null || content.getCost() == 0);
	}

	protected boolean isLoggedIn() {
		return AccountUtil.getAccount() != null;
	}

	/** Free content downloads without an account; for any other the user is sent to sign in. */
	protected boolean isGuestDownloadAllowed() {
		if (isFree())
			return true;
		startActivityForResult(new Intent(this, SignInUpActivity.class), 24);
		return false;
	}

	/** Asks for the storage permission that a download needs; resumePending runs once it is granted. */
	protected void prepareDownload() {
		if (!PermissionUtil.hasPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			PermissionUtil.requestPermissionWithRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
					getString(R.string.storage_permission), 1246);
	}

	/** The buy page of this content. */
	protected void startPurchase() {
		if (content == null)
			return;
		Uri uri = Uri.parse(getString(R.string.schemeName) + "://menu/buycontent/" + theme.getThemeName() + "/"
				+ content.getUuid());
		startActivityForResult(new Intent(Intent.ACTION_VIEW, uri), 22);
	}

	/**
	 * Takes the content for the signed-in account: the account's standing (its points) goes to
	 * checkGradeThenDownload with the flag, and on to onDownloadRequested.
	 */
	protected void requestDownload(final boolean flag) {
		if (!isLoggedIn()) {
			startActivityForResult(new Intent(this, SignInUpActivity.class), 24);
			return;
		}
		new SonSuccessTask<Void, Void, SonSign>() {
			@Override
			protected void onPreExecute() {
				showProgress(true);
			}

			@Override
			protected SonSign doInBackground(Void... voids) {
				return ApiService.getInstance().getSignInfo(AccountUtil.getAuthToken());
			}

			@Override
			protected void onSuccess(SonSign sign) {
				if (isFinishing())
					return;
				showProgress(false);
				checkGradeThenDownload(sign, flag);
			}

			@Override
			protected void onFailure(SonSign sign) {
				if (isFinishing())
					return;
				showProgress(false);
				ToastUtils.makeText(BaseDetailActivity.this, GeneralUtil.getErrorMessage(BaseDetailActivity.this, sign),
						Toast.LENGTH_SHORT).show();
			}

			@Override
			protected void onWarnings(List<String> warnings) {
			}
		}.execute();
	}

	protected void checkGradeThenDownload(SonSign sign, boolean flag) {
		onDownloadRequested(flag);
	}

	protected void onDownloadQueued() {
		ToastUtils.makeText(this, getString(R.string.download_added_to_q), Toast.LENGTH_SHORT).show();
		bindButtons();
	}

	/** Runs the PARAM_DOWNLOAD_IMMEDIATELY download unless the device can't run the content (level 0). */
	protected void checkCompatibility() {
		switch (content.getCompatibilityLevel()) {
			case 1:
			case 2:
				handleImmediateDownload();
				break;
		}
	}

	/** The header's buttons for the content's state; each type binds its own. */
	protected abstract void bindActionButton(ContentViews views);

	/** After the subtitle line is bound: screens without one hide it here. */
	protected void hideSubtitle(ContentViews views) {
	}

	protected void updateEnabledState(ContentViews views) {
	}

	/** The compatibility notice, hidden unless the screen shows one. */
	protected void bindCompatibilityNotice(ContentViews views) {
		views.noticeText.setVisibility(View.GONE);
	}

	/** The download that requestDownload cleared, with its flag (a schedule, for most screens). */
	protected abstract void onDownloadRequested(boolean flag);

	/** The download that the caller asked for with PARAM_DOWNLOAD_IMMEDIATELY. */
	protected abstract void handleImmediateDownload();

	/** The action that waited for the storage permission. */
	protected void resumePending() {
	}

	/** The version list of an app (a tap on its version line). */
	public void loadVersions() {
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 1246 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			resumePending();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if ((requestCode == 22 || requestCode == 23 || requestCode == 24) && resultCode == RESULT_OK)
			reloadContent();
	}

	@Override
	protected void onDestroy() {
		if (loadTask != null)
			loadTask.cancel(true);
		super.onDestroy();
	}
}
