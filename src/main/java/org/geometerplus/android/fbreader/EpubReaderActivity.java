/*
 * Hosts an EPUB reading screen: it builds the shared EpubReader in onCreate, opens the book from a
 * background wait in onResume, and routes toolbar, selection and search-panel clicks through one
 * onClick. The mode field, changed only through setMode, decides which title bar (normal, search
 * result, selection or search entry) is visible, and onClick, onBackPressed and
 * onConfigurationChanged all fall back to Normal. The popup, the overlay and the reader's busy
 * flag are checked before input reaches the reader. Screen and button brightness are applied on
 * resume and restored on pause.
 */
package org.geometerplus.android.fbreader;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.log.LoggerFactory;
import app.reader.settings.AppUtils;
import app.reader.settings.ReaderDefaults;
import reader.engine.base.core.application.ApplicationWindow;
import reader.engine.base.core.view.ViewWidget;
import reader.ui.ReaderOverlay;

import net.melsafen.jhub.R;
import net.melsafen.jhub.content.model.Bookmark;
import net.melsafen.jhub.content.model.Content;
import net.melsafen.jhub.jbook.activity.BaseBookReadWithPurchaseActivity;
import net.melsafen.jhub.jbook.activity.BookTocSlidingTabsActivity;
import net.melsafen.jhub.jstore.activity.ThemedActivityHelper;
import net.melsafen.jhub.service.BookContentService;
import net.melsafen.jhub.service.file.FileHelper;
import net.melsafen.jhub.util.CircleRevealAnimator;
import net.melsafen.jhub.util.DialogPal;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.views.BookmarkDialog;
import net.melsafen.jhub.views.ReaderSettingsPopup;
import net.melsafen.jhub.views.ToastUtils;

import org.geometerplus.fbreader.Paths;
import org.geometerplus.fbreader.book.Book;
import org.geometerplus.fbreader.fbreader.EpubReader;
import org.geometerplus.zlibrary.core.filesystem.ZLFile;
import org.geometerplus.zlibrary.text.view.f0;
import org.geometerplus.zlibrary.text.view.t;
import org.geometerplus.zlibrary.ui.android.view.ZLAndroidWidget;

public final class EpubReaderActivity extends BaseBookReadWithPurchaseActivity implements ApplicationWindow, View.OnClickListener {
	static LoggerFactory.TagLogger logger = LoggerFactory.getInstance().getLogger("FBReader");

	/**
	 * Static and reassigned by every onCreate, so all instances and static callers such as isRtl
	 * checks share whichever reader was created last.
	 */
	public static EpubReader reader;

	private RelativeLayout rootLayout;
	private ZLAndroidWidget mainWidget;
	private EditText searchTitleEdit;

	private View buyBookButton;
	public View buyBookLayout;

	public enum ReaderMode {
		Normal, Select, SearchResultBrowsing, StartSearching
	}

	/**
	 * Changed only through setMode, which compares against it to report whether anything changed.
	 */
	public ReaderMode mode = ReaderMode.Normal;

	/**
	 * Stays null until openBook loads the file; while set, a non-forced openBook returns early, so
	 * the file is loaded only once per activity.
	 */
	private volatile Book currentBook;
	private volatile ReaderOverlay overlay;

	private boolean wakeLockPending;
	private boolean repaintPending;
	private PowerManager.WakeLock wakeLock;

	private boolean windowFocused;

	ReaderSettingsPopup popupPanel;

	/**
	 * Captured before the first search of a session; the search-panel close button compares
	 * against it and it is reset to null when a search finds nothing or the panel closes.
	 */
	private f0 searchCursor;

	/**
	 * CLEAR_TOP plus ACTION_VIEW lets onNewIntent recognise this intent and force openBook with
	 * the new extras.
	 */
	public static Intent createIntent(final Context context) {
		return new Intent(context, EpubReaderActivity.class).setAction(Intent.ACTION_VIEW).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}

	/**
	 * The bookmark travels under the "bookmark" extra that openBook reads back as a Serializable.
	 */
	public static void start(Context context, Book lastBook, Bookmark bookmark) {
		final Intent intent = createIntent(context);
		intent.putExtra("bookmark", bookmark);
		context.startActivity(intent);
	}

