/*
 * Builds styled text in one SpannableStringBuilder while TagSoup reports the HTML to this object
 * as SAX events. An element that takes a span first leaves a zero-width Mark where it starts. When
 * the element ends, the mark is swapped for the real span over the text written since. Block
 * elements add line breaks before and after, and breaks already at the end count toward them.
 * Character runs are whitespace-collapsed before they are appended.
 */
package app.html;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.text.style.BulletSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.QuoteSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.TypefaceSpan;
import android.text.style.UnderlineSpan;

import org.ccil.cowan.tagsoup.Parser;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;

import java.io.StringReader;

/**
 * Turns HTML into styled text for Html2.fromHtml, reading it with TagSoup. Block elements (p,
 * div, headings, lists, blockquote) are set apart by one line break for each separator flag given
 * (as Html.FROM_HTML_SEPARATOR_LINE_BREAK_*), two otherwise. Tags it does not know go to the tag
 * handler; each span it makes passes through the span handler, which may replace it.
 */
class HtmlConverter implements ContentHandler {

	/**
	 * Relative sizes for h1 to h6, indexed by the heading digit minus one.
	 */
	private static final float[] HEADING_SIZES = { 1.5f, 1.4f, 1.3f, 1.2f, 1.1f, 1f };

	private final String source;
	private final Html2.ImageGetter imageGetter;
	private final Html2.TagHandler tagHandler;
	private final Html2.SpanHandler spanHandler;
	private final Parser reader;
	private final int flags;
	private final boolean blockBody;
	private final SpannableStringBuilder out = new SpannableStringBuilder();

	HtmlConverter(Context context, String source, Html2.ImageGetter imageGetter, Html2.TagHandler tagHandler,
			Html2.SpanHandler spanHandler, Parser parser, int flags, Boolean showBlockOnBody) {
		this.source = source;
		this.imageGetter = imageGetter;
		this.tagHandler = tagHandler;
		this.spanHandler = spanHandler;
		this.reader = parser;
		this.flags = flags;
		// A null showBlockOnBody counts as false.
		this.blockBody = showBlockOnBody != null && showBlockOnBody;
	}

