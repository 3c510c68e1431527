package net.melsafen.jhub.views.justifytext;

import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ScaleXSpan;
import android.widget.TextView;

/**
 * Full justification of a TextView: the spaces of every line but the last of a paragraph are
 * widened, each up to getMaxProportion times its width, until the line fills the view.
 */
public class Justifier {

	/** A view that can be justified. */
	public interface Justifiable {
		float getMaxProportion();

		TextView getTextView();
	}

	/** The widening of one space. */
	public static class SpanInfo extends ScaleXSpan {
		public SpanInfo(float proportion) {
			super(proportion);
		}
	}

	/**
	 * Justifies the view's current layout. wordStarts, wordEnds and spans are scratch buffers; a
	 * line with more spaces than they hold is left as it is.
	 */
	public static void justify(Justifiable justified, int[] wordStarts, int[] wordEnds, SpanInfo[] spans) {
		TextView view = justified.getTextView();
		Layout layout = view.getLayout();
		CharSequence text = view.getText();
		if (layout == null || text == null || text.length() == 0)
			return;
		Spannable spannable = text instanceof Spannable ? (Spannable) text : new SpannableString(text);
		for (SpanInfo old : spannable.getSpans(0, spannable.length(), SpanInfo.class))
			spannable.removeSpan(old);
		float width = view.getWidth() - view.getCompoundPaddingLeft() - view.getCompoundPaddingRight();
		TextPaint paint = view.getPaint();
		float space = paint.measureText(" ");
		for (int line = 0; line < layout.getLineCount(); line++) {
			int start = layout.getLineStart(line), end = layout.getLineEnd(line);
			// the last line of a paragraph keeps its natural width
			if (end >= text.length() || text.charAt(end - 1) == '\n')
				continue;
			int count = 0;
			for (int i = start; i < end - 1 && count < wordStarts.length; i++)
				if (text.charAt(i) == ' ') {
					wordStarts[count] = i;
					wordEnds[count] = i + 1;
					count++;
				}
			if (count == 0 || count >= spans.length)
				continue;
			float extra = width - layout.getLineWidth(line);
			if (extra <= 0)
				continue;
			float proportion = Math.min(justified.getMaxProportion(), (space + extra / count) / space);
			for (int k = 0; k < count; k++) {
				spans[k] = new SpanInfo(proportion);
				spannable.setSpan(spans[k], wordStarts[k], wordEnds[k], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		// A plain text is replaced once by a spannable copy; later calls change its spans in place.
		if (spannable != text)
			view.setText(spannable, TextView.BufferType.SPANNABLE);
	}
}
