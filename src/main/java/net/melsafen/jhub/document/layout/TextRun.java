package net.melsafen.jhub.document.layout;

import android.graphics.Paint;

/**
 * One word placed by TextBlock.layout: x is its left edge in the cell, y its line's top relative to
 * the block, advance the width plus the gap that follows it.
 */
public class TextRun {
	public String text;
	public Paint paint;
	public float x;
	public float y;
	public float width;
	public float advance;
}
