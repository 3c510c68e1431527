package net.melsafen.jhub.layout;

/**
 * Page margins in pixels and the colours of a reading theme; reuseCache is set for the dark theme,
 * whose text colour the blocks invert.
 */
public class PageLayout {
	public int left;
	public int top;
	public int right;
	public int bottom;
	public int backgroundColor;
	public boolean reuseCache;
}
