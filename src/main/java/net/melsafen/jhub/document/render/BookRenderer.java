package net.melsafen.jhub.document.render;

import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.List;

import net.melsafen.jhub.document.block.DocumentBlock;
import net.melsafen.jhub.document.layout.Layout;
import net.melsafen.jhub.document.layout.PageArea;

/**
 * Lays a chapter out on its own thread and draws it page by page; page n is the cell from
 * n * area.height. Pages run in reading order of a right-to-left book: lockPage turns to the
 * following page and unlockPage back to the one before, and hasNextPage tells whether one lies
 * before (the next one to the right on screen).
 */
public class BookRenderer {
	private final PageArea area;
	private final DocumentBlock root;
	private BookLoadCallback callback;
	private boolean prepared;
	private int pageCount;
	private int page;

	public BookRenderer(PageArea area, DocumentBlock root) {
		this.area = area;
		this.root = root;
		new Thread(new Runnable() {
			@Override
			public void run() {
				prepare();
			}
		}).start();
	}

	private void prepare() {
		root.layout(0);
		BookLoadCallback cb;
		synchronized (this) {
			pageCount = Math.max(1, (int) Math.ceil(root.height / area.height));
			prepared = true;
			cb = callback;
		}
		if (cb != null)
			cb.onBookPrepared();
	}

	/**
	 * The callback is told at once when the layout is already done.
	 */
	public void setCallback(BookLoadCallback callback) {
		boolean now;
		synchronized (this) {
			this.callback = callback;
			now = prepared;
		}
		if (now)
			callback.onBookPrepared();
	}

	/**
	 * Whether the page after the current one is laid out.
	 */
	public synchronized boolean isPageLoaded() {
		return prepared && page < pageCount - 1;
	}

	public synchronized boolean hasNextPage() {
		return prepared && page > 0;
	}

	public synchronized void lockPage() {
		if (page < pageCount - 1)
			page++;
	}

	public synchronized void unlockPage() {
		if (page > 0)
			page--;
	}

	/**
	 * Pages past the end (e.g. 1000 for "the last one") go to the last page.
	 */
	public synchronized void setInitialPage(int initialPage) {
		page = Math.max(0, Math.min(initialPage, pageCount - 1));
	}

	/**
	 * Draws the current page with its top left corner at the area's corner moved by (x, y).
	 */
	public void drawPage(Canvas canvas, int x, int y) {
		float off;
		synchronized (this) {
			off = page * area.height;
		}
		int sc = canvas.save();
		canvas.translate(area.left + x, area.top + y);
		canvas.clipRect(0, 0, area.width, area.height);
		root.draw(canvas, area, off);
		canvas.restoreToCount(sc);
	}

	/**
	 * Child indices of the block at the top of the current page; they outlast a new layout at
	 * another size, unlike the page number.
	 */
	public synchronized List<Integer> getPageNumbers() {
		return root.hitTest(page * area.height, 0, new ArrayList<Integer>());
	}

	/**
	 * Goes to the first page whose top lies in the block of the path, so that getPageNumbers gives
	 * the same path again; to the page where the block starts when no page top lies in it.
	 */
	public synchronized void setPageNumbers(List<Integer> pageNumbers) {
		Layout block = root.resolve(new ArrayList<Integer>(pageNumbers));
		int first = (int) Math.ceil(block.y / area.height);
		setInitialPage(first * area.height < block.y + block.height ? first : (int) (block.y / area.height));
	}
}
