package net.melsafen.jhub.document.layout;

/**
 * Rectangle of the view that a page is drawn into; its width and height are the cell size.
 */
public class PageArea {
	public float left;
	public float top;
	public float width;
	public float height;

	public PageArea(float left, float top, float width, float height) {
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
	}
}
