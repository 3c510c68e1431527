/*
 * Shows one app's store page and decides what each action button offers. The page covers
 * screenshots, previews, details, a version list and the action buttons themselves. showContent
 * fills the page from the loaded content and ends with updateButtons. That method rebuilds the
 * overflow menu and picks each button's label, style and ContentActionListener from the price, the
 * installed package and version, and which apk, demo and obb files already exist. Download
 * requests end in startDownload, which checks price, signature and scheduling before queueing a
 * Dwn with DownloadManager. The version list is requested through versionListener and kept in
 * versions; picking an entry sets selectedVersionCode, clears content and reloads. Text views that
 * need a finished layout are retried from a background thread until one exists.
 */
package net.melsafen.jhub.jstore.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.melsafen.http.ApiRequest;
import net.melsafen.http.HttpMethod;
import net.melsafen.http.RequestListener;
import net.melsafen.http.RequestTask;
import net.melsafen.http.ResultStatus;
import net.melsafen.jhub.CommonParams;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.R;
import net.melsafen.jhub.json.ParseUtil;
import net.melsafen.jhub.json.SonContent;
import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.json.SonVersion;
import net.melsafen.jhub.jstore.details.ContentDetails;
import net.melsafen.jhub.picture.LazyPicture;
import net.melsafen.jhub.jstore.model.Dwn;
import net.melsafen.jhub.jstore.model.Dwn.DownloadStatus;
import net.melsafen.jhub.jstore.service.DownloadManager;
import net.melsafen.jhub.jstore.service.ServiceUrls;
import net.melsafen.jhub.jstore.service.TimeUtil;
import net.melsafen.jhub.service.FileStore;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.util.DialogPal;
import net.melsafen.jhub.util.PrefsUtil;
import net.melsafen.jhub.util.DialogPal.ScheduleListener;
import net.melsafen.jhub.util.ServiceRequest;
import net.melsafen.jhub.views.ContentMenu;
import net.melsafen.jhub.views.ItemSelectListener;
import net.melsafen.jhub.views.ListDialog;
import net.melsafen.jhub.views.LoaderPreviewImageView;
import net.melsafen.jhub.views.LoaderScreenImageView;
import net.melsafen.jhub.views.MenuItem;
import net.melsafen.jhub.views.MenuListener;
import net.melsafen.jhub.views.StoreThumbView;
import app.log.LoggerFactory.TagLogger;
import app.log.LoggerFactory;
import net.melsafen.text.BidiUtil;
import net.melsafen.text.TextFormatter;

public class AppContentActivity extends BaseContentActivity implements MenuListener {
	/**
	 * Logger whose tag names this screen; used for file-size, signature, menu and dialog failures.
	 */
	TagLogger logger = LoggerFactory.getInstance().getLogger("AppContentActivity");
	/**
	 * Overflow menu created in showContent, so it is null until content first shows; code
	 * reachable earlier checks for null before using it.
	 */
	ContentMenu menu;

	/**
	 * Version-list request in flight, if any; it is cancelled before a new one starts and when the
	 * user presses back.
	 */
	private RequestTask versionRequest;
	/**
	 * Last parsed version list; when it holds entries showVersions reuses it instead of asking the
	 * server again, while null or empty triggers a new request.
	 */
	List<SonVersion> versions;

	@Override
	protected void initViews() {
		// The six action buttons are bound here before the base class's view setup runs.
		downloadButton = (Button) findViewById(R.id.btnDownload);
		scheduleButton = (ImageButton) findViewById(R.id.btnSchedule);
		scheduleDemoButton = (ImageButton) findViewById(R.id.btnScheduleDemo);
		scheduleObbButton = (ImageButton) findViewById(R.id.btnScheduleObb);
		demoButton = (Button) findViewById(R.id.btnDemo);
		obbDataButton = (Button) findViewById(R.id.btnObbData);
		super.initViews();
	}