	/**
	 * Synchronized because it is reached from the UI thread via both onResume and onNewIntent.
	 * With force false and a book already loaded it does nothing. With force true the loaded book
	 * is kept and only the bookmark and action are passed on again. A failed load shows an alert
	 * whose dismissal finishes the activity.
	 */
	private synchronized void openBook(final Intent intent, final Runnable action, boolean force) {
		if (!force && currentBook != null)
			return;

		Bookmark bookmark = null;
		if (intent.getExtras() != null && intent.getExtras().containsKey("bookmark"))
			bookmark = (Bookmark) intent.getExtras().getSerializable("bookmark");
		if (currentBook == null) {
			// The book file is located only from the content uuid, so the intent contributes
			// nothing but the bookmark.
			currentBook = AppUtils.openBook(ZLFile.createFileByPath(FileHelper.getBookFile(content.getUuid()).getAbsolutePath()));
		}

		if (currentBook == null) {
			DialogPal.showAlert(this, getString(R.string.error), getString(R.string.error_loading_file), new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					finish();
				}
			});
		} else {
			reader.openBookAsync(currentBook, bookmark, action);
			org.geometerplus.zlibrary.ui.android.view.a_2.a();
		}
	}

	private void setViewVisibility(final View view, int visibility, boolean animate) {
		if (animate) {
			GeneralUtil.setVisibilityAnimated(view, visibility);
		} else {
			view.setVisibility(visibility);
		}
	}

	/**
	 * Re-applies book settings to the reader, used after request code 1 returns data.
	 */
	private void showBook(Book book) {
		org.geometerplus.zlibrary.ui.android.view.a_2.a();
		reader.onBookSettingsChanged(book);
	}

	/**
	 * OVERRIDE_OFF darkens the hardware button backlight while reading, and onPause passes true to
	 * hand control back to the system.
	 */
	@TargetApi(8)
	private void setButtonBrightness(final boolean restore) {
		WindowManager.LayoutParams attrs = getWindow().getAttributes();
		attrs.buttonBrightness = restore ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE : WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_OFF;
		getWindow().setAttributes(attrs);
	}

	/**
	 * An empty query returns before the progress indicator is shown. The action runs synchronously
	 * on the calling thread, and its UI updates are posted through runOnUiThread. A non-zero
	 * result switches to SearchResultBrowsing; zero shows a toast and clears searchCursor, so the
	 * next search captures a fresh one.
	 */
	private void runSearch() {
		EditText editor = (EditText) findViewById(R.id.editSearchTitle);
		final String text = editor.getText().toString();
		if (text.length() == 0)
			return;

		GeneralUtil.hideKeyboard(this.getWindow().getDecorView());

		final Runnable action = new Runnable() {
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						GeneralUtil.hideKeyboard(EpubReaderActivity.this.getWindow().getDecorView());
					}
				});
				if (searchCursor == null) {
					searchCursor = new f0(reader.getActiveView().X());
				}
				final org.geometerplus.fbreader.fbreader.b_2 view = reader.getActiveView();
				final int found = view.a(text, true, true, false, false);
				runOnUiThread(found != 0 ? new Runnable() {
					@Override
					public void run() {
						reader.d();
						setMode(ReaderMode.SearchResultBrowsing);
						GeneralUtil.hideKeyboard(EpubReaderActivity.this.getWindow().getDecorView());
					}
				} : new Runnable() {
					@Override
					public void run() {
						ToastUtils.makeText(EpubReaderActivity.this, R.string.fbreader_textNotFound, Toast.LENGTH_LONG).show();
						searchCursor = null;
						GeneralUtil.hideKeyboard(EpubReaderActivity.this.getWindow().getDecorView());
					}
				});
				showProgress(false);
			}
		};

		showProgress(true);
		action.run();
	}

	/**
	 * Redraw requests refresh and repaint the reader; persist requests re-apply brightness so a
	 * changed level takes effect immediately.
	 */
	private void initPopupPanel() {
		popupPanel = new ReaderSettingsPopup(this, getLayoutInflater(), new ReaderSettingsPopup.SettingsListener() {

			@Override
			public void onRedraw() {
				reader.refreshViews();
				reader.getController().repaint();
			}

			@Override
			public void onPersist() {
				applyBrightness();
			}
		});
	}

	private void resetSelection() {
		reader.getActiveView().J();
		reader.getActiveView().K();
	}

	/**
	 * The auto option forces -1, which falls through to resetBrightness. Otherwise a stored level
	 * such as 70 goes to the widget, and a stored negative level also resets.
	 */
	private void applyBrightness() {
		int brightness = ReaderDefaults.screenBrightnessLevelOption.getInt();
		if (ReaderDefaults.screenBrightnessAutoOption.getBoolean()) {
			brightness = -1;
		}
		if (brightness >= 0) {
			getViewWidget().setScreenBrightness(brightness);
		} else {
			resetBrightness();
		}
	}

	public void setScreenBrightness(final float percent) {
		WindowManager.LayoutParams attrs = getWindow().getAttributes();
		attrs.screenBrightness = percent;
		getWindow().setAttributes(attrs);
	}

	/**
	 * Hides the progress indicator first so it does not remain behind the alert; dismissing the
	 * alert finishes the activity.
	 */
	public void showError(int resourceIDS, String message) {
		showProgress(false);
		DialogPal.showAlert(this, getString(R.string.error), getString(resourceIDS), new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});
	}

	/**
	 * Only one overlay is kept: the old one is dismissed before the field is replaced.
	 */
	public void showOverlay(final ReaderOverlay newOverlay) {
		dismissOverlay();
		overlay = newOverlay;
		DisplayMetrics dm = AppUtils.getDisplayMetrics();
		// The density cancels out apart from integer truncation. At 160 dpi, 18 becomes
		// 18*160*90/160/100 = 16. At 213 dpi, 18*213/160 truncates to 23, and 23*160*90/213/100
		// gives 15. The small size is 7/8 of it, e.g. 16 gives 14.
		int baseMagic = 18 * dm.densityDpi / 160;
		int size = (((((baseMagic * 160) * 90) / dm.densityDpi)) / 100);
		newOverlay.setTextSize(size);
		newOverlay.setSmallTextSize(size * 7 / 8);

		final String fontName = ReaderDefaults.fontFamily.getValue();
		// An empty font option uses the default typeface; otherwise a "fonts/<name>.ttf" asset
		// must exist or createFromAsset fails.
		newOverlay.setTypeface(fontName.length() == 0 ? Typeface.DEFAULT : Typeface.createFromAsset(getAssets(), "fonts/" + fontName + ".ttf"));
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				newOverlay.show();
			}
		});
	}

	/**
	 * Highlight bookmarks open the dialog without a preset title; others start from their current
	 * title.
	 */
	public void editBookmark(final Bookmark bookmark) {
		final BookmarkDialog dialog = new BookmarkDialog(this, bookmark.getHighlight() ? null : bookmark.getTitle());
		dialog.setListener(new BookmarkDialog.BookmarkSaveListener() {
			@Override
			public void onTitleEntered(final String titel) {
				reader.getActiveView().K();
				bookmark.setTitle(titel);
				reader.saveBookmark(bookmark);
			}
		});
		dialog.show();
	}

	/**
	 * Returns false when already in newMode, and callers such as onBackPressed use that to know
	 * nothing changed. Normal and SearchResultBrowsing fall through to the shared tail that hides
	 * the selection bar and search bar. Select and StartSearching return early and skip it.
	 */
	@TargetApi(11)
	public boolean setMode(ReaderMode newMode) {
		if (mode == newMode)
			return false;
		this.mode = newMode;
		switch (mode) {
		case Normal:
			setViewVisibility(findViewById(R.id.linBookTitleNormal), View.VISIBLE, true);
			setViewVisibility(findViewById(R.id.linBookTitleSearchResult), View.GONE, true);
			break;
		case Select:
			setViewVisibility(findViewById(R.id.linBookTitleNormal), View.GONE, true);
			setViewVisibility(findViewById(R.id.linBookTitleSearchResult), View.GONE, true);
			setViewVisibility(findViewById(R.id.linTitleSearch), View.INVISIBLE, true);
			GeneralUtil.showSlideUp(findViewById(R.id.linBookTitleSelect));
			return true;
		case SearchResultBrowsing:
			setViewVisibility(findViewById(R.id.linBookTitleNormal), View.GONE, true);
			setViewVisibility(findViewById(R.id.linBookTitleSearchResult), View.VISIBLE, true);
			break;
		// Every search control is hidden first and the search bar is revealed with a circular
		// animation from the search button. Only when the animation ends are the controls shown,
		// focus and keyboard given to the field, and any previous query selected so typing
		// replaces it.
		case StartSearching:
			setViewVisibility(findViewById(R.id.linBookTitleNormal), View.GONE, true);
			setViewVisibility(findViewById(R.id.linBookTitleSearchResult), View.GONE, true);
			setViewVisibility(findViewById(R.id.linBookTitleSelect), View.GONE, true);
			findViewById(R.id.btnTitleCloseSearch).setVisibility(View.GONE);
			findViewById(R.id.btnDoSearch).setVisibility(View.GONE);
			findViewById(R.id.editSearchTitle).setVisibility(View.GONE);
			findViewById(R.id.linTitleSearch).setVisibility(View.INVISIBLE);

			View slideOrigin = findViewById(R.id.btnSearchBook);
			final CircleRevealAnimator animator = new CircleRevealAnimator((ViewGroup) findViewById(R.id.linTitleSearch), slideOrigin, -1, new Runnable() {
				@Override
				public void run() {
					setViewVisibility(findViewById(R.id.btnDoSearch), View.VISIBLE, true);
					setViewVisibility(findViewById(R.id.editSearchTitle), View.VISIBLE, true);
					setViewVisibility(findViewById(R.id.btnTitleCloseSearch), View.VISIBLE, true);
					searchTitleEdit.requestFocus();
					GeneralUtil.showKeyboard(searchTitleEdit);
					if (searchTitleEdit.getText().length() > 0)
						searchTitleEdit.setSelection(0, searchTitleEdit.getText().length());
				}
			});
			animator.start();
			return true;
		}
		setViewVisibility(findViewById(R.id.linBookTitleSelect), View.GONE, true);
		setViewVisibility(findViewById(R.id.linTitleSearch), View.INVISIBLE, true);
		return true;
	}

	@Override
	public ViewWidget getViewWidget() {
		return mainWidget;
	}

	public void saveBookmark(final Bookmark bookmark) {
		if (bookmark == null)
			return;

		final BookmarkDialog dialog = new BookmarkDialog(this, bookmark.getTitle());
		dialog.setListener(new BookmarkDialog.BookmarkSaveListener() {
			@Override
			public void onTitleEntered(final String titel) {
				bookmark.setTitle(titel);
				// The bookmark is removed and its id cleared, so saveBookmark stores it as a new
				// record under the new title.
				BookContentService.getInstance().deleteBookmark(bookmark);
				bookmark.setId(null);
				BookContentService.getInstance().saveBookmark(bookmark);
			}
		});
		dialog.show();
	}

	/**
	 * Posted to the UI thread so it can be called from the search action and other non-UI code.
	 */
	@Override
	public void showProgress(final boolean value) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				findViewById(R.id.progressOnscreen).setVisibility(!value ? View.GONE : View.VISIBLE);
			}
		});
	}

	@Override
	public void close() {
		finish();
	}

	/**
	 * A touch-down while the settings popup is open only closes it and is consumed, so the tap
	 * does not also turn or select on the page underneath.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (popupPanel.isShowing()) {
			if (ev.getAction() == MotionEvent.ACTION_DOWN) {
				popupPanel.dismiss();
				return true;
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void onBookReady() {
		try {
			reader.clearUnlimitedFlag();
			resetSelection();
			reader.getController().repaint();
		} catch (Throwable e) {
			logger.error("afterPurchaseStatusChanged", e);
		}
	}

	/**
	 * Returns without action when there is no selection; otherwise the text is read before
	 * view.K() runs, then placed on the clipboard and confirmed with a toast.
	 */
	public void copySelection() {
		final org.geometerplus.fbreader.fbreader.b_2 view = reader.getActiveView();
		final org.geometerplus.fbreader.a.c_2 selection = view.i0();
		if (selection == null)
			return;

		final String text = selection.b();
		view.K();
		final android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setText(text);
		ToastUtils.makeText(this, AppUtils.getString(R.string.fbreader_textInBuffer), Toast.LENGTH_LONG).show();
	}

	/**
	 * The wake-lock flag is checked again inside the lock so that only one caller creates and
	 * acquires the lock. repaintPending, set by each onResume, triggers reader.h() once here and
	 * is then cleared.
	 */
	public final void runPendingWork() {
		if (wakeLockPending) {
			synchronized (this) {
				if (wakeLockPending) {
					wakeLockPending = false;
					PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
					wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "FBReader");
					wakeLock.acquire();
				}
			}
		}
		if (repaintPending) {
			reader.h();
			repaintPending = false;
		}
	}

	public Content getContent() {
		return content;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Request code 1 with any returned data re-applies settings to the current book.
		case 1:
			if (data != null && currentBook != null)
				showBook(currentBook);
			return;
		// Request code 15 comes from the table-of-contents button; on RESULT_OK the chosen
		// bookmark relaunches this activity through start, which forces openBook with it.
		case 15:
			if (resultCode == RESULT_OK) {
				if (currentBook != null) {
					EpubReaderActivity.start(this, currentBook, (Bookmark) data.getSerializableExtra("bookmark"));
				}
			}
			return;
		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	public float getScreenBrightness() {
		final float value = getWindow().getAttributes().screenBrightness;
		// A negative value such as BRIGHTNESS_OVERRIDE_NONE (-1) means no override is set, and it
		// is reported as the midpoint 0.5.
		return value >= 0 ? value : 0.5f;
	}

	/**
	 * Each back press undoes one layer, in order: the popup, then the overlay, then a non-Normal
	 * mode (also resetting the selection), then nothing while the reader is busy. Only after all
	 * of these do the reader's own back handling, bookmark restore, or reader.a() run.
	 */
	@Override
	public void onBackPressed() {
		if (this.popupPanel.isShowing()) {
			this.popupPanel.dismiss();
			return;
		}
		if (this.isOverlayShowing()) {
			this.dismissOverlay();
			return;
		}
		if (setMode(ReaderMode.Normal)) {
			resetSelection();
			return;
		}
		if (reader.isActivityBusy()) {
			return;
		}
		if (reader.onBackPressed()) {
			reader.getActiveView().K();
			reader.getActiveView().J();
		} else if (!reader.tryRestoreBookmark()) {
			reader.a();
		}
	}

	public void exitSelectionMode() {
		if (mode == ReaderMode.Select) {
			setMode(ReaderMode.Normal);
		}
	}

	public void dismissOverlay() {
		// The field is read once into a local because it is volatile and may be replaced
		// concurrently; it is cleared before the dismiss is posted, so isOverlayShowing no longer
		// sees it.
		final ReaderOverlay tmp = overlay;
		if (tmp != null && tmp.isShowing()) {
			overlay = null;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					tmp.dismiss();
				}
			});
		}
	}

	public boolean isOverlayShowing() {
		final ReaderOverlay tmp = overlay;
		return tmp != null && tmp.isShowing();
	}

	public void hideBottomBar() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				findViewById(R.id.linHider).setVisibility(View.GONE);
			}
		});
	}

	@Override
	public void onClick(View v) {
		// While reader.isActivityBusy() is true, every button is ignored.
		if (reader.isActivityBusy())
			return;
		// Cases that break fall through to setMode(ReaderMode.Normal) at the end; cases that
		// return keep the current mode.
		switch (v.getId()) {
		case R.id.btnTocAndBookmark:
			Intent bookIntent = new Intent(getBaseContext(), BookTocSlidingTabsActivity.class);
			bookIntent.putExtra("content", content);
			startActivityForResult(bookIntent, 15);
			return;
		case R.id.btnSetting:
			popupPanel.show(findViewById(R.id.popup_location));
			return;
		case R.id.btnBuyBook:
			if (ensureSignedIn())
				loadContent(false);
			return;
		case R.id.btnDoSearch:
			runSearch();
			return;
		case R.id.selection_panel_copy:
			copySelection();
			break;
		case R.id.selection_panel_share:
			shareSelection();
			break;
		case R.id.selection_panel_bookmark:
			reader.showBookmarkPopup(null);
			break;
		case R.id.selection_panel_close:
			reader.getActiveView().K();
			exitSelectionMode();
			return;
		case R.id.btnSearchBook:
			if (reader.getBookModel() != null) {
				onSearchRequested();
			}
			return;
		case R.id.btnTitleCloseSearch:
			GeneralUtil.hideKeyboard(v);
			break;
		// view.J() runs even when no search cursor was captured. If the captured cursor differs
		// from view.X(), a bookmark is added at the cursor and the position refreshed before the
		// cursor is cleared.
		case R.id.search_panel_close: {
			final org.geometerplus.fbreader.fbreader.b_2 view = reader.getActiveView();
			view.J();
			final t cursor = searchCursor;
			if (cursor == null) {
				return;
			}
			if (!cursor.equals(view.X())) {
				reader.addBookmarkAt(searchCursor);
				reader.refreshPosition();
			}
			searchCursor = null;
			break;
		}
		case R.id.search_panel_previous:
			// When EpubReader.isRtl() is true, the previous and next buttons swap their directions.
			if (EpubReader.isRtl()) {
				if (reader.getActiveView().H())
					reader.getActiveView().M();
			} else {
				if (reader.getActiveView().G())
					reader.getActiveView().L();
			}
			return;
		case R.id.search_panel_next:
			if (EpubReader.isRtl()) {
				if (reader.getActiveView().G())
					reader.getActiveView().L();
			} else {
				if (reader.getActiveView().H())
					reader.getActiveView().M();
			}
			return;
		case R.id.btnAddBookmark: {
			// A null result means no bookmark could be created here, so no dialog opens; otherwise
			// it is marked as a plain bookmark and passed to editBookmark for a title.
			final Bookmark bookmark = reader.createBookmark(80, true);
			if (bookmark == null) {
				return;
			}
			bookmark.setHighlight(false);
			editBookmark(bookmark);
			return;
		}
		default:
			return;
		}
		setMode(ReaderMode.Normal);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (popupPanel.isShowing()) {
			popupPanel.dismiss();
		}
		resetSelection();
		setMode(ReaderMode.Normal);
		GeneralUtil.hideKeyboard(this.getWindow().getDecorView());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme and translucent status must be set before super.onCreate. requestWindowFeature
		// must precede setContentView, or Android throws.
		setTheme(R.style.book);
		ThemedActivityHelper.setTranslucentStatus(this);
		super.onCreate(savedInstanceState);
		// The launching intent must carry a "content" extra: its name fills the title here and its
		// uuid locates the file in openBook.
		content = (Content) getIntent().getSerializableExtra("content");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.epub_reader_activity);
		showProgress(true);
		((TextView) findViewById(R.id.textTitle)).setText(content.getName());
		buyBookLayout = findViewById(R.id.linBuyBook);
		buyBookButton = findViewById(R.id.btnBuyBook);
		buyBookButton.setOnClickListener(this);
		rootLayout = (RelativeLayout) findViewById(R.id.root_view);
		mainWidget = (ZLAndroidWidget) findViewById(R.id.main_view);
		searchTitleEdit = (EditText) findViewById(R.id.editSearchTitle);
		searchTitleEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					runSearch();
					return true;
				}
				return false;
			}
		});
		this.currentBook = null;

		// The reader is wired to this window before d_4 is created, and onStart later calls d_4.a
		// with the root layout, so that order must hold.
		reader = new EpubReader(Paths.a(this));
		reader.setActivity(this);
		reader.a((ApplicationWindow) this);
		reader.e();
		reader.d_4 = new org.geometerplus.android.fbreader.c.a_2(reader);

		bindButtons();
		initPopupPanel();
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// The reading widget sees keys first; only unhandled ones reach the default activity
		// handling.
		if (mainWidget != null && mainWidget.onKeyDown(keyCode, event))
			return true;
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(final int keyCode, final KeyEvent event) {
		if (mainWidget != null && mainWidget.onKeyUp(keyCode, event))
			return true;
		return super.onKeyUp(keyCode, event);
	}


	@Override
	protected void onNewIntent(final Intent intent) {
		final String action = intent.getAction();
		// Intents relaunched from history or carrying another action get default handling;
		// ACTION_VIEW intents force a reopen with their bookmark.
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0 || !Intent.ACTION_VIEW.equals(action)) {
			super.onNewIntent(intent);
		} else {
			openBook(intent, null, true);
		}
	}

	@Override
	protected void onPause() {
		reader.refreshPosition();
		setButtonBrightness(true);
		reader.onWindowClosing();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		repaintPending = true;

		// The stored orientation option is parsed with Integer.parseInt, so a non-numeric value
		// throws NumberFormatException.
		setRequestedOrientation(Integer.parseInt(ReaderDefaults.orientation.getValue()));

		applyBrightness();
		setButtonBrightness(false);

		new Thread(new Runnable() {

			@Override
			public void run() {
				// Wait until the window has gained focus before opening the book
				while (!windowFocused && !isFinishing()) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				if (!isFinishing()) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// Non-forced, so on later resumes the loaded book is kept and only the
							// three-second title overlay is shown again.
							openBook(getIntent(), null, false);
							org.geometerplus.fbreader.bookmodel.BookModel bookModel = reader.getBookModel();
							if (bookModel != null && bookModel.Book != null) {
								final ReaderOverlay titleOverlay = new ReaderOverlay(EpubReaderActivity.this);
								titleOverlay.setText(AppUtils.currentBook(bookModel.Book.a()).getTitle());
								titleOverlay.setDuration(3000);
								showOverlay(titleOverlay);
							}
						}
					});
				}
			}
		}).start();
	}

	@Override
	public boolean onSearchRequested() {
		reader.d();
		setMode(ReaderMode.StartSearching);
		resetSelection();
		return true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		setRequestedOrientation(Integer.parseInt(ReaderDefaults.orientation.getValue()));
		reader.d_4.a(this, rootLayout);
		reader.getController().repaint();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		windowFocused = true;
	}

	/**
	 * The back button finishes directly; every other control is routed through onClick, which
	 * ignores clicks while the reader is busy.
	 */
	public void bindButtons() {
		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EpubReaderActivity.this.finish();
			}
		});
		findViewById(R.id.btnSetting).setOnClickListener(this);
		findViewById(R.id.btnAddBookmark).setOnClickListener(this);
		findViewById(R.id.btnTocAndBookmark).setOnClickListener(this);
		findViewById(R.id.btnSearchBook).setVisibility(View.VISIBLE);
		findViewById(R.id.btnSearchBook).setOnClickListener(this);
		findViewById(R.id.selection_panel_copy).setOnClickListener(this);
		findViewById(R.id.selection_panel_share).setOnClickListener(this);
		findViewById(R.id.selection_panel_bookmark).setOnClickListener(this);
		findViewById(R.id.selection_panel_close).setOnClickListener(this);
		findViewById(R.id.search_panel_previous).setOnClickListener(this);
		findViewById(R.id.search_panel_next).setOnClickListener(this);
		findViewById(R.id.search_panel_close).setOnClickListener(this);
		findViewById(R.id.btnTitleCloseSearch).setOnClickListener(this);
		findViewById(R.id.btnDoSearch).setOnClickListener(this);
	}

	protected void resetBrightness() {
		WindowManager.LayoutParams attrs = getWindow().getAttributes();
		attrs.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
		getWindow().setAttributes(attrs);
	}

	/**
	 * The shared text is the link line, a newline, then the selected text. The subject replaces
	 * "%s" in the quote template with the current book title, and the selection is read before
	 * view.K() runs.
	 */
	public void shareSelection() {
		final org.geometerplus.fbreader.fbreader.b_2 view = reader.getActiveView();
		final org.geometerplus.fbreader.a.c_2 selection = view.i0();
		if (selection == null)
			return;

		final String link = getString(R.string.get_parsehub_push_prefix) + "BOOK/" + content.getUuid();
		final String message = link + "\n" + selection.b();
		final String source = reader.getCurrentBook().getTitle();

		view.K();
		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, AppUtils.getString(R.string.fbreader_quoteFrom).replace("%s", source));
		intent.putExtra(Intent.EXTRA_TEXT, message);
		startActivity(Intent.createChooser(intent, null));
	}

	/**
	 * Enters Select mode after the reader and view calls; exitSelectionMode returns from it only
	 * when the mode is still Select.
	 */
	public void startSelection() {
		reader.d();
		reader.getActiveView().J();
		setMode(ReaderMode.Select);
	}
}
