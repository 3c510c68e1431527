/*
 * In-memory model of one page thumbnail in a list: its bitmap, position, page number, selection
 * flag, path, uuid and download progress. It implements Entity but has no table mapping; getId
 * always returns null and setId ignores its argument.
 */
package net.melsafen.jhub.content.model;

import android.graphics.Bitmap;

import app.db.model.Entity;

public class PageThumb implements Entity {

	/**
	 * Download states run from 0 to 6, and a new thumb starts in DOWNLOAD_STATE_NONE.
	 */
	public static final short DOWNLOAD_STATE_NONE = 0;
	public static final short DOWNLOAD_STATE_QUEUE = 1;
	public static final short DOWNLOAD_STATE_STARTED = 2;
	public static final short DOWNLOAD_STATE_SUCCESS = 3;
	public static final short DOWNLOAD_STATE_FAIL = 4;
	public static final short DOWNLOAD_STATE_UPDATE = 5;
	public static final short DOWNLOAD_STATE_ABORT = 6;

	private short downloadState = DOWNLOAD_STATE_NONE;
	public Long getId() {
		return null;
	}
	private Bitmap icon;
	private int index;
	private String pageNumber;
	private boolean selected;
	private String path;
	private long uuid;
	private int percent;

	@Override
	public boolean equals(Object obj) {
		// Two thumbs are equal when their page numbers match; if the other thumb's pageNumber is
		// null this throws NullPointerException.
		return obj instanceof PageThumb && ((PageThumb) obj).pageNumber.equals(pageNumber);
	}

	public int getDownloadPercent() {
		return percent;
	}

	public short getDownloadState() {
		return downloadState;
	}

	public Bitmap getIcon() {
		return icon;
	}

	public int getIndex() {
		return index;
	}

	public String getPageNumber() {
		return pageNumber;
	}

	public String getPath() {
		return path;
	}

	public long getUuid() {
		return uuid;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setDownloadPercent(int percent) {
		this.percent = percent;
	}

	/**
	 * Stores the state as given, with no check that it is one of the DOWNLOAD_STATE constants.
	 */
	public void setDownloadStete(short downloadSate) {
		downloadState = downloadSate;
	}

	public void setIcon(Bitmap icon) {
		this.icon = icon;
	}
	public void setId(Long id) {}

	public void setIndex(int index) {
		this.index = index;
	}

	public void setPageNumber(String index) {
		this.pageNumber = index;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public void setUuid(long uuid) {
		this.uuid = uuid;
	}
}
