/*
 * Leaf block for an img element. layout sizes the image from its intrinsic size, the scale mode
 * and the page cell size, moves it down to the next cell when it would straddle a cell boundary,
 * and centers it horizontally. draw then paints the bitmap at that spot relative to the scroll
 * offset.
 */
package net.melsafen.jhub.document.block;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.List;

import net.melsafen.jhub.document.layout.Layout;
import net.melsafen.jhub.document.layout.PageArea;
import net.melsafen.jhub.util.BookProxy;

public class ImageBlock extends Block {
	private String source;
	private int imageHeight, imageWidth;
	private float left, top;
	private String scaleType = "NONE";
	private float scaleX, scaleY;

	/**
	 * The bitmap comes from the BookProxy stored under the jarfile style and is requested on every
	 * draw call.
	 */
	private Bitmap loadBitmap(String src) {
		BookProxy bp = (BookProxy) getStyle("jarfile", null);
		return bp.getImage(src);
	}

	@Override
	public void addChild(Block be) {
	}

	@Override
	public List<Integer> hitTest(float x, int y, List<Integer> ret) {
		return ret;
	}

	@Override
	public Layout resolve(List<Integer> pos) {
		return this;
	}

	@Override
	public void layout(float y) {
		this.y = y;

		float padding_top = (Float) getStyle("p-t", 0.0f);
		// cell_width and cell_height have no default; if getStyle returns null, unboxing throws
		// NullPointerException.
		float cell_width = (Float) getStyle("cell_width", null);
		float cell_height = (Float) getStyle("cell_height", null);
		float padding_top_f = (Float) getStyle("p-t", 0.0f);
		float padding_down = (Float) getStyle("p-d", 0.0f);

		float w = 0, h = 0;
		if ("NONE".equals(scaleType)) {
			w = imageWidth;
			h = imageHeight;
		} else if ("FITXY".equals(scaleType)) {
			w = cell_width;
			h = cell_height - padding_top_f - padding_down - 1;
			scaleX = w / imageWidth;
			scaleY = h / imageHeight;
		} else if ("FIT".equals(scaleType)) {
			w = cell_width;
			float ratio = w / imageWidth;
			h = ratio * imageHeight;
			if (h > cell_height - padding_top_f - padding_down) {
				h = cell_height - padding_top_f - padding_down - 1;
				w = imageWidth * h / imageHeight;
			}
			scaleX = w / imageWidth;
			scaleY = h / imageHeight;
		}

		// move the image to the next cell when it would cross the cell boundary
		float yy = y + padding_top;
		// With cell_height 500, y 450, p-t 10 and h 100, yy is 460; 460 + 100 exceeds 500, so
		// padding_top becomes 10 + 40 + 10 = 60 and the image starts 10 below the cell boundary at
		// 500.
		if (yy % cell_height + h > cell_height)
			padding_top = padding_top + (h - (yy % cell_height + h - cell_height)) + padding_top_f;

		left = cell_width / 2 - w / 2;
		top = padding_top;
		height = padding_top + h + padding_down;
	}

	@Override
	public void draw(Canvas canvas, PageArea pa, float off) {
		// Skipped when the block lies wholly above or below the window that runs from off to off
		// plus the page height.
		if (off > y + height)
			return;
		if (off + pa.height < y)
			return;

		Paint paint = new Paint();
		if ("NONE".equals(scaleType)) {
			canvas.drawBitmap(loadBitmap(source), left, y - off + top, paint);
		} else if ("FIT".equals(scaleType) || "FITXY".equals(scaleType)) {
			// The destination rectangle has the scaled size w by h, and the whole bitmap is
			// stretched into it.
			RectF rectf = new RectF(left, y - off + top, left + imageWidth * scaleX, y - off + top + imageHeight
					* scaleY);
			canvas.drawBitmap(loadBitmap(source), null, rectf, paint);
		}
	}

	public void setImageHeight(int h) {
		imageHeight = h;
	}

	public void setImageWidth(int w) {
		imageWidth = w;
	}

	public void setScaleType(String scaleType) {
		this.scaleType = scaleType;
	}

	public void setSource(String source) {
		this.source = source;
	}

}
