/*
 * Shows a book page by page: the page the BookRenderer draws is recorded into Picture objects, and
 * taps, flings and a two-finger pinch turn or zoom the page. Loading a chapter rebuilds the reader
 * loader and renderer through initReader, often on a background thread. onBookPrepared then runs
 * on the UI thread: it records the pictures, closes progress dialog 0 and carries on with whatever
 * turn was pending. The int animationState is shared by the touch, loading and drawing code, and
 * onDraw chooses what to paint from it. Its values are 0 idle, 1 and 2 showing a frozen picture
 * while loading, 4 and 3 running the left and right push, 5 pinching, and 6 waiting for a zoomed
 * reload.
 */
package net.melsafen.jhub.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Picture;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

import java.util.List;

import app.log.LoggerFactory;
import app.log.LoggerFactory.TagLogger;
import net.melsafen.jhub.R;
import net.melsafen.jhub.content.model.Bookmark;
import net.melsafen.jhub.document.block.DocumentBlock;
import net.melsafen.jhub.document.layout.PageArea;
import net.melsafen.jhub.document.layout.RenderConfig;
import net.melsafen.jhub.document.render.BookLoadCallback;
import net.melsafen.jhub.document.render.BookRenderer;
import net.melsafen.jhub.jbook.activity.ReaderActivity;
import net.melsafen.jhub.layout.PageLayout;
import net.melsafen.jhub.layout.PageLayoutLoader;
import net.melsafen.jhub.service.BookContentService;
import net.melsafen.jhub.util.BookProxy;
import net.melsafen.jhub.util.ReadingSettings;

