/*
 * Leaf block for a p element that wraps its text into lines and positions each word as a TextRun.
 * layout must run after setData and before draw. It reads style keys for width, alignment, font,
 * color and size, breaks the words greedily into lines no wider than the text width, and pushes a
 * line to the next cell when it would cross a cell boundary. It then places the words right to
 * left, widening gaps for justified alignments. draw paints the stored runs shifted by the scroll
 * offset.
 */
package net.melsafen.jhub.document.block;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.List;
import java.util.Vector;

import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.R;
import net.melsafen.jhub.document.FontCache;
import net.melsafen.jhub.document.layout.Layout;
import net.melsafen.jhub.document.layout.PageArea;
import net.melsafen.jhub.document.layout.TextRun;
import net.melsafen.jhub.util.ArabicShaper;

public class TextBlock extends Block {
	// alignment of the text block inside the cell
	private static final int ALIGN_LEFT = 0;
	private static final int ALIGN_RIGHT = 1;
	private static final int ALIGN_CENTER = 2;

	// alignment of the lines inside the text block
	private static final int TAL_LEFT = 0;
	private static final int TAL_RIGHT = 1;
	private static final int TAL_CENTER = 2;
	private static final int TAL_JUST = 3;
	private static final int TAL_FULLJUST = 4;

	private String text;
	/**
	 * Rebuilt from scratch by every layout call and read by draw, so draw needs a prior layout.
	 */
	private Vector<TextRun> runs;

	@Override
	public void addChild(Block be) {
	}

	@Override
	public List<Integer> hitTest(float x, int y, List<Integer> ret) {
		return ret;
	}

