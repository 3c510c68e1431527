/*
 * Shows a book as a PDF that is decrypted from the book file, with a page slider, bookmarks and a
 * limit on reachable pages. onCreate builds a BookLoader and calls loadPage(0), which decrypts
 * chapter 0 to a file; openDocument opens that file with MuPDFCore and calls setupReader, which
 * creates the reader view, its page adapter and the seek bar. Pages are shown in reversed order,
 * so the highest index is page 1. The adapter's page count stays limited until isDrmValid returns
 * true, and onBookReady reloads the adapter when that may have changed. The displayed index is the
 * position that is saved on pause, restored at open and stored in bookmarks.
 */
package net.melsafen.jhub.jbook.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.log.LoggerFactory;
import app.log.LoggerFactory.TagLogger;
import app.util.DeviceUtils;

import java.io.File;
import java.util.Locale;

import net.melsafen.jhub.R;
import net.melsafen.jhub.content.model.Bookmark;
import net.melsafen.jhub.content.model.Content;
import net.melsafen.jhub.jstore.activity.ThemedActivityHelper;
import net.melsafen.jhub.listener.Refreshable;
import net.melsafen.jhub.service.BookContentService;
import net.melsafen.jhub.service.file.FileHelper;
import net.melsafen.jhub.util.BookLoader;
import net.melsafen.jhub.util.DialogPal;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.views.BookmarkDialog;
import net.melsafen.jpdf.FilePicker;
import net.melsafen.jpdf.MuPDFCore;
import net.melsafen.jpdf.MuPDFPageAdapter;
import net.melsafen.jpdf.MuPDFReaderView;
import net.melsafen.jpdf.MuPDFView;