public class BookView extends View implements View.OnTouchListener, Animation.AnimationListener,
		BookLoadCallback, GestureDetector.OnGestureListener {

	static TagLogger log = LoggerFactory.getInstance().getLogger("BookView");

	/**
	 * The page on screen when idle; nextPicture and transitionPicture keep copies that act as the
	 * other page while a turn is drawn.
	 */
	private Picture currentPicture;
	private Picture nextPicture;
	private Picture transitionPicture;
	private float lastTouchX;
	private float lastTouchY;
	/**
	 * Midpoint between the two fingers when the pinch began; onDraw scales around it.
	 */
	private PointF pinchCenter = new PointF();
	private float pinchStartDistance;
	/**
	 * Scale of the pinch in progress, relative to zoomLevel. It is reset to 1 when a pinch starts
	 * and clamped during ACTION_MOVE.
	 */
	private float pinchScale;
	private DisplayMetrics displayMetrics;

	private int initialPage;
	private List<Integer> pageNumbers;
	public BookRenderer renderer;
	private ReadingSettings settings;
	private PageLayout pageLayout;
	public BookProxy bookFile;
	private DocumentBlock readerLoader;
	/**
	 * Cumulative text scale passed to the renderer as "t-ss". initReader multiplies it by each
	 * committed pinch scale, so it is never reset.
	 */
	private float zoomLevel;

	private GestureDetector gestureDetector;
	/**
	 * State read by onDraw, onTouch and onBookPrepared; the values are listed above the package
	 * line.
	 */
	public volatile int animationState = 0;

	private Animation pushLeftAnimation;
	private Animation pushRightAnimation;

	public BookView(Context context, ReadingSettings settings,
			BookProxy bookProxy) {
		super(context);
		this.settings = settings;
		this.bookFile = bookProxy;

		setFocusable(true);
		setOnTouchListener(this);
		setKeepScreenOn(true);

		// The view is its own gesture listener; only onFling and onSingleTapUp act.
		gestureDetector = new GestureDetector(this);

		zoomLevel = 1;
		initDisplayMetrics();
		// pageLayout depends on displayMetrics, so the metrics must be read first.
		loadPageLayout();
		initAnimations();
	}

	/**
	 * Euclidean distance between pointers 0 and 1, so the event must carry two pointers. For
	 * example, (0,0) and (30,40) give 50.
	 */
	private float pointerDistance(MotionEvent pointer) {
		float x = pointer.getX(0) - pointer.getX(1);
		float y = pointer.getY(0) - pointer.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	private void setMidpoint(PointF p, MotionEvent pointer) {
		p.set((pointer.getX(0) + pointer.getX(1)) / 2, (pointer.getY(0) + pointer
				.getY(1)) / 2);
	}

	private void initAnimations() {
		pushLeftAnimation = AnimationUtils.loadAnimation(getContext(),
				R.anim.push_left);
		pushRightAnimation = AnimationUtils.loadAnimation(getContext(),
				R.anim.push_right);

		// The animations are bound to the full display size, not the view size.
		pushLeftAnimation.initialize(displayMetrics.widthPixels,
				displayMetrics.heightPixels, displayMetrics.widthPixels,
				displayMetrics.heightPixels);

		pushRightAnimation.initialize(displayMetrics.widthPixels,
				displayMetrics.heightPixels, displayMetrics.widthPixels,
				displayMetrics.heightPixels);

		pushLeftAnimation.setAnimationListener(this);
		pushRightAnimation.setAnimationListener(this);
	}

	private void initDisplayMetrics() {
		displayMetrics = new DisplayMetrics();
		((Activity) getContext()).getWindowManager().getDefaultDisplay()
				.getMetrics(displayMetrics);
	}

	/**
	 * Must run before initReader, which reads readerLoader's render config.
	 */
	private void initReaderLoader() {
		readerLoader = bookFile
				.loadChapter((ReaderActivity) getContext());
	}

	/**
	 * Draws only when the renderer reports a loaded page, holding lockPage around the draw;
	 * otherwise an empty picture is recorded.
	 */
	private void recordNextPicture() {
		nextPicture = new Picture();
		Canvas c = nextPicture.beginRecording(getAvailableWidth(),
				getAvailableHeight());
		if (renderer.isPageLoaded()) {
			renderer.lockPage();
			renderer.drawPage(c, 0, 0);
			renderer.unlockPage();
		}
		nextPicture.endRecording();
	}

	/**
	 * Unlike recordNextPicture, this draws without checking isPageLoaded or locking.
	 */
	private void recordCurrentPicture() {
		currentPicture = new Picture();
		Canvas c = currentPicture.beginRecording(getAvailableWidth(),
				getAvailableHeight());
		renderer.drawPage(c, 0, 0);
		currentPicture.endRecording();
	}

	private void dismissPending() {
	}

	@Override
	public void onBookPrepared() {
		// Everything here touches views and pictures, so it is posted to the UI thread from
		// whatever thread calls this callback.
		Runnable r = new Runnable() {

			@Override
			public void run() {
				Log.d("BookView", "Prepared");
				// A saved page path takes precedence; without one, the renderer starts at
				// initialPage.
				if (pageNumbers != null && pageNumbers.size() > 0)
					renderer.setPageNumbers(pageNumbers);
				else
					renderer.setInitialPage(initialPage);

				recordCurrentPicture();

				// A pending turn is completed here. State 1 becomes the left push (4) and state 2
				// the right push (3). A finished pinch (6) returns to idle after the incoming page
				// is recorded.
				switch (animationState) {
				case 0:
					recordNextPicture();
					break;
				case 1:// left
					pushLeftAnimation.start();
					animationState = 4;
					break;
				case 2:// right
					pushRightAnimation.start();
					animationState = 3;
					break;
				case 6: // pinch
					recordNextPicture();
					animationState = 0;
					break;
				default:
					break;
				}

				// The dialog may never have been shown (for example, after a pinch reload the
				// dialog is shown, but not when a settings reload follows no dialog). Failures are
				// logged and ignored.
				try {
					((Activity) getContext()).dismissDialog(0);
				} catch (Exception e) {
					Log.w("BookView", "Unable To Dismiss Progress", e);
				}
				try {
					((Activity) getContext()).removeDialog(0);
				} catch (Exception e) {
					Log.w("BookView", "Unable To Remove Progress", e);
				}

				invalidate();
			}

		};
		((Activity) getContext()).runOnUiThread(r);
	}

	/**
	 * Builds a fresh BookRenderer for the current readerLoader and registers this view as its
	 * BookLoadCallback. The scale multiplies zoomLevel rather than replacing it.
	 */
	public void initReader(float scale, int page, List<Integer> pageNumbers) {
		Log.d("BookView", "initReader");
		zoomLevel *= scale;
		this.initialPage = page;
		this.pageNumbers = pageNumbers;

		RenderConfig loader = readerLoader.getRenderConfig();

		// Text area is the view's inner size minus the layout margins. For example, a width of 720
		// with left and right margins of 30 gives 660.
		loader.put("cell_width", (float) getAvailableWidth()
				- (pageLayout.left + pageLayout.right));
		loader.put("cell_height", (float) getAvailableHeight()
				- (pageLayout.top + pageLayout.bottom));
		loader.put("jarfile", bookFile);
		loader.put("c", Color.BLACK);
		// The integer font-size resource is converted to a float through its string form.
		loader.put("t-s", Float.parseFloat(""
				+ getResources().getInteger(R.integer.book_font_size)));
		loader.put("t-ss", zoomLevel);
		loader.put("t-sm", 0.0f);
		loader.put("t-fs", "n");

		loader.put("f", settings.getFont());
		loader.put("rc", pageLayout.reuseCache);

		PageArea area = new PageArea(pageLayout.left, pageLayout.top,
				getAvailableWidth()
						- (pageLayout.left + pageLayout.right),
				getAvailableHeight()
						- (pageLayout.top + pageLayout.bottom));

		renderer = new BookRenderer(area, readerLoader);
		renderer.setCallback(this);

	}

	public void loadChapter(int sectionId) {
		// Nothing happens if the book refuses the chapter index.
		if (!bookFile.setChapterIndex(sectionId))
			return;

		((Activity) getContext()).showDialog(0);

		// A frozen copy of the current page is shown in state 2 while loading, and is later the
		// outgoing page of the right push started by onBookPrepared.
		transitionPicture = new Picture(currentPicture);

		animationState = 2;
		invalidate();

		final Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				initReaderLoader();
				initReader(1, 0, null);
			}
		});
		// Page size comes from the view size, so loading waits until the view has been laid out.
		if (getWidth() > 0)
			thread.start();
		else
			post(new Runnable() {
				@Override
				public void run() {
					thread.start();
				}
			});
	}

	public void gotoBookmark(Bookmark bookmark) {
		// Runs the bookmark jump directly on the calling thread when the view already has a size;
		// otherwise it is deferred to the message queue.
		if (getWidth() > 0)
			new BookmarkJumpThread(bookmark).run();
		else
			post(new BookmarkJumpThread(bookmark));
	}

	public void applySettings() {
		settings.loadSettings();

		// Bit 4 also reloads the page layout; bit 1 or 4 reloads the current position. For
		// example, flags 5 does both. Flags are cleared in every case.
		int flags = settings.getFlags();
		if ((flags & 1) != 0
				|| (flags & 4) != 0) {
			((ReaderActivity) getContext()).showDialog(0);

			if ((flags & 4) != 0)
				loadPageLayout();

			reloadCurrentPosition();
		}
		settings.clearFlags();
	}

	public void gotoPage(final int page) {
		// Returns without change when bookFile.previousChapter() fails.
		if (!bookFile.previousChapter())
			return;

		((Activity) getContext()).showDialog(0);
		animationState = 1;

		// State 1 makes onDraw show this frozen copy until onBookPrepared starts the left push.
		nextPicture = new Picture(currentPicture);

		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				initReaderLoader();
				initReader(1, page, null);
			}
		});
		thread.start();
	}

	public void loadPageLayout() {
		pageLayout = PageLayoutLoader.forMetrics(displayMetrics).load(
				settings.getTheme());
	}

	public void loadPreviousChapter() {
		// Returns without change when bookFile.nextChapter() fails.
		if (!bookFile.nextChapter())
			return;

		((Activity) getContext()).showDialog(0);

		animationState = 2;
		invalidate();
		transitionPicture = new Picture(currentPicture);

		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				initReaderLoader();
				initReader(1, 0, null);
			}
		});
		thread.start();
	}

	public void goPreviousPage() {
		// The shown page is copied to transitionPicture and replaced by nextPicture. The right
		// push then slides them, and onAnimationEnd records a new nextPicture.
		if (renderer.isPageLoaded()) {
			animationState = 2;
			transitionPicture = new Picture(currentPicture);
			currentPicture = new Picture(nextPicture);

			renderer.lockPage();
			pushRightAnimation.start();
			animationState = 3;
			invalidate();
		} else {
			loadPreviousChapter();
		}
	}

	public void saveProgress() {
		persistPosition();
	}

	public void goNextPage() {
		// The current page is kept as nextPicture, and the renderer's page is recorded as the new
		// current page before the left push starts.
		if (renderer.hasNextPage()) {
			animationState = 1;
			nextPicture = new Picture(currentPicture);

			renderer.unlockPage();
			recordCurrentPicture();
			pushLeftAnimation.start();
			animationState = 4;
			invalidate();
		} else {
			// no earlier page in this chapter: open the previous chapter at its last page
			gotoPage(1000);
		}
	}

	/**
	 * Zero or negative before layout, which is why loading waits for a non-zero width.
	 */
	public int getAvailableHeight() {
		return getHeight() - getPaddingTop() - getPaddingBottom();
	}

	public int getAvailableWidth() {
		return getWidth() - getPaddingLeft() - getPaddingRight();
	}

	public void reloadCurrentPosition() {
		// Reuses the existing readerLoader and the renderer's page path with no new zoom (scale
		// 1).
		initReader(1, 0, renderer.getPageNumbers());
	}

	public void persistPosition() {
		try {
			// Any failure is caught and logged, for example when no content or renderer exists
			// yet.
			BookContentService.getInstance().saveLastStateWithPath(
					bookFile.content.getId().longValue(), bookFile.getChapterIndex(),
					renderer.getPageNumbers());
		} catch (Exception e) {
			log.error("could not save, maybe not inited yet.", e);
		}
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// Only the right push (state 3) needs a new nextPicture afterwards; every push ends idle.
		if (animationState == 3)
			recordNextPicture();
		animationState = 0;
		invalidate();
	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	@Override
	public void onAnimationStart(Animation animation) {

	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (pageLayout != null)
			canvas.drawColor(pageLayout.backgroundColor);

		// States 1 and 2 return early when currentPicture is null.
		switch (animationState) {
		case 0:
			if (currentPicture != null)
				canvas.drawPicture(currentPicture);
			break;
		case 2:
			if (currentPicture == null)
				break;
			canvas.drawPicture(transitionPicture);
			break;
		case 1:
			if (currentPicture == null)
				break;
			canvas.drawPicture(nextPicture);
			break;
		// Right push: the incoming currentPicture sits one width to the left of transitionPicture,
		// and both move with the animation matrix. invalidate keeps frames coming until
		// onAnimationEnd resets the state.
		case 3: {
			Transformation transformOut = new Transformation();

			int sc = canvas.save();
			pushRightAnimation.getTransformation(
					AnimationUtils.currentAnimationTimeMillis(), transformOut);

			Matrix m = transformOut.getMatrix();
			canvas.concat(m);

			canvas.drawPicture(currentPicture, new Rect(
					-transitionPicture.getWidth(), 0, 0, transitionPicture
							.getHeight()));
			canvas.drawPicture(transitionPicture);
			canvas.restoreToCount(sc);
			invalidate();
			break;
		}
		case 6:
		case 5: {
			canvas.save();

			Matrix m = canvas.getMatrix();
			// setScale replaces the whole matrix read from the canvas, so the view's on-screen
			// offset is added back with postTranslate before setMatrix.
			m.setScale(pinchScale, pinchScale, pinchCenter.x, pinchCenter.y);
			int[] outLoc = new int[2];
			getLocationOnScreen(outLoc);
			m.postTranslate(outLoc[0], outLoc[1]);
			canvas.setMatrix(m);
			canvas.drawPicture(currentPicture);
			canvas.restore();
			break;
		}
		// Left push: currentPicture is drawn one width to the right of nextPicture, for example in
		// x 720..1440 for a 720-pixel page, and both slide by the animation matrix.
		case 4: {
			Transformation transformOut = new Transformation();

			int sc = canvas.save();
			pushLeftAnimation.getTransformation(
					AnimationUtils.currentAnimationTimeMillis(), transformOut);
			Matrix m = transformOut.getMatrix();
			canvas.concat(m);
			canvas.drawPicture(currentPicture, new Rect(nextPicture.getWidth(),
					0, nextPicture.getWidth() * 2, nextPicture.getHeight()));
			canvas.drawPicture(nextPicture);
			canvas.restoreToCount(sc);
			invalidate();
			break;
		}
		}
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Flings are ignored during any transition. A positive velocityX (moving right) goes to
		// the previous page, and any other value goes to the next page.
		if (animationState == 0) {
			if (velocityX > 0) {
				goPreviousPage();
			} else {
				goNextPage();
			}
		}
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	/**
	 * Taps on the left half go back and taps on the right half go forward. With a 720-pixel page,
	 * x 200 goes back and x 500 goes forward. A tap exactly at 360 is not handled.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if (currentPicture == null)
			return false;

		if (animationState == 0) {
			if (e.getX() < (currentPicture.getWidth() / 2)) {
				dismissPending();
				goPreviousPage();
				return true;
			} else if (e.getX() > (currentPicture.getWidth() / 2)) {
				dismissPending();
				goNextPage();
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		float x, y;
		// Flings and taps consumed by the gesture detector stop here; everything else falls
		// through to the pinch and move handling.
		if (gestureDetector.onTouchEvent(event)) {
			return true;
		}

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_POINTER_DOWN: {
			if (animationState != 0)
				return true;

			pinchStartDistance = pointerDistance(event);
			// A second finger 10 pixels or closer to the first does not start a pinch.
			if (pinchStartDistance > 10f) {
				setMidpoint(pinchCenter, event);
				pinchScale = 1;
				animationState = 5;
				break;
			}
			break;
		}
		case MotionEvent.ACTION_POINTER_UP: {
			switch (animationState) {
			case 5:
				animationState = 6;
				((Activity) getContext()).showDialog(0);
				// Committing the pinch rebuilds the renderer at zoomLevel times pinchScale and
				// keeps the current page path.
				initReader(pinchScale, 0, renderer.getPageNumbers());
				break;
			}
			return true;
		}
		case MotionEvent.ACTION_UP: {
			switch (animationState) {
			case 5:
				animationState = 6;
				((Activity) getContext()).showDialog(0);
				initReader(pinchScale, 0, renderer.getPageNumbers());
				return true;
			case 0:
				break;
			default:
				return true;
			}
			break;
		}
		case MotionEvent.ACTION_DOWN:
			lastTouchX = event.getX();
			lastTouchY = event.getY();
			return true;
		case MotionEvent.ACTION_MOVE:
			switch (animationState) {
			case 0:
				dismissPending();
				x = event.getX();
				y = event.getY();
				lastTouchX = x;
				lastTouchY = y;
				break;
			case 5:
				float distance = pointerDistance(event);
				if (distance > 10f) {
					// Keeps the total zoom within 0.5 to 5. For example, with zoomLevel 2 and a
					// finger distance growing from 100 to 300, the raw scale 3 would give 6, so it
					// is clamped to 2.5.
					pinchScale = distance / pinchStartDistance;
					if(pinchScale * zoomLevel < 0.5f)
						pinchScale = 0.5f / zoomLevel;
					else if(pinchScale * zoomLevel > 5f)
						pinchScale = 5f / zoomLevel;
				}
				break;
			default:
				return true;
			}
			break;
		default:
			return true;
		}
		invalidate();
		return true;
	}

	/**
	 * Used as a Runnable (run or post), not started as a thread. While the view has no width, it
	 * re-posts itself every 20 ms.
	 */
	class BookmarkJumpThread extends Thread {
		Bookmark bookmark;

		BookmarkJumpThread(Bookmark bookmark) {
			this.bookmark = bookmark;
		}

		public void run() {
			if (getWidth() > 0) {
				loadPageLayout();

				// A null bookmark opens the current chapter from its first page.
				if (bookmark != null)
					bookFile.setChapterIndex(bookmark.getChapter());

				((Activity) getContext()).showDialog(0);

				// Loading runs off the UI thread; onBookPrepared brings the result back.
				new Thread(new Runnable() {

					@Override
					public void run() {
						initReaderLoader();
						List<Integer> pageNumbers = null;
						if (bookmark != null)
							pageNumbers = BookContentService.getInstance()
									.parseBookmarkPath(bookmark);
						initReader(1, 0, pageNumbers);
					}
				}).start();
			} else {
				log.info("delaying rendering...");
				postDelayed(new BookmarkJumpThread(bookmark), 20);
			}
		}
	}
}