	Spanned convert() {
		reader.setContentHandler(this);
		try {
			// Parser failures, checked ones included, reach the caller as RuntimeException.
			reader.parse(new InputSource(new StringReader(source)));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return out;
	}

	/** A mark where an element began, replaced by its span when the element ends. */
	private static class Mark {
		final String tag;
		final Object span;

		Mark(String tag, Object span) {
			this.tag = tag;
			this.span = span;
		}
	}

	private int margin(int flag) {
		// If the element's flag is set in flags, one line break is used; otherwise two.
		return (flags & flag) != 0 ? 1 : 2;
	}

	private void newlines(int count) {
		int have = 0;
		// Newlines already at the end count toward the total, so "abc\n" with a count of 2 gets
		// one more.
		for (int i = out.length() - 1; i >= 0 && have < count && out.charAt(i) == '\n'; i--)
			have++;
		// An empty builder gets no breaks, so a leading block has no blank lines above it.
		if (out.length() == 0)
			return;
		for (; have < count; have++)
			out.append('\n');
	}

	private void open(String tag, Object span) {
		// A zero-length SPAN_MARK_MARK span stays at its start while text is appended after it.
		out.setSpan(new Mark(tag, span), out.length(), out.length(), Spannable.SPAN_MARK_MARK);
	}

	private void close(String tag) {
		Mark[] marks = out.getSpans(0, out.length(), Mark.class);
		// Walks the marks from the end of the array and closes only the first one whose tag
		// matches.
		for (int i = marks.length - 1; i >= 0; i--) {
			if (!marks[i].tag.equals(tag))
				continue;
			int start = out.getSpanStart(marks[i]);
			out.removeSpan(marks[i]);
			Object span = marks[i].span;
			if (spanHandler != null && span != null) {
				// A non-null result from the handler replaces the span; null keeps the original.
				Object replaced = spanHandler.handle(tag, span);
				if (replaced != null)
					span = replaced;
			}
			// An element that enclosed no text gets no span, though its mark is still removed.
			if (span != null && start != out.length())
				out.setSpan(span, start, out.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			return;
		}
	}

	private Object spanFor(String tag, Attributes a) {
		switch (tag) {
		case "b": case "strong":
			return new StyleSpan(Typeface.BOLD);
		case "i": case "em": case "cite": case "dfn":
			return new StyleSpan(Typeface.ITALIC);
		case "u": case "ins":
			return new UnderlineSpan();
		case "s": case "strike": case "del":
			return new StrikethroughSpan();
		case "big":
			return new RelativeSizeSpan(1.25f);
		case "small":
			return new RelativeSizeSpan(0.8f);
		case "sup":
			return new SuperscriptSpan();
		case "sub":
			return new SubscriptSpan();
		case "tt":
			return new TypefaceSpan("monospace");
		case "blockquote":
			return new QuoteSpan();
		case "li":
			return new BulletSpan();
		case "center":
			return new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER);
		case "a":
			// An a tag without href opens a mark with no span.
			return a.getValue("", "href") == null ? null : new Html2.NoCrashUrlSpan(a.getValue("", "href"));
		case "font":
			String color = a.getValue("", "color");
			int c = color == null ? -1 : HtmlColors.parseColor(color);
			// A result of -1 means no span. Otherwise the alpha byte is forced opaque, so
			// 0x00FF0000 becomes 0xFFFF0000.
			return c == -1 ? null : new ForegroundColorSpan(c | 0xFF000000);
		default:
			if (tag.length() == 2 && tag.charAt(0) == 'h' && tag.charAt(1) >= '1' && tag.charAt(1) <= '6')
				return new RelativeSizeSpan(HEADING_SIZES[tag.charAt(1) - '1']);
			return null;
		}
	}

	/** The separator flag of a block element, or 0 when the tag is no block. */
	private int blockFlag(String tag) {
		switch (tag) {
		case "p": return 1;
		case "ul": return 8;
		case "li": return 4;
		case "div": case "center": return 16;
		case "blockquote": return 32;
		// body counts as a block only when showBlockOnBody was true.
		case "body": return blockBody ? 16 : 0;
		// These numbers are the flags that margin tests to choose one break instead of two.
		default: return tag.matches("h[1-6]") ? 2 : 0;
		}
	}

	/**
	 * Names are padded with spaces so that " tag " matches only a whole name; " b " does not match
	 * inside " br ".
	 */
	private static final String KNOWN = " br img b strong i em cite dfn u ins s strike del big small sup sub tt a font"
			+ " html head body span ";

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		String tag = localName.toLowerCase();
		int block = blockFlag(tag);
		if (block != 0)
			newlines(margin(block));
		if (tag.equals("img")) {
			// With no image getter, or a null drawable, the img adds nothing.
			Drawable d = imageGetter == null ? null : imageGetter.getDrawable(attributes.getValue("", "src"), attributes);
			if (d != null) {
				int len = out.length();
				// The object replacement character is the single char that carries the ImageSpan.
				out.append('\uFFFC');
				out.setSpan(new ImageSpan(d, attributes.getValue("", "src")), len, out.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		} else if (block != 0 || KNOWN.contains(" " + tag + " ") || tag.matches("h[1-6]")) {
			Object span = spanFor(tag, attributes);
			open(tag, span);
			if (tag.matches("h[1-6]"))
				open(tag + "b", new StyleSpan(Typeface.BOLD));
		} else if (tagHandler != null) {
			// An unknown tag goes to the tag handler together with the builder and parser, so it
			// can add or mark text itself.
			tagHandler.handleTag(true, tag, attributes, out, reader);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		String tag = localName.toLowerCase();
		if (tag.equals("br")) {
			// br is in KNOWN, so it opened a mark with no span; that mark is removed before the
			// newline goes in.
			close(tag);
			out.append('\n');
			return;
		}
		// img did all its work in startElement and opened no mark.
		if (tag.equals("img"))
			return;
		int block = blockFlag(tag);
		if (block != 0 || KNOWN.contains(" " + tag + " ") || tag.matches("h[1-6]")) {
			if (tag.matches("h[1-6]"))
				close(tag + "b");
			close(tag);
			// The break after a block means "<p>a</p>b" reads as a, then the breaks, then b.
			if (block != 0)
				newlines(margin(block));
		} else if (tagHandler != null) {
			tagHandler.handleTag(false, tag, null, out, reader);
		}
	}

	/** Runs of white space read as one space, as a browser shows them. */
	@Override
	public void characters(char[] ch, int start, int length) {
		StringBuilder sb = new StringBuilder();
		for (int i = start; i < start + length; i++) {
			char c = ch[i];
			if (c == ' ' || c == '\n' || c == '\t' || c == '\r') {
				char prev = sb.length() > 0 ? sb.charAt(sb.length() - 1)
						: out.length() > 0 ? out.charAt(out.length() - 1) : '\n';
				// Whitespace after a space or newline is dropped, so "a  \n b" becomes "a b".
				if (prev != ' ' && prev != '\n')
					sb.append(' ');
			} else {
				sb.append(c);
			}
		}
		out.append(sb);
	}

	@Override
	public void setDocumentLocator(Locator locator) {
	}

	@Override
	public void startDocument() {
	}

	@Override
	public void endDocument() {
	}

	@Override
	public void startPrefixMapping(String prefix, String uri) {
	}

	@Override
	public void endPrefixMapping(String prefix) {
	}

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length) {
	}

	@Override
	public void processingInstruction(String target, String data) {
	}

	@Override
	public void skippedEntity(String name) {
	}
}