public class PDFBookActivity extends BaseBookReadWithPurchaseActivity implements
		View.OnClickListener, FilePicker.FilePickerSupport {

	static TagLogger logger = LoggerFactory.getInstance().getLogger(
			"PDFBookActivity");

	private String filePath;
	private BookLoader pageHelper;
	private MuPDFReaderView readerView;
	private SeekBar pageSeekBar;
	private TextView pageNumberLabel;
	private TextView sliderLabel;
	private MuPDFCore core;
	private View sliderPanel;
	/**
	 * Time of the last slider toggle, which wasRecentlyTapped compares against to ignore a second
	 * toggle within 400 ms.
	 */
	private long lastTapTime;
	/**
	 * Index saved when the page label opens the slider, so that cancel can go back to it; -1 means
	 * nothing was saved.
	 */
	private int savedPageIndex = -1;
	/**
	 * Cached result of isDrmValid for the adapter's page count: null means not asked yet, and
	 * onBookReady sets it back to null so the next count asks again.
	 */
	private Boolean reversed = null;

	private void openDocument(String filePath, final byte[] password) {
		logger.debug("Trying to open " + filePath);

		try {
			// If the constructor throws, core keeps its earlier value, which is null on the first
			// open, and the failure dialog below handles that case.
			core = new MuPDFCore(this, filePath);
		} catch (Exception e) {
			logger.error("Unable to open file ", e);
		}

		// A document with zero pages is treated like one that failed to open.
		if (core != null && core.countPages() == 0)
			core = null;

		if (core == null) {
			logger.warn("failed loading pdf, deleting files");

			DialogPal.showAlert(PDFBookActivity.this, getString(R.string.error),
					getString(R.string.error_opening_pdf), new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							PDFBookActivity.this.finish();
						}
					});
			return;
		}

		if (core.needsPassword()) {
			if (!core.authenticatePassword(password)) {
				// This exception propagates out of loadPage into onCreate's catch, which shows the
				// open error and finishes the activity.
				throw new SecurityException();
			}
		}

		setupReader();
		
		Bookmark bookmarkBean = BookContentService.getInstance().getLastState(content.getId());
		// The saved path holds a page index as text; with no saved state the reader starts at
		// the last index, which reversed order shows as page 1.
		String pageIndex = bookmarkBean != null ? bookmarkBean.getPath() : String.valueOf(readerView.getAdapter().getCount() - 1);
		
		// Integer.parseInt throws on a path that is not numeric, and onCreate's catch handles that
		// too.
		readerView.setDisplayedViewIndex(Integer.parseInt(pageIndex));
		
		findViewById(R.id.btnAddBookmark).setVisibility(View.VISIBLE);
		findViewById(R.id.btnBookmark).setVisibility(View.VISIBLE);
		
		// The bookmark buttons and the page label get their listeners only after a document has
		// opened, so none of them can act on a null reader.
		findViewById(R.id.btnAddBookmark).setOnClickListener(this);
		findViewById(R.id.btnBookmark).setOnClickListener(this);
		pageNumberLabel.setOnClickListener(this);
	}

	private void loadPage(final int inReq) {
		// The decrypted path is kept so that releaseResources can delete the file, and the same
		// DRM key serves as the PDF password.
		filePath = pageHelper.decryptChapterToFile(inReq);
		openDocument(filePath, pageHelper.getKey());
	}

	private void updatePageLabel(int index) {
		int page = index + 1;
		int totalPages = core.countPages();

		// In reversed order, the label counts down from the last reachable index: with 60 pages
		// and an adapter limited to 10, index 9 is labelled 10 - 9 = 1. With an unlimited adapter
		// of 60, index 59 is labelled 60 - 59 = 1.
		if (readerView.getAdapter().getCount() == core.countPages()) {
			if (this.isReversed()) {
				page = core.countPages() - index;
			}
		} else {
			if (this.isReversed()) {
				page = readerView.getAdapter().getCount() - index;
			}
		}

		// The label always shows the full page count as the total, even when the adapter exposes
		// fewer pages.
		pageNumberLabel.setText(DeviceUtils.toPersianDigits(String.format(
				Locale.US, "%d / %d", page, totalPages)));
		if (core.countPages() == 1) {
			pageNumberLabel.setVisibility(View.GONE);
		} else {
			pageNumberLabel.setVisibility(View.VISIBLE);
		}

		// A maximum of countPages - 1 lets the slider positions match indexes 0 to n-1.
		pageSeekBar.setMax(core.countPages() - 1);

		// When the adapter is limited, the index is shifted to the right end of the slider: with
		// 60 pages and 10 reachable, index 9 becomes 60 - 10 + 9 = 59, the maximum.
		if (core.countPages() == readerView.getAdapter().getCount()) {
			pageSeekBar.setProgress(index);
		} else {
			pageSeekBar.setProgress(core.countPages()
					- readerView.getAdapter().getCount() + index);
		}
	}

	/**
	 * Closes the native document and deletes the decrypted file, so that no plain copy is left
	 * after the activity ends.
	 */
	private void releaseResources() {
		if (core != null)
			core.onDestroy();

		if (filePath != null)
			(new File(filePath)).delete();
	}

	private void setupReader() {
		// openDocument is reached from onCreate on the UI thread, so runOnUiThread runs this at
		// once, and readerView exists when openDocument reads its adapter right after.
		runOnUiThread(new Runnable() {
			public void run() {
				readerView = new MuPDFReaderView(PDFBookActivity.this) {
					@Override
					protected void onDocMotion() {

					}

					@Override
					protected void onHit(MuPDFView.Hit item) {
						MuPDFView pageView = (MuPDFView) readerView
								.getDisplayedView();	

						if (pageView != null) {
							pageView.deselectAnnotation();
						}
					}

					@Override
					protected void onMoveToChild(int i) {
						if (core == null) {
							return;
						}

						updatePageLabel(i);
						super.onMoveToChild(i);
					}

					@Override
					protected void onTapMainDocArea() {
						// A tap only closes an open slider; opening it goes through the page label
						// in onClick.
						if (findViewById(R.id.linSlider).getVisibility() == View.VISIBLE) {
							toggleSlider();
						}
					}
				};
				readerView.setAdapter(new MuPDFPageAdapter(PDFBookActivity.this,
						PDFBookActivity.this, core, new Refreshable() {
							@Override
							public int getCount() {
								// The DRM check runs on the first count only, and its answer is
								// cached until onBookReady clears it.
								if (reversed == null) {
									reversed = BookContentService.getInstance().isDrmValid(content.getUuid());
								}
								
								if (reversed) {
									return Integer.MAX_VALUE;
								} else {
									// Without a valid DRM the reachable pages are limited: 60
									// pages give min(20, 10) = 10, 6 pages give min(2, 3) = 2, and
									// 1 page gives min(2, 0) = 0.
									return core.countPages() > 6 ? Math.min(20, core.countPages() / 6) : Math.min(2, core.countPages() / 2);
								}
							}

							@Override
							public boolean isEnabled() {
								// The adapter learns about the reversed order from the activity.
								return PDFBookActivity.this.isReversed();
							}

							@Override
							public void refresh() {
								// Called when the reader asks for more than the limited pages; it
								// starts the purchase flow once signed in, as the EPUB reader's
								// buy button does.
								if (ensureSignedIn()) {
									loadContent(false);
								}
							}
						}));

				pageSeekBar = ((SeekBar) findViewById(R.id.seekGoto));

				// This first maximum of countPages is replaced by countPages - 1 when
				// updatePageLabel runs at the end of this runnable.
				pageSeekBar.setMax(core.countPages());
				pageSeekBar.setProgress(readerView.getDisplayedViewIndex());
				pageSeekBar
						.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
							@Override
							public void onStopTrackingTouch(SeekBar seekBar) {
								int progress = seekBar.getProgress();
								// In reversed order the slider position is mirrored to get an
								// index. With 60 pages (maximum 59) and 10 reachable, a drop at 20
								// gives 59 - 20 = 39, which is beyond index 9. The thumb then
								// moves to 60 - 10 = 50, and the index becomes 59 - 50 = 9, the
								// furthest reachable page.
								if (isReversed()) {
									progress = seekBar.getMax()
											- seekBar.getProgress();
								}

								if (progress > readerView.getAdapter()
										.getCount() - 1) {
									if (isReversed()) {
										seekBar.setProgress(core.countPages()
												- readerView.getAdapter()
														.getCount());
										progress = seekBar.getMax()
												- seekBar.getProgress();
									} else {
										seekBar.setProgress(readerView
												.getAdapter().getCount() - 1);
									}
								}

								readerView.setDisplayedViewIndex(progress);
							}

							@Override
							public void onStartTrackingTouch(SeekBar seekBar) {

							}

							@Override
							public void onProgressChanged(SeekBar seekBar,
									int progress, boolean fromUser) {

								// The preview label mirrors the position the same way, so it shows
								// the page that a drop at this point would open, out of max + 1
								// pages.
								int p = seekBar.getProgress();
								if (isReversed()) {
									p = seekBar.getMax()
											- seekBar.getProgress();
								}
								sliderLabel.setText(DeviceUtils.toPersianDigits(getString(R.string.page)
										+ " "
										+ String.valueOf(p + 1)
										+ " "
										+ getString(R.string.from)
										+ " "
										+ (seekBar.getMax() + 1)));
							}
						});

				((RelativeLayout) findViewById(R.id.pdf_reader_pdfview))
						.addView(readerView);

				// The reader starts at the last reachable index, which reversed order labels as
				// page 1. openDocument then moves to the saved position.
				int pageCount = isReversed() ? core.countPages() : 0;

				if (isReversed()) {
					if (core.countPages() == readerView.getAdapter().getCount()) {
						pageCount = core.countPages() - 1;
					} else {
						pageCount = readerView.getAdapter().getCount() - 1;
					}
				}

				updatePageLabel(pageCount);
			}
		});
	}

	private void toggleSlider() {
		// The tap time is checked before it is updated, so a double tap or a back press arriving
		// with a tap cannot open and close the panel in one gesture.
		if (wasRecentlyTapped()) return;
		
		lastTapTime = System.currentTimeMillis();
		
		if (sliderPanel.getVisibility() == View.VISIBLE) {
			GeneralUtil.hideSlideUp(sliderPanel);
		} else {
			GeneralUtil.showSlideDown(sliderPanel);
		}
	}

	@Override
	public void showProgress(final boolean show) {
		PDFBookActivity.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				findViewById(R.id.progressOnscreen).setVisibility(
						show ? View.VISIBLE : View.GONE);
			}
		});
	}

	@Override
	public void onBookReady() {
		int i = readerView.getDisplayedViewIndex();
		// Clearing the cache makes the next getCount ask isDrmValid again. The index is read first
		// and set again after the adapter changes, so the reader keeps its page.
		reversed = null;
		((MuPDFPageAdapter)readerView.getAdapter()).notifyDataSetChanged();
		((MuPDFPageAdapter)readerView.getAdapter()).notifyDataSetInvalidated();
		
		readerView.setDisplayedViewIndex(i);
		readerView.refresh(false);
	}
	
	public boolean wasRecentlyTapped() {
		// Math.abs also treats a clock that moved backwards within 400 ms as a recent tap.
		return Math.abs(System.currentTimeMillis() - lastTapTime) < 400;
	}

	public boolean isReversed() {
		// This returns true, so every branch that checks isReversed uses the mirrored page order.
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			android.content.Intent data) {

		switch (requestCode) {
		// Request code 3 is the one used by the bookmark list started from btnBookmark.
		case 3:

			if (resultCode != RESULT_CANCELED) {
				Bookmark bookmark = (Bookmark) data.getExtras().getSerializable(
						"bookmark");
				int newPage = Integer.parseInt(bookmark.getPath());

				// A bookmark beyond the pages the adapter can reach is clamped to its last
				// reachable index.
				if (newPage > (readerView.getAdapter().getCount() - 1)) {
					newPage = readerView.getAdapter().getCount() - 1;
				}

				readerView.setDisplayedViewIndex(newPage);
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	@Override
	public void onBackPressed() {
		if (sliderPanel.getVisibility() == View.VISIBLE) {
			toggleSlider();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.navigation_ok:
			toggleSlider();
			break;
		case R.id.navigation_cancel:
			// restore last seen position
			if (savedPageIndex != -1) readerView.setDisplayedViewIndex(savedPageIndex);
			toggleSlider();
			break;
		case R.id.textPageNumber:
			// The current index is stored before the slider opens, so navigation_cancel can undo a
			// move made by dragging.
			if (readerView != null) savedPageIndex = readerView.getDisplayedViewIndex();
			else return; // possibly not ready yet. so do NOT toggle
			toggleSlider();
			break;
		case R.id.btnAddBookmark:
			BookmarkDialog bD = new BookmarkDialog(PDFBookActivity.this);
			bD.setListener(new BookmarkDialog.BookmarkSaveListener() {
				@Override
				public void onTitleEntered(String title) {
					// The stored bookmark keeps the label text for display and the displayed index
					// as its position, which onActivityResult later parses back.
					BookContentService.getInstance().addBookmark(title, getString(R.string.page) + " " + pageNumberLabel.getText(),
							content.getId(), readerView.getDisplayedViewIndex());
				}
			});
			bD.show();

			break;
		case R.id.btnBookmark:
			Intent intent = new Intent(getBaseContext(),
					BookTocSlidingTabsActivity.class);
			intent.putExtra("content", content);
			startActivityForResult(intent, 3);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		content = (Content) getIntent().getSerializableExtra("content");

		// The book theme is applied before setContentView, so the inflated layout uses it.
		setTheme(R.style.book);
		ThemedActivityHelper.setTranslucentStatus(this);

		setContentView(R.layout.pdf_reader_activity);

		sliderPanel = findViewById(R.id.linSlider);

		((TextView) findViewById(R.id.textTitle)).setText(content.getName());
		pageNumberLabel = (TextView) findViewById(R.id.textPageNumber);
		sliderLabel = (TextView) findViewById(R.id.textSliderNumber);

		findViewById(R.id.btnThumb).setVisibility(View.GONE);
		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				PDFBookActivity.this.finish();
			}
		});

		try {
			// The encrypted book file is found by the content's uuid. When it is missing, a dialog
			// is shown and the activity finishes without opening anything.
			File filePath = FileHelper.getBookFile(content.getUuid());
			if (!filePath.exists()) {
				DialogPal.showAlert(this, getString(R.string.error), getString(R.string.no_file),new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						PDFBookActivity.this.finish();
					}
				});
				return;
			}

			pageHelper = new BookLoader(filePath, BookContentService.getInstance().getDrmKey(content));
			loadPage(0);
		} catch (Throwable t) {
			// Throwable is caught here so that decryption errors, a failed password check and a
			// position that cannot be parsed all end in the same dialog and finish.
			logger.error("onCreate", t);
			DialogPal.showAlert(this, getString(R.string.error), getString(R.string.error_opening_pdf),
					new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							PDFBookActivity.this.finish();
						}
					});
			return;
		}

		// The slider's OK and cancel buttons are wired only when the document opened without an
		// exception.
		View okButton = findViewById(R.id.navigation_ok);
		okButton.setOnClickListener(PDFBookActivity.this);
		View navigation_cancel = findViewById(R.id.navigation_cancel);
		navigation_cancel.setOnClickListener(PDFBookActivity.this);
	}

	@Override
	protected void onDestroy() {
		releaseResources();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The position is saved only once the reader exists, and openDocument reads it back with
		// getLastState on the next open.
		if (readerView != null)
			BookContentService.getInstance().saveLastState(content.getId(),
					readerView.getDisplayedViewIndex());
	}

	@Override
	public void performPickFor(FilePicker filePicker) {
		// This activity never picks files, so any request to pick one ends in an
		// IllegalStateException.
		throw new IllegalStateException();
	}
}