	@Override
	public void layout(float y) {
		this.y = y;

		runs = new Vector<TextRun>();
		Vector<String> alines = new Vector<String>();
		// Split on single spaces; the parser has already collapsed whitespace, so words are
		// normally non-empty.
		String[] words = text.split(" ");

		float cwidth = (Float) getStyle("cell_width", null);
		float cheight = (Float) getStyle("cell_height", null);
		float w = ((Float) getStyle("w", 100.0f));
		// w is a percentage of the cell width: a 400 wide cell with w 75 gives a 300 wide text
		// column.
		float textWidth = cwidth * w / 100.0f;

		int alignment;
		// A missing a, or any value other than l, r or c, aligns the column to the right.
		String sa = (String) getStyle("a", "r");
		if (sa.equalsIgnoreCase("l"))
			alignment = ALIGN_LEFT;
		else if (sa.equalsIgnoreCase("r"))
			alignment = ALIGN_RIGHT;
		else if (sa.equalsIgnoreCase("c"))
			alignment = ALIGN_CENTER;
		else
			alignment = ALIGN_RIGHT;

		int talignment;
		String stalign = (String) getStyle("t-a", "j");
		if (stalign.equalsIgnoreCase("l"))
			talignment = TAL_LEFT;
		else if (stalign.equalsIgnoreCase("r"))
			talignment = TAL_RIGHT;
		else if (stalign.equalsIgnoreCase("c"))
			talignment = TAL_CENTER;
		else if (stalign.equalsIgnoreCase("fj"))
			talignment = TAL_FULLJUST;
		else
			talignment = TAL_JUST;

		Float linespace = (Float) getStyle("l-s", null);

		Paint paint = new Paint();
		paint.setAntiAlias(true);

		// BZar is used when f is unset; t-fs b or i derives a bold or italic face from it.
		Typeface tf = FontCache.getTypeface((String) getStyle("f", "BZar"));
		Object obj = getStyle("t-fs", "n");
		if ("b".equals(obj))
			tf = Typeface.create(tf, Typeface.BOLD);
		else if ("i".equals(getStyle("t-fs", "n")))
			tf = Typeface.create(tf, Typeface.ITALIC);

		paint.setTypeface(tf);
		if ((Boolean) getStyle("rc", false)) {
			// The rc flag flips the RGB bits and keeps alpha, so 0xff000000 (black) becomes
			// 0xffffffff (white).
			paint.setColor(0xffffff ^ (Integer) getStyle("c", 0xff000000));
		} else
			paint.setColor((Integer) getStyle("c", 0xff000000));
		// The size is (t-s + t-sm) * t-ss times the ratio of two integer resources. The float cast
		// prevents integer division: a 3 to 2 ratio turns 32 into 48 rather than 32.
		paint.setTextSize((((Float) getStyle("t-s", 32.0f)) + (Float) getStyle("t-sm", 0.0f)) * (Float) getStyle("t-ss", 1.0f)
				* ((float) JHubApp.me.getResources().getInteger(R.integer.font_scale) / JHubApp.me
				.getResources().getInteger(R.integer.font_scale_frac)));

		StringBuffer sb = new StringBuffer();
		float space = measure(paint, " ") * 0.8f; // gap between words, narrower than a full space
		float width = 0;
		// Greedy wrap: a word joins the current line unless it would pass textWidth and the line
		// already holds a word, so an overlong word still gets a line of its own. With textWidth
		// 100, space 8 and three words 40 wide, the width runs 48, then 96, then 96 + 40 overflows
		// and the third word starts a new line at 48.
		for (String word : words) {
			float ww = measure(paint, word);
			if (width + ww > textWidth && sb.length() > 0) {
				alines.addElement(sb.toString().trim());
				sb = new StringBuffer();
				sb.append(word).append(" ");
				width = ww + space;
			} else {
				sb.append(word).append(" ");
				width += ww + space;
			}
		}
		// The last line is always added, so empty text still yields one empty line.
		alines.addElement(sb.toString().trim());

		// Line box height: metrics top is negative, so this is the distance from the top to the
		// bottom of the font.
		float ystep = -paint.getFontMetrics().top + paint.getFontMetrics().bottom;
		float linex, liney = 0;
		for (int i = 0; i < alines.size(); i++) {
			// push the line to the next cell when it would cross the cell boundary
			if ((y + liney) % cheight + ystep > cheight)
				liney += ystep - ((y + liney) % cheight + ystep - cheight);

			String s = alines.elementAt(i);
			String[] ss = s.split(" ");

			// runs are placed right to left, starting at linex
			switch (alignment) {
			case ALIGN_CENTER:
				float off = (cwidth - textWidth) / 2;
				switch (talignment) {
				case TAL_LEFT:
					linex = off + measure(paint, s);
					break;
				case TAL_CENTER:
					linex = off + (textWidth + measure(paint, s)) / 2;
					break;
				case TAL_RIGHT:
				case TAL_JUST:
				case TAL_FULLJUST:
					linex = off + textWidth;
					break;
				default:
					linex = -1;
					break;
				}
				break;
			case ALIGN_RIGHT:
				switch (talignment) {
				case TAL_LEFT:
					linex = cwidth - textWidth + measure(paint, s);
					break;
				case TAL_CENTER:
					linex = cwidth - textWidth + (textWidth + measure(paint, s)) / 2;
					break;
				case TAL_RIGHT:
				case TAL_JUST:
				case TAL_FULLJUST:
					linex = cwidth;
					break;
				default:
					linex = -1;
					break;
				}
				break;
			case ALIGN_LEFT:
				switch (talignment) {
				case TAL_LEFT:
					linex = measure(paint, s);
					break;
				case TAL_CENTER:
					linex = (textWidth + measure(paint, s)) / 2;
					break;
				case TAL_RIGHT:
				case TAL_JUST:
				case TAL_FULLJUST:
					linex = textWidth;
					break;
				default:
					linex = -1;
					break;
				}
				break;
			default:
				linex = -1;
				break;
			}

			float bspace = 0;
			if ((talignment == TAL_JUST || talignment == TAL_FULLJUST) && ss.length > 1) {
				float rawwidth = measure(paint, s);
				bspace = (textWidth - rawwidth) / ((float) ss.length - 1);
			}

			for (int j = 0; j < ss.length; j++) {
				TextRun tr = newRun();
				tr.text = ss[j];
				tr.paint = paint;
				tr.advance = Math.round(measure(tr.paint, tr.text));
				tr.width = tr.advance;

				// TAL_JUST leaves the last line unstretched while TAL_FULLJUST stretches every
				// line; a one-word line is never stretched.
				if (talignment == TAL_JUST && ss.length > 1 && i != alines.size() - 1)
					tr.advance = tr.advance + (space + bspace);
				else if (talignment == TAL_FULLJUST && ss.length > 1)
					tr.advance = tr.advance + (space + bspace);
				else
					tr.advance = tr.advance + space;

				// x is the run's left edge, one width left of the current right edge, so the first
				// word of a line is the rightmost.
				tr.x = linex - tr.width;
				tr.y = liney;

				runs.addElement(tr);

				linex -= tr.advance;
			}
			// l-s multiplies the font spacing; the final height is the total line offset,
			// including any cell-boundary pushes.
			liney += (linespace != null) ? paint.getFontSpacing() * linespace : paint.getFontSpacing();
		}

		height = liney;
	}

	@Override
	public void draw(Canvas canvas, PageArea pa, float off) {
		if (!intersects(off, pa.height))
			return;

		// The line space falls back to the first run's font spacing, or to 10 when there are no
		// runs.
		Float linespace = (Float) getStyle("l-s", null);
		if (runs.size() > 0) {
			if (linespace == null)
				linespace = runs.get(0).paint.getFontSpacing();
		} else
			linespace = 10f;

		for (int i = 0; i < runs.size(); i++) {
			TextRun tr = runs.elementAt(i);
			float x = tr.x;
			float y = tr.y;

			if (y < 0)
				continue;
			if (y > -linespace)
				canvas.drawText(tr.text, x, this.y - off + y - tr.paint.getFontMetrics().top, tr.paint);
			else
				break;
		}
	}

	private float measure(Paint paint, String word) {
		// Each word is shaped before it is measured, so the width is that of its shaped form.
		String nword = ArabicShaper.shape(word, true);
		return paint.measureText(nword);
	}

	public TextRun newRun() {
		return new TextRun();
	}

	@Override
	public Layout resolve(List<Integer> pos) {
		return this;
	}

	@Override
	public void setData(Object data) {
		// Called by the parser when the p closes; any argument that is not a String throws
		// ClassCastException.
		text = (String) data;
	}

}
