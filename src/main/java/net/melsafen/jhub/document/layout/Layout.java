package net.melsafen.jhub.document.layout;

import android.graphics.Canvas;

import java.util.List;

/**
 * Node of the laid-out book. A node spans y to y + height in document coordinates, where the
 * document is a column of pages (cells) of equal height. Style values are looked up on the node
 * first and then on its parents, so the root's RenderConfig holds the defaults of the whole book.
 */
public abstract class Layout {
	public float y;
	public float height;

	private Layout parent;
	private RenderConfig style;

	public Layout getParent() {
		return parent;
	}

	public void setParent(Layout parent) {
		this.parent = parent;
	}

	public RenderConfig getRenderConfig() {
		return style;
	}

	public void setStyle(RenderConfig style) {
		this.style = style;
	}

	public Object getStyle(String key, Object defaultValue) {
		for (Layout l = this; l != null; l = l.parent) {
			if (l.style != null && l.style.containsKey(key))
				return l.style.get(key);
		}
		return defaultValue;
	}

	/**
	 * Whether the window from off to off + length overlaps this node; with length 0 whether the
	 * point off lies in it. A node that ends at off is outside.
	 */
	public boolean intersects(float off, float length) {
		return off < y + height && off + length >= y;
	}

	/**
	 * Appends the child indices down to the node that intersects the window (x, y) of intersects.
	 */
	public abstract List<Integer> hitTest(float x, int y, List<Integer> ret);

	/**
	 * Follows a path made by hitTest down from this node.
	 */
	public abstract Layout resolve(List<Integer> pos);

	/**
	 * Places this node at y and sets its height.
	 */
	public abstract void layout(float y);

	/**
	 * Draws the part of this node that lies in the page starting at off.
	 */
	public abstract void draw(Canvas canvas, PageArea pa, float off);
}