	/**
	 * count thumbnails are built from the content's uuid and version code, one per screenshot
	 * index; null or zero hides the whole screenshot strip instead.
	 */
	public void showScreenshots(Integer count) {
		if (count == null || count == 0) {
			findViewById(R.id.lineScreen).setVisibility(View.GONE);
			return;
		}

		findViewById(R.id.lineScreen).setVisibility(View.VISIBLE);
		LinearLayout layout = (LinearLayout) findViewById(R.id.ScreenGallery);
		// Clearing first keeps a second call, such as after switching version, from stacking new
		// thumbnails onto old ones; this also drops any previews added earlier.
		layout.removeAllViews();

		for (int index = 0; index < count; index++) {
			LoaderScreenImageView screenImage;
			View item = getLayoutInflater().inflate(
					R.layout.row_screen_item_hscroll, layout, false);

			// Without a uuid the row is still added, but it gets no image and no click handler.
			if (content.getUuid() != null) {
				screenImage = (LoaderScreenImageView) item
						.findViewById(R.id.loaderImageView);
				screenImage.setMaxHeight(200);
				screenImage.load(content.getUuid(), content
						.getVersionCode(), index, this.contentType.getValue(), "thumb");
				screenImage.setLayoutParams(new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));

				screenImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						LoaderScreenImageView img = (LoaderScreenImageView) view;

						// The viewer opens only once the thumbnail has finished loading; it
						// receives the tapped index and the total screenshot count so it can page
						// between them.
						if (img.isLoaded()) {
							Intent i = new Intent(AppContentActivity.this,
									ScreenShotActivity.class);
							i.putExtra("PARAM_THEME", contentType.getValue());
							i.putExtra("uuid", content.getUuid());
							i.putExtra("version", content.getVersionCode());
							i.putExtra("index", img.getIndex());
							i.putExtra("count", content.getScCount());
							i.putExtra("type", contentType.getValue());
							startActivity(i);
						}
					}
				});
			}
			layout.addView(item);
		}
	}

	@Override
	public void onRelatedItemClick(SonItem item) {
		// Opens the related item's own page with the same content type as this one, passing its
		// banned flag along.
		Intent intent = GeneralUtil.getContentIntent(this, this.contentType.getValue(),
				item.getUuid(), null, item.getBanned());

		startActivity(intent);
	}

	/**
	 * Action buttons bound in initViews; updateButtons changes their visibility, text, style and
	 * listeners every time it runs.
	 */
	private Button downloadButton;
	private ImageButton scheduleButton;
	private Button demoButton, obbDataButton;
	private ImageButton scheduleObbButton;
	private ImageButton scheduleDemoButton;

	@Override
	public void onMenuItemClick(MenuItem item) {
		Intent intent;

		switch (item.getId()) {
		case R.drawable.ic_menu_uninstall_app:
			askUninstall();
			break;
		case R.drawable.ic_menu_other_vertion:
			showVersions();
			break;
		case R.drawable.ic_menu_technical_details:

			intent = new Intent(AppContentActivity.this,
					AppFeaturesActivity.class);
			intent.putExtra("PARAM_SON_CONTENT", content);
			intent.putExtra("PARAM_THEME", this.contentType.getValue());
			startActivity(intent);
			break;
		case R.drawable.title_ic_delete:
			// After the yes/no prompt, the listener runs deleteFiles on the apk and demo files of
			// the shown version in app storage.
			DialogPal.showAsk(AppContentActivity.this, getString(R.string.menuRemoveAppCacheItem), getString(R.string.ask_delete_all_apks),
					getString(R.string.yes), getString(R.string.no),
					new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialogInterface) {
							deleteFiles(content, true);
						}

					}, null);
		default:
			break;
		}
	}

	/**
	 * Finds the apk and demo files matching this uuid, version name, version code and package,
	 * then counts only the deletes that succeed. The buttons and a toast are refreshed only when
	 * the count is above zero. Example: apk deleted but demo delete fails gives count 1, so the
	 * toast shows a localized 1 and the install button falls back to a download label.
	 */
	private void deleteFiles(SonContent sonContent, boolean inAppStorage) {
		if (sonContent == null)
			return;
		int count = 0;
		for (File f : GeneralUtil.findFiles(sonContent.getUuid(),
				sonContent.getVersionName(), sonContent.getVersionCode(), sonContent
						.getPackageName(), inAppStorage, new String[] {
						"apkfile", "demofile" })) {
			if (f.delete())
				count++;
		}

		if (count > 0) {
			updateButtons();
			Toast.makeText(
					this,
					TextFormatter.localize(String.valueOf(count)) + " "
							+ getString(R.string.deleted_files), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void download(boolean schedule) {
		startDownload("apkfile", schedule);
	}

	/**
	 * All these share the ContentActionListener type and differ only by an integer code and an
	 * optional true flag. Codes 3, 4, 6 and 5 each come as a plain and a flagged pair, backing the
	 * main and schedule button pairs that updateButtons wires up.
	 */
	View.OnClickListener launchClickListener = new ContentActionListener(this, 0);
	View.OnClickListener installClickListener = new ContentActionListener(this, 1);
	View.OnClickListener installDemoClickListener = new ContentActionListener(this, 2);
	View.OnClickListener updateClickListener = new ContentActionListener(this, 3);
	View.OnClickListener scheduleClickListener = new ContentActionListener(this, 3, true);
	View.OnClickListener demoDownloadClickListener = new ContentActionListener(this, 4);
	View.OnClickListener demoScheduleClickListener = new ContentActionListener(this, 4, true);
	View.OnClickListener obbClickListener = new ContentActionListener(this, 6);
	View.OnClickListener obbScheduleClickListener = new ContentActionListener(this, 6, true);
	View.OnClickListener updateScheduleClickListener = new ContentActionListener(this, 5);
	View.OnClickListener updateAltScheduleClickListener = new ContentActionListener(this, 5, true);

	/**
	 * Obb data and demo files are always free. Any other file is free only when both cost and
	 * deric are null or equal to 0L. Example: cost 0 with deric 5 is not free, so startDownload
	 * first asks canDownload.
	 */
	public boolean isFreeDownload(String fileType) {
		return (fileType.equals("obbfile")
				|| fileType.equals("demofile") || ((content
				.getCost() == null || content.getCost().equals(0L)) && (content
				.getDeric() == null || content.getDeric().equals(0L))));
	}

	/**
	 * Steps run in order: price gate, update hint, signature gate, then build the Dwn and either
	 * queue it now or after the user picks a time window.
	 */
	private void startDownload(final String dispatch, boolean schedule) {
		if (!isFreeDownload(dispatch)) {
			// For non-free files a false canDownload ends the attempt here with nothing queued.
			if (!canDownload())
				return;
		}

		// Only non-obb, non-scheduled downloads of an installed package, with the
		// incremental-update preference set to "0", can show the hint. The hint is informational
		// and does not stop the download.
		if (!dispatch.equals("obbfile")) {
			if (GeneralUtil.isPackageInstalled(content
					.getPackageName()) && !schedule) {
				if (PrefsUtil.getString(this, "PREFS_INCREMENTAL_UPDATE").equals(
						"0")) {
					boolean showDYK;
					// The hint shows when its preference is missing or holds "false"; the dialog
					// is given that preference key together with the don't-ask-again label.
					if (PrefsUtil.getString(this, "PREFS_HINT_UPDATE_DYK") == null)
						showDYK = true;
					else
						showDYK = PrefsUtil.getString(this, "PREFS_HINT_UPDATE_DYK")
								.equals("false");
					if (showDYK) {
						DialogPal.showHint(
								this,
								getString(R.string.do_you_know),
								new String[] {
										getString(R.string.update_des_1),
										getString(R.string.update_des_2),
										getString(R.string.update_des_3),
										getString(R.string.update_des_4) },
								"PREFS_HINT_UPDATE_DYK",
								getString(R.string.dont_ask_again), null);
					}
				}
			}
		}

		// Checked before anything is queued, so a package signed differently from the store's copy
		// never gets a Dwn.
		if (!isSignatureMatching()) {
			DialogPal
					.showAlert(
							this,
							getString(R.string.update),
							new String[] {
									getString(R.string.error_mismatching_signatures),
									getString(R.string.error_mismatching_signatures2),
									getString(R.string.error_mismatching_signatures3) });
			return;
		}

		// The Dwn carries everything DownloadManager needs to identify the file: dispatch kind,
		// package, uuid, version code and name, type and title. It starts in QUEUED.
		final Dwn dwn = new Dwn();
		dwn.setDispatch(dispatch);
		dwn.setPackageName(content.getPackageName());
		dwn.setTitle(content.getTitle());
		dwn.setType(this.contentType.getValue());
		dwn.setUuid(content.getUuid());
		dwn.setVersionCode(content.getVersionCode());
		dwn.setVersionName(content.getVersionName());
		dwn.setStatus(DownloadStatus.QUEUED);

		// Obb downloads also carry the obb name, and their title gets the data label in front so
		// they can be told apart from the apk in download lists.
		if (content.getDataObb() != null
				&& dispatch.equals("obbfile")) {
			dwn.setObbName(content.getDataObb());
			dwn.setTitle(getString(R.string.data) + " " + content.getTitle());
		}

		// Immediate downloads are handed to scheduleAlarm at once; scheduled ones wait for the
		// dialog, which sets a start and end time window in minutes first.
		if (!schedule) {
			DownloadManager.getInstance().scheduleAlarm(this, dwn);
			refreshDownloadState();
			showGameObbHint(dispatch);
		} else {
			DialogPal.showScheduleDownload(this, null, true, new ScheduleListener() {
				@Override
				public void onScheduled(long fromTime, long toTime, boolean deleteFlag) {

					// The chosen times go through TimeUtil.toMinutes before being stored as the
					// window bounds.
					dwn.setStartTimeMin(TimeUtil.getInstance().toMinutes(
							Long.valueOf(fromTime)));
					dwn.setEndTimeMin(TimeUtil.getInstance().toMinutes(Long.valueOf(toTime)));
					DownloadManager.getInstance().scheduleAlarm(AppContentActivity.this, dwn);
					refreshDownloadState();

					// The toast and obb hint are posted with runOnUiThread so they work whichever
					// thread delivers the callback.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(AppContentActivity.this, getString(R.string.download_scheduled),
									Toast.LENGTH_SHORT).show();
							showGameObbHint(dispatch);
						}
					});
				}

				@Override
				public void onCancel(boolean deleteFlag) {
				}
			});

		}
	}

	/**
	 * Checks a downloaded file against the size the store reports. Demo files and a missing
	 * content object always pass. For other kinds, a file that exists with a different length is
	 * deleted and false is returned. Example: expected 1048576 bytes, found 524288, so the file is
	 * removed and callers rebuild the buttons. A file that does not exist passes.
	 */
	private boolean checkDownloadedFile(String dispatch) {

		boolean res = true;
		if (!dispatch.equals("demofile")) {
			if (content != null) {
				File file = FileStore.getContentFile(
						content.getPackageName(), content
								.getVersionName(), String
								.valueOf(content
										.getVersionCode()),
						dispatch);

				if (file.exists() && file.length() != content.getSize().longValue()) {
					logger.error("-size mismatch:" + file.length() + "<>"
							+ content.getSize() + " for " + dispatch);
					boolean deleted = file.delete();
					logger.error("downloaded file corrupt, deleting "
							+ file.getName() + "=" + deleted);

					res = false;
				}
			}
		}
		return res;
	}

	private void showGameObbHint(String dispatch) {
		// The obb hint follows only apk downloads of content that also has obb data, and only
		// while its preference equals "false".
		if (content.getDataObb() != null && dispatch.equals("apkfile")
				&& PrefsUtil.getString(this, "PREFS_HINT_GAME_OBB").equals("false")) {
			GeneralUtil.showObbHint(
			(Context) AppContentActivity.this, (View.OnClickListener) null);
		}
	}

	/**
	 * Level 0 shows a red notice and hides the download, schedule, demo and obb buttons. Level 1
	 * shows an orange warning, and level 2 hides the notice. Other values leave the view as it
	 * was. Tapping the notice opens the technical details through onClick.
	 */
	private void showCompatibility() {
		TextView notifyView = (TextView) findViewById(R.id.textNotifyCompatibility);
		notifyView.setOnClickListener(this);
		switch (content.getCompatibilityLevel()) {
		case 0:
			notifyView.setText(R.string.notify_incompatible_app);
			notifyView.setVisibility(View.VISIBLE);
			notifyView.setTextColor(Color.WHITE);
			notifyView.setBackgroundResource(R.drawable.bg_notify_red);
			downloadButton.setVisibility(View.GONE);
			scheduleButton.setVisibility(View.GONE);
			demoButton.setVisibility(View.GONE);
			obbDataButton.setVisibility(View.GONE);
			break;
		case 1:
			notifyView.setText(R.string.notify_probable_incompatible_app);
			notifyView.setVisibility(View.VISIBLE);
			notifyView.setTextColor(getResources().getColor(R.color.title_color));
			notifyView.setBackgroundResource(R.drawable.bg_notify_orange);
			break;
		case 2:
			notifyView.setText("");
			notifyView.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	/**
	 * Returns null when there is no content or the package is not installed; flag 0 asks for no
	 * extra package fields.
	 */
	final PackageInfo getInstalledPackageInfo() {
		PackageInfo info = null;
		if (content != null) {
			try {
				info = getPackageManager().getPackageInfo(content.getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
		return info;
	}

	// compares the MD5 of the installed apk's signatures with the ones the store expects
	private boolean isSignatureMatching() {
		// The check passes without comparing anything when the store gives no signature, the
		// package is not installed, or reading installed signatures throws.
		if (content.getSignature() == null || content.getSignature().length() == 0
				|| !GeneralUtil.isPackageInstalled(content.getPackageName()))
			return true;

		List<String> installedSignatures = new ArrayList<String>();
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(content.getPackageName(),
					PackageManager.GET_SIGNATURES);
			for (int index = 0; index < packageInfo.signatures.length; index++) {
				byte[] signatureBytes = packageInfo.signatures[index].toByteArray();
				MessageDigest digest = MessageDigest.getInstance("MD5");
				digest.update(signatureBytes);
				installedSignatures.add(GeneralUtil.bytesToHex(digest.digest()));
			}
		} catch (Exception e) {
			logger.warn("failed getting signature from installed apk", e);
			return true;
		}
		// Every non-empty entry in the store's ";"-separated list must be among the installed hex
		// digests, while extra installed signatures are ignored. Example: store "aa;bb" with
		// installed [aa] returns false.
		for (String signature : content.getSignature().split(";")) {
			if (signature != null && signature.length() > 0 && !installedSignatures.contains(signature))
				return false;
		}
		return true;
	}

	/**
	 * Shows the menu anchored under the title strip, or closes it if it is already open.
	 */
	final void toggleMenu() {
		if (menu.isShowing())
			menu.dismiss();
		else
			menu.show(findViewById(R.id.titleStrip));
	}

	/**
	 * The icon and title arrays are parallel by index; index 0 is the uninstall item.
	 */
	private void buildMenuItems() {
		ArrayList<MenuItem> items = new ArrayList<MenuItem>();
		int[] icons = { R.drawable.ic_menu_uninstall_app, R.drawable.title_ic_delete,
				R.drawable.ic_menu_other_vertion, R.drawable.ic_menu_technical_details };
		int[] titles = { R.string.menuUninstallApp, R.string.menuRemoveAppCacheItem,
				R.string.other_vertion, R.string.technical_details };

		boolean installed = false;
		if (content != null) {
			PackageInfo info = null;
			try {
				// Installed state is read fresh on each call, so uninstalling or installing
				// elsewhere changes the items the next time buttons refresh.
				info = getPackageManager().getPackageInfo(content.getPackageName(),
						PackageManager.GET_META_DATA);
			} catch (PackageManager.NameNotFoundException e) {
			}
			installed = info != null;
		}

		for (int index = 0; index < titles.length; index++) {
			// the uninstall item is only offered for installed apps
			if (index != 0 || installed) {
				MenuItem item = new MenuItem();
				item.setTitle(getString(titles[index]));
				int icon = icons[index];
				item.setIcon(icon);
				// The icon doubles as the item id, which is what onMenuItemClick switches on.
				item.setId(icon);
				items.add(item);
			}
		}

		// Items are replaced only while the menu exists and is closed; updateButtons dismisses an
		// open menu first so this step is not skipped.
		if (menu != null && !menu.isShowing()) {
			try {
				menu.setItems(items);
			} catch (Exception e) {
				logger.error("can't set menu items");
			}
		}
	}

	/**
	 * The confirmation dialog appears only for an installed package; its listener fires the system
	 * uninstall action with a package: uri.
	 */
	private void askUninstall() {
		if (content == null)
			return;

		PackageInfo packageInfo;
		try {
			packageInfo = getPackageManager().getPackageInfo(content.getPackageName(),
					PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			logger.info("package not install");
			packageInfo = null;
		}
		if (packageInfo != null) {
			DialogPal.showAsk(this, getString(R.string.uninstall),
					getString(R.string.ask_uninstall_app),
					getString(R.string.yes), getString(R.string.no),
					new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialogInterface) {
							Uri uri = Uri.parse("package:" + content.getPackageName());
							Intent intent = new Intent("android.intent.action.DELETE", uri);
							startActivity(intent);
						}
					}, null);
		}
	}

	// returns null when the obb data may be downloaded, otherwise the messages telling why not
	final String[] checkObbDownload() {
		// Checks run in order and the first failure wins: not installed, installed version code
		// different from this version, signature mismatch, then not enough free space.
		PackageManager pm = getPackageManager();
		PackageInfo packageInfo;
		try {
			packageInfo = pm.getPackageInfo(content.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			logger.info("package not install");
			return new String[] { getString(R.string.install_apk_fist) };
		}

		// The installed version must equal this page's version exactly; a newer install also
		// blocks the obb download.
		if (packageInfo.versionCode != content.getVersionCode().longValue()) {
			return new String[] { getString(R.string.version_code_not_equal),
					getString(R.string.please_install_this_version) };
		}
		if (!isSignatureMatching()) {
			return new String[] { getString(R.string.signature_not_equal),
					getString(R.string.please_install_this_version) };
		}

		// A partially downloaded temp obb counts toward the space already used. Example: obb 300
		// MB with 120 MB already in the temp file needs 180 MB, so 150 MB free yields the two-line
		// space message.
		long requiredSpace = content.getDataObbSize();
		if (FileStore.getObbTempFile(content.getPackageName(), content.getDataObb()).exists()) {
			requiredSpace -= FileStore.getObbTempFile(content.getPackageName(), content.getDataObb()).length();
		}
		long freeSpace = JHubApp.me.getFreeSpace();
		if (freeSpace < requiredSpace) {
			return new String[] {
					getString(R.string.current_memory_space) + " "
							+ JHubApp.me.formatSize(Long.valueOf(freeSpace)) + " " + getString(R.string.is),
					getString(R.string.for_downloading_this_title) + " "
							+ JHubApp.me.formatSize(Long.valueOf(requiredSpace)) + " "
							+ getString(R.string.require_space) };
		}
		return null;
	}

	@Override
	public void updateButtons() {
		downloadButton.setVisibility(View.VISIBLE);
		scheduleButton.setVisibility(View.VISIBLE);

		if (content != null) {
			// An open menu is closed so buildMenuItems is allowed to replace its items.
			if (menu != null && menu.isShowing())
				menu.dismiss();
			buildMenuItems();

			// Cost and deric are exclusive: deric counts only when there is no positive cost.
			// Example: cost 0 and deric 3 takes the deric branch below.
			boolean paid = content.getCost() != null && content.getCost() > 0;
			boolean deric = !paid && content.getDeric() != null
					&& content.getDeric() > 0;

			PackageManager pm = getPackageManager();
			PackageInfo packageInfo = null;
			try {
				packageInfo = pm.getPackageInfo(content.getPackageName(),
						PackageManager.GET_META_DATA);
			} catch (PackageManager.NameNotFoundException e) {
			}

			String installedVersionName = null;
			// When the package is absent the code stays 0 and the name null. Every later read of
			// the name is guarded by packageInfo != null.
			Integer installedVersionCode = 0;
			if (packageInfo != null) {
				// A null installed version name becomes "" so the "demo" comparisons below can
				// call equals on it.
				installedVersionName = packageInfo.versionName != null ? packageInfo.versionName
						: "";
				installedVersionCode = packageInfo.versionCode;
			}
			boolean haveDemoApk = FileStore.getContentFile(
					content.getPackageName(), content.getVersionName(),
					String.valueOf(content.getVersionCode()), "demofile")
					.exists();

			// All schedule buttons start hidden; only the branches that offer a fresh download
			// show one again.
			scheduleButton.setVisibility(View.GONE);
			scheduleObbButton.setVisibility(View.GONE);
			scheduleDemoButton.setVisibility(View.GONE);
			// The obb button appears only when the content has obb data and the final obb file is
			// not yet present. It is highlighted and schedulable only when checkObbDownload
			// returns null.
			if (content.getDataObb() != null
					&& !FileStore.getObbFile(
							content.getPackageName(),
							content.getDataObb()).exists()) {

				obbDataButton.setVisibility(View.VISIBLE);
				obbDataButton.setOnClickListener(obbClickListener);
				if (checkObbDownload() == null) {
					scheduleObbButton.setVisibility(View.VISIBLE);
					scheduleObbButton.setOnClickListener(obbScheduleClickListener);

					setButtonStyle(obbDataButton, highlightStyle);
				} else {
					setButtonStyle(obbDataButton, normalStyle);
				}
			} else {
				scheduleObbButton.setVisibility(View.GONE);
				obbDataButton.setVisibility(View.GONE);
			}

			// Records that the demo button is in a download state; only the paid, not-bought
			// branch reads it to reveal the demo schedule button.
			boolean demoButton_isSchedule = false;
			// The demo button is shown again only inside the paid, not-bought branch further down,
			// so the labels set here are visible only there.
			demoButton.setVisibility(View.GONE);
			if (content.getDemo() != null && content.getDemo()) {
				// An installed demo is recognized by its version name being exactly "demo".
				if (packageInfo != null
						&& installedVersionName.equals("demo")) {
					if (installedVersionCode >= content.getVersionCode()) {
						// lunch demo
						demoButton.setText(getString(R.string.lunch_demo));
						demoButton.setOnClickListener(launchClickListener);
						setButtonStyle(demoButton, normalStyle);

					} else if (haveDemoApk) {
						// checkDownloadedFile always returns true for "demofile", so this path
						// goes on to the install label.
						if (!checkDownloadedFile("demofile")) {
							updateButtons();
							return;
						}
						// install demo
						demoButton.setText(getString(R.string.install_demo_apk));
						demoButton.setOnClickListener(installDemoClickListener);
						setButtonStyle(demoButton, normalStyle);
					} else {
						// update demo
						demoButton.setText(getString(R.string.demo_update));
						demoButton.setOnClickListener(demoDownloadClickListener);
						scheduleDemoButton.setOnClickListener(demoScheduleClickListener);
						setButtonStyle(demoButton, highlightStyle);

						demoButton_isSchedule = true;
					}
				} else {
					if (haveDemoApk) {
						if (!checkDownloadedFile("demofile")) {
							updateButtons();
							return;
						}
						// install demo
						demoButton.setText(getString(R.string.install_demo_apk));
						demoButton.setOnClickListener(installDemoClickListener);
						setButtonStyle(demoButton, normalStyle);
					} else {
						// download demo
						demoButton.setText(getString(R.string.demo_download));
						demoButton.setOnClickListener(demoDownloadClickListener);
						scheduleDemoButton.setOnClickListener(demoScheduleClickListener);
						setButtonStyle(demoButton, highlightStyle);

						demoButton_isSchedule = true;
					}
				}
			}

			boolean haveApk = FileStore.getContentFile(
					content.getPackageName(), content.getVersionName(),
					String.valueOf(content.getVersionCode()), "apkfile")
					.exists();
			// Paid items: an installed full version can launch or install an apk already on disk.
			// Otherwise they are downloadable only when getPaid is true, and the rest go to
			// buyClickListener.
			if (paid) {
				if (packageInfo != null && !installedVersionName.equals("demo")) {
					// Launch is offered when the installed code is at least this version's code.
					// Example: installed 15, page 15 gives launch, installed 14 gives install or
					// update.
					if (installedVersionCode >= content.getVersionCode()) {
						// lunch
						downloadButton.setText(getString(R.string.lunch));
						downloadButton.setOnClickListener(launchClickListener);
						setButtonStyle(downloadButton, normalStyle);
					} else if (haveApk) {
						// A corrupt apk is deleted inside checkDownloadedFile. The recursive call
						// then sees no apk and picks a download label, and the return stops this
						// stale pass from overwriting it.
						if (!checkDownloadedFile("apkfile")) {
							updateButtons();
							return;
						}
						// install apk
						downloadButton.setText(getString(R.string.install_apk));
						downloadButton.setOnClickListener(installClickListener);
						setButtonStyle(downloadButton, normalStyle);

						scheduleButton.setVisibility(View.GONE);
					} else if (content.getPaid() != null && content.getPaid()) {
						scheduleButton.setVisibility(View.VISIBLE);
						scheduleButton.setOnClickListener(scheduleClickListener);

						// update
						downloadButton.setText(getString(R.string.do_update));
						downloadButton.setOnClickListener(updateClickListener);
						setButtonStyle(downloadButton, highlightStyle);
					} else {
						downloadButton.setText(getString(R.string.do_buy_new_version));
						downloadButton.setOnClickListener(buyClickListener);
						setButtonStyle(downloadButton, normalStyle);
					}
				} else {
					// Covers nothing installed or only the demo installed; the full app is handled
					// as not yet present.
					if (haveApk) {
						if (!checkDownloadedFile("apkfile")) {
							updateButtons();
							return;
						}
						// install apk
						downloadButton.setText(getString(R.string.install_apk));
						downloadButton.setOnClickListener(installClickListener);
						setButtonStyle(downloadButton, normalStyle);
					} else if (content.getPaid() != null && content.getPaid()) {
						scheduleButton.setVisibility(View.VISIBLE);
						scheduleButton.setOnClickListener(scheduleClickListener);

						// download
						downloadButton.setText(getString(R.string.do_download));
						downloadButton.setOnClickListener(updateClickListener);
						setButtonStyle(downloadButton, highlightStyle);
					} else {
						downloadButton.setText(getString(R.string.do_buy));
						downloadButton.setOnClickListener(buyClickListener);
						setButtonStyle(downloadButton, normalStyle);

						// This is the only place the demo button becomes visible. Its schedule
						// button is shown only when the demo is in a download state.
						if (content.getDemo() != null && content.getDemo()) {
							demoButton.setVisibility(View.VISIBLE);

							if (demoButton_isSchedule) {
								scheduleDemoButton.setVisibility(View.VISIBLE);
								setButtonStyle(demoButton, highlightStyle);
							} else {
								setButtonStyle(demoButton, normalStyle);
							}
						}
					}
				}
			} else if (deric) {
				// Deric items follow the same launch and install rules as paid ones. When not yet
				// bought they still offer download, through the code 5 listeners instead of buy.
				if (packageInfo != null && !installedVersionName.equals("demo")) {
					if (installedVersionCode >= content.getVersionCode()) {
						// lunch
						downloadButton.setText(getString(R.string.lunch));
						downloadButton.setOnClickListener(launchClickListener);
						setButtonStyle(downloadButton, normalStyle);
					} else if (haveApk) {
						if (!checkDownloadedFile("apkfile")) {
							updateButtons();
							return;
						}
						// install apk
						downloadButton.setText(getString(R.string.install_apk));
						downloadButton.setOnClickListener(installClickListener);
						setButtonStyle(downloadButton, normalStyle);
					} else {
						if (content.getPaid() != null && content.getPaid()) {
							scheduleButton.setVisibility(View.VISIBLE);
							scheduleButton.setOnClickListener(scheduleClickListener);

							// update
							downloadButton
									.setText(getString(R.string.do_update));
							downloadButton
									.setOnClickListener(updateClickListener);
							setButtonStyle(downloadButton, highlightStyle);

						} else {
							scheduleButton.setVisibility(View.VISIBLE);
							scheduleButton.setOnClickListener(updateAltScheduleClickListener);

							// update
							downloadButton
									.setText(getString(R.string.do_update));
							downloadButton
									.setOnClickListener(updateScheduleClickListener);
							setButtonStyle(downloadButton, highlightStyle);

						}
					}
				} else {
					if (haveApk) {
						if (!checkDownloadedFile("apkfile")) {
							updateButtons();
							return;
						}
						// install apk
						downloadButton.setText(getString(R.string.install_apk));
						downloadButton.setOnClickListener(installClickListener);
						setButtonStyle(downloadButton, normalStyle);
					} else {
						if (content.getPaid() != null && content.getPaid()) {
							scheduleButton.setVisibility(View.VISIBLE);
							scheduleButton.setOnClickListener(scheduleClickListener);

							// download
							downloadButton
									.setText(getString(R.string.do_download));
							downloadButton
									.setOnClickListener(updateClickListener);
							setButtonStyle(downloadButton, highlightStyle);

						} else {
							scheduleButton.setVisibility(View.VISIBLE);
							scheduleButton.setOnClickListener(updateAltScheduleClickListener);

							// download
							downloadButton
									.setText(getString(R.string.do_download));
							downloadButton
									.setOnClickListener(updateScheduleClickListener);
							setButtonStyle(downloadButton, highlightStyle);

						}
					}
				}
			} else {
				// Free items: launch, install the apk on disk, or download with a schedule option;
				// getPaid is not consulted.
				if (packageInfo != null && !installedVersionName.equals("demo")) {
					if (installedVersionCode >= content.getVersionCode()) {
						// lunch
						downloadButton.setText(getString(R.string.lunch));
						downloadButton.setOnClickListener(launchClickListener);
						setButtonStyle(downloadButton, normalStyle);
					} else {
						if (haveApk) {
							if (!checkDownloadedFile("apkfile")) {
								updateButtons();
								return;
							}
							// install apk
							downloadButton
									.setText(getString(R.string.install_apk));
							downloadButton
									.setOnClickListener(installClickListener);
							setButtonStyle(downloadButton, normalStyle);
						} else {
							scheduleButton.setVisibility(View.VISIBLE);
							scheduleButton.setOnClickListener(scheduleClickListener);

							// update
							downloadButton
									.setText(getString(R.string.do_update));
							downloadButton
									.setOnClickListener(updateClickListener);
							setButtonStyle(downloadButton, highlightStyle);

						}
					}
				} else {
					if (haveApk) {
						if (!checkDownloadedFile("apkfile")) {
							updateButtons();
							return;
						}
						// install apk
						downloadButton.setText(getString(R.string.install_apk));
						downloadButton.setOnClickListener(installClickListener);
						setButtonStyle(downloadButton, normalStyle);
					} else {
						scheduleButton.setVisibility(View.VISIBLE);
						scheduleButton.setOnClickListener(scheduleClickListener);

						// download
						downloadButton.setText(getString(R.string.do_download));
						downloadButton.setOnClickListener(updateClickListener);
						setButtonStyle(downloadButton, highlightStyle);

					}

				}
			}

			// The version comment and the compatibility notice are refreshed after the button
			// choice. showCompatibility must come last so level 0 can hide buttons the branches
			// above just showed.
			updateVersionComment();
			showCompatibility();

			// When the main schedule button is offered, the obb and demo schedule buttons are
			// hidden and their buttons drop to normal style, leaving a single highlighted schedule
			// offer.
			if (scheduleButton.getVisibility() == View.VISIBLE) {
				scheduleObbButton.setVisibility(View.GONE);
				setButtonStyle(obbDataButton, normalStyle);
				scheduleDemoButton.setVisibility(View.GONE);
				setButtonStyle(demoButton, normalStyle);
			}

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					((ScrollView) findViewById(R.id.scroll)).postInvalidate();
					// scroll2 is optional in the layout, so it is looked up and checked before
					// use.
					if (findViewById(R.id.scroll2) != null)
						((ScrollView) findViewById(R.id.scroll2))
								.postInvalidate();
				}
			});

		}
	}

	/**
	 * Unlike showScreenshots, this neither hides the strip for zero nor clears it. Each preview is
	 * inserted at position 0, so previews appear reversed ahead of the screenshots. Example: 3
	 * screenshots then 2 previews give [p1, p0, s0, s1, s2].
	 */
	public void showPreviews(Integer count) {
		if (count == null || count == 0)
			return;

		findViewById(R.id.lineScreen).setVisibility(View.VISIBLE);
		LinearLayout layout = (LinearLayout) findViewById(R.id.ScreenGallery);
		for (int index = 0; index < count; index++) {
			LoaderPreviewImageView previewImage;

			View item = getLayoutInflater().inflate(
					R.layout.row_preview_item_hscroll, layout, false);

			if (content.getUuid() != null) {
				previewImage = (LoaderPreviewImageView) item
						.findViewById(R.id.loaderPreView);
				previewImage.setMaxHeight(200);
				previewImage.load(content.getUuid(), content
						.getVersionCode(), index, this.contentType.getValue(), "thumb");
				previewImage
						.setLayoutParams(new LinearLayout.LayoutParams(
								ViewGroup.LayoutParams.WRAP_CONTENT,
								ViewGroup.LayoutParams.WRAP_CONTENT));
				previewImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						LoaderPreviewImageView img = (LoaderPreviewImageView) view;
						if (img.isLoaded()) {

							Intent i = new Intent(AppContentActivity.this,
									PreviewPlayerActivity.class);
							i.putExtra("PARAM_THEME", contentType.getValue());
							// The player URL is built by string concatenation from the preview
							// endpoint with uuid, version, index, the market id resource and
							// dispatch=full as query parameters; the values are not encoded.
							i
									.putExtra(
											"url",
											ServiceUrls
													.getPreviewUrl(contentType.getValue())
													+ "?uuid="
													+ content
															.getUuid()
													+ "&version="
													+ content
															.getVersionCode()
													+ "&index="
													+ String
															.valueOf(img
																	.getIndex())
													+ "&hubMarket="
													+ getString(R.string.marketId)
													+ "&dispatch=full");
							i.putExtra("contentTitle", content.getTitle());
							i.putExtra("uuid", content.getUuid());
							startActivity(i);

						}
					}
				});
			}
			layout.addView(item, 0);

		}

	}

	/**
	 * Shows the cached list when it has entries. Otherwise it cancels any earlier request and
	 * posts the uuid, dispatch=list and the common parameters to the version-list endpoint.
	 */
	public void showVersions() {
		if (versions != null && versions.size() > 0) {
			showVersionList(versions);
		} else {

			if (versionRequest != null)
				versionRequest.cancel();

			Map<String, Object> params;
			params = new HashMap<String, Object>();
			params.put("uuid", String.valueOf(content.getUuid()));
			params.put("dispatch", "list");
			params.putAll(CommonParams.getParams());

			ServiceRequest versionReq = new ServiceRequest(
					ServiceUrls.getVersionListUrl(contentType.getValue()), params,
					HttpMethod.POST);
			versionRequest = new RequestTask(versionReq,
					versionListener);
			versionRequest.execute();
		}
	}

	/**
	 * STARTED shows progress. SUCCESS parses and caches the list, then opens the dialog. FAILED
	 * hides progress and shows a connection error. Other statuses are ignored, and all UI work is
	 * posted to the UI thread.
	 */
	RequestListener versionListener = new RequestListener() {
		@Override
		public void onResult(ApiRequest apiRequest,
				ResultStatus status) {
			if (status.equals(ResultStatus.SUCCESS)) {
				// An empty parse result is still cached, but showVersions treats an empty list as
				// missing and requests again next time.
				versions = ParseUtil.parseToSonVersionList(apiRequest.getResponse());
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showProgress(false);
						showVersionList(versions);
					}
				});
			} else if (status.equals(ResultStatus.STARTED)) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showProgress(true);
					}
				});
			} else if (status.equals(ResultStatus.FAILED)) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showProgress(false);
						Toast.makeText(AppContentActivity.this, R.string.error_connecting,
								Toast.LENGTH_SHORT).show();
					}
				});
			}

		}
	};

	/**
	 * Each row shows the localized version name and code. The row whose version code equals the
	 * shown content's is marked selected.
	 */
	private void showVersionList(List list) {
		ListDialog dialog = new ListDialog(
				this, getString(R.string.versions), list) {
			@Override
			protected View getItemView(Object obj,
					int index, View convertView, ViewGroup parent) {

				if (convertView == null) {
					convertView = getLayoutInflater().inflate(
							R.layout.row_content_version_list, parent, false);
				}

				SonVersion version = (SonVersion) obj;

				TextView versionNameTextView, comment, versionCodeTextView;
				versionNameTextView = (TextView) convertView
						.findViewById(R.id.textRightTop);
				comment = (TextView) convertView
						.findViewById(R.id.textLeftBottom);
				versionCodeTextView = (TextView) convertView
						.findViewById(R.id.textRightBottom);

				versionNameTextView.setText(getString(R.string.version_name) + " "
						+ TextFormatter.localize(version.getVersionName()));
				versionCodeTextView.setText(getString(R.string.version_code) + " "
						+ TextFormatter.localize(String.valueOf(version.getVersionCode())));

				if (version.getVersionCode().equals(content.getVersionCode())) {
					convertView.findViewById(R.id.lineSeleted).setVisibility(
							View.VISIBLE);
					convertView.findViewById(R.id.lineNormal).setVisibility(
							View.GONE);
				} else {
					convertView.findViewById(R.id.lineSeleted).setVisibility(
							View.GONE);
					convertView.findViewById(R.id.lineNormal).setVisibility(
							View.VISIBLE);
				}

				// Levels 2 and unknown show "compatible" in the title colour, level 1 shows
				// "compatible" in the warning colour, and level 0 shows "incompatible".
				switch (version.getCompatibilityLevel()) {
				case 2:
					comment.setTextColor(getResources().getColor(
							R.color.title_color));
					comment.setText(R.string.compatible);
					break;
				case 1:
					comment.setTextColor(getResources().getColor(
							R.color.warning_install_color));
					comment.setText(R.string.compatible);
					break;
				case 0:
					comment.setTextColor(getResources().getColor(
							R.color.not_install_color));
					comment.setText(R.string.incompatible);
					break;
				default:
					comment.setTextColor(getResources().getColor(
							R.color.title_color));
					comment.setText(R.string.compatible);
					break;
				}
				return convertView;
			}

		};
		dialog.setOnItemSelectListener(new ItemSelectListener() {
			@Override
			public void onItemSelect(Object data, int i) {
				// Picking a version stores its code in selectedVersionCode, clears content, and
				// calls showContent, which blanks the page for a null content, before loadContent
				// fetches the chosen version.
				selectedVersionCode = ((SonVersion) data).getVersionCode();
				content = null;
				showContent();
				loadContent();
			}
		});

		// Failures to show the dialog are logged and not rethrown.
		try {
			dialog.show();
		} catch (Exception e) {
			logger.warn(
					"failed showing up version lsit dialog, maybe activity already finished.",
					e);
		}
	}

	@Override
	public void setContentLayout() {
		setContentView(R.layout.content);
	}

	@Override
	public void showContent() {
		// With no content the scroll areas, first section and title buttons are hidden and the
		// outer background turns transparent, leaving an empty screen while loading.
		if (content == null) {
			findViewById(R.id.scroll).setVisibility(View.GONE);
			if (findViewById(R.id.scroll2) != null)
				findViewById(R.id.scroll2).setVisibility(View.GONE);

			findViewById(R.id.first_section).setVisibility(View.GONE);
			findViewById(R.id.btnToggleFav).setVisibility(View.GONE);
			findViewById(R.id.btnSetting).setVisibility(View.GONE);
			findViewById(R.id.btnPropose).setVisibility(View.GONE);
			((LinearLayout) findViewById(R.id.content_bg_out_of_scroller))
					.setBackgroundColor(getResources().getColor(
							R.color.transparent));
			return;
		}
		findViewById(R.id.linTechnicalDetails).setOnClickListener(this);

		View linOtherVersion = findViewById(R.id.linOtherVersion);
		linOtherVersion.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showVersions();
			}
		});

		ImageButton favButton = (ImageButton) findViewById(R.id.btnToggleFav);
		favButton.setVisibility(View.VISIBLE);
		setFavBg(favButton);

		findViewById(R.id.btnPropose).setVisibility(View.VISIBLE);

		((LinearLayout) findViewById(R.id.content_bg_out_of_scroller))
				.setBackgroundResource(R.drawable.bg_product_detail_sections);

		if (content.getProducerId() == 10) {
			producerView.setVisibility(View.GONE);
		}

		details = new ContentDetails(this);
		if (content.getAuthor() != null)
			details.setAuthor(content.getAuthor());
		else
			findViewById(R.id.textAuthor).setVisibility(View.GONE);

		details.setDescription(content.getDescription());
		details.setDownloads(formatDownloads(content.getDownloads()));
		// A missing sell count is shown as 0.
		if (content.getSells() != null)
			details.setSells(content.getSells());
		else
			details.setSells(0L);

		// Joins the formatted obb size, apk size and version name with " - ", skipping any that
		// are missing or empty. Example: no obb, a size and version "1.2" give the formatted size,
		// then " - 1.2".
		StringBuffer s = new StringBuffer();
		if (content.getDataObbSize() != null) {
			s.append(JHubApp.me.formatSize(content
					.getDataObbSize()));
		}
		if (content.getSize() != null) {
			if (s.toString().length() > 0) {
				s.append(" - ");
			}
			s.append(JHubApp.me.formatSize(content.getSize()));
		}
		if (content.getVersionName() != null && content.getVersionName().length() > 0) {
			if (s.toString().length() > 0) {
				s.append(" - ");
			}
			s.append(content.getVersionName());
		}
		details.setVersionAndSize(s.toString());

		details
				.setPublisher(content.getProducerTitle() + " - "
						+ content.getContentCollectionTitle());
		details.setCatagory(content.getCatagoryName());
		details.setTitle(content.getTitle());
		details.setRateCounter(content.getRateCount());
		// Purchase state: cost gives (false, false), trial gives (true, false), deric gives (true,
		// true). Anything else gives (false, false) and marks the item free. The trial check comes
		// before deric, so a trial item with deric gets (true, false).
		boolean cost = (content.getCost() != null && content.getCost() > 0);
		boolean deric = !cost
				&& (content.getDeric() != null && content.getDeric() > 0);

		String s_cost = GeneralUtil.formatItemPrice(this, content);
		details.setCost(s_cost);

		if (cost)
			setPurchaseState(false, false);
		else if (content.getTrial() != null && content.getTrial())
			setPurchaseState(true, false);
		else if (deric)
			setPurchaseState(true, true);
		else {
			setPurchaseState(false, false);
			free = true;
		}

		// The sell-count row is kept only for items with a positive cost.
		if (!cost)
			findViewById(R.id.linear_sellesNumber).setVisibility(View.GONE);

		details.populateToView();
		RatingBar ratingBar = (RatingBar) findViewById(R.id.rate);
		// The rating is truncated to a whole number and halved. Example: 7 gives 3.5 stars, and
		// 7.6 also gives 3.5.
		ratingBar.setRating(content.getRate().longValue() / 2f);

		LazyPicture picture;
		// Reuses the picture already held by the previous thumbnail view when there is one;
		// thumbView is then rebound from the layout.
		if (thumbView != null && thumbView.getLazyPicture() != null)
			picture = thumbView.getLazyPicture();
		else
			picture = new LazyPicture();

		picture.load(contentUuid, contentType.getValue(),
				content.getVersionCode(), this);
		thumbView = (StoreThumbView) findViewById(R.id.imgThumb);
		thumbView.setImageDrawable(picture);
		thumbView.setOnClickListener(this);
		refreshHeader();

		refreshState();
		updateVersionComment();
		updateMobilestanReview();

		updateUpdateComment();

		showScreenshots(content.getScCount());
		showPreviews(content.getPvCount());

		showRelatedRows(content.getRelatedRows());

		findViewById(R.id.scroll).setVisibility(View.VISIBLE);
		if (findViewById(R.id.scroll2) != null)
			findViewById(R.id.scroll2).setVisibility(View.VISIBLE);
		findViewById(R.id.first_section).setVisibility(View.VISIBLE);
		findViewById(R.id.textDate).setVisibility(View.GONE);

		// A new right-to-left menu is made on every showContent. It must exist before the final
		// updateButtons so buildMenuItems can fill it.
		menu = new ContentMenu(this, this, getLayoutInflater());
		menu.setRtl(true);

		ImageButton btnSetting = (ImageButton) findViewById(R.id.btnSetting);
		btnSetting.setVisibility(View.VISIBLE);
		btnSetting.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toggleMenu();
			}
		});

		// Any touch on the scroll view closes an open menu. Returning false lets the scroll itself
		// continue.
		findViewById(R.id.scroll).setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (menu != null && menu.isShowing()) {
					menu.dismiss();
				}
				return false;
			}
		});

		if (content.getAds() != null)
			showAds(content.getAds());

		// Run last so the menu exists and all detail views are populated before the buttons are
		// chosen.
		updateButtons();
	}

	/**
	 * If the text view has no layout yet, a background thread sleeps 5 ms and calls this method
	 * again, which reposts itself until layout is ready. When the installed version is lower, it
	 * shows from/to names and codes. Example: installed 12 and page 15 show "12 ... 15".
	 */
	public void updateVersionComment() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				TextView textView = (TextView) findViewById(R.id.textVersionComment);
				if (textView == null)
					return;

				if (textView.getLayout() == null) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								Thread.sleep(5);
							} catch (InterruptedException e) {
							}
							updateVersionComment();
						}
					}).start();
				} else {
					PackageInfo pi = getInstalledPackageInfo();

					if (pi != null && pi.versionCode < content.getVersionCode()) {
						findViewById(R.id.linVersionComment).setVisibility(
								View.VISIBLE);
						String text = getString(R.string.from_version_name) + " "
								+ pi.versionName + " ";
						text += getString(R.string.to_version) + " "
								+ content.getVersionName();
						text += "\n";
						text += getString(R.string.from_version_code) + " "
								+ pi.versionCode + " ";
						text += getString(R.string.to_version) + " "
								+ content.getVersionCode();

						details.setVersionComment(text);
						details.populateToView();
					} else {
						findViewById(R.id.linVersionComment).setVisibility(
								View.GONE);
					}
				}
			}
		});
	}

	/**
	 * The review row is visible only when the review string is non-empty.
	 */
	public void updateMobilestanReview() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (content.getReviewOnMobilestan() != null
						&& content.getReviewOnMobilestan().length() > 0) {
					findViewById(R.id.linMobilestan).setVisibility(
							View.VISIBLE);
				} else {
					findViewById(R.id.linMobilestan)
							.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Waits for layout the same way as updateVersionComment, then fills the update notes. It
	 * aligns them right or left by the text's detected direction and collapses notes longer than
	 * two lines behind a toggle.
	 */
	public void updateUpdateComment() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final TextView commentView = (TextView) findViewById(R.id.textUpdateComment);
				if (commentView.getLayout() == null) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								Thread.sleep(5);
							} catch (InterruptedException e) {
							}
							updateUpdateComment();
						}
					}).start();
				} else {

					if (content.getUpdateDesc() != null
							&& content.getUpdateDesc().length() != 0) {
						findViewById(R.id.linUpdateComment).setVisibility(
								View.VISIBLE);
						details
								.setUpdateComment(content
										.getUpdateDesc());

						if (BidiUtil.getDirection(TextFormatter
								.localize(content.getUpdateDesc()))
								.equals("rtl"))
							commentView.setGravity(Gravity.RIGHT);
						else
							commentView.setGravity(Gravity.LEFT);
						details.populateToView();

						// The line count is read after populateToView has set the text, so it
						// reflects the full notes.
						final int lineCount = commentView.getLineCount();
						if (lineCount > 2) {
							final int itemCount = 2;
							LinearLayout linearUpdate = (LinearLayout) findViewById(R.id.linear_update);
							final ImageButton button = (ImageButton) findViewById(R.id.btnToggleGroupUpdate);

							button.setImageLevel(1);
							commentView.setMaxLines(itemCount);

							linearUpdate.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Image level 1 means collapsed. A click flips it: (1 + 1) % 2
									// = 0 expands to all lines, and (0 + 1) % 2 = 1 shrinks back
									// to 2.
									int newStats = ((button.getDrawable().getLevel() + 1) % 2);
									button.setImageLevel(newStats);

									GeneralUtil.animateLines(
											commentView,
											lineCount, ((newStats == 0) ? lineCount
													: itemCount));
								}
							});
							findViewById(R.id.linMoreUpdate)
									.setVisibility(View.VISIBLE);
						} else {
							findViewById(R.id.linMoreUpdate).setVisibility(View.GONE);
						}
					} else {
						findViewById(R.id.linUpdateComment).setVisibility(
								View.GONE);
					}
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Cancelling here stops a late version response from opening the dialog over a screen that
		// is closing.
		if (versionRequest != null) {
			versionRequest.cancel();
		}

		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		// The technical-details row and the compatibility notice both open the features screen
		// with the content and theme; other clicks go to the base class.
		if (view.getId() == R.id.linTechnicalDetails
				|| view.getId() == R.id.textNotifyCompatibility) {
			Intent intent = new Intent(AppContentActivity.this,
					AppFeaturesActivity.class);
			intent.putExtra("PARAM_SON_CONTENT", content);
			intent.putExtra("PARAM_THEME", this.contentType.getValue());
			startActivity(intent);
		} else
			super.onClick(view);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Back closes an open menu first and consumes the key, so the activity stays open.
		if (menu != null && keyCode == KeyEvent.KEYCODE_BACK && menu.isShowing()) {
			menu.dismiss();
			return true;
		}

		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A menu left open from before the activity paused is closed on return.
		if (menu != null && menu.isShowing()) {
			menu.dismiss();
		}
	}
}
