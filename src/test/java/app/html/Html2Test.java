/*
 * Checks, under Robolectric, the Spanned that Html2.fromHtml makes from HTML. Paragraphs end with
 * a newline and runs of spaces collapse. Bold and links become spans over the right text, with
 * links made as Html2.NoCrashUrlSpan. A font tag with an empty color adds no color span, and a tag
 * handler can drop a script's content.
 */
package app.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The help and about pages, and hint dialogs, show bundled HTML through Html2. */
@RunWith(RobolectricTestRunner.class)
public class Html2Test {

	@Test
	public void stylesAndLinksBecomeSpansAndBlocksAreSetApart() {
		Spanned s = Html2.fromHtml(RuntimeEnvironment.getApplication(),
				"<p>Read <b>the   terms</b></p><p>at <a href=\"https://example.org/t\">this page</a></p>", 63);
		// The three spaces in "the   terms" collapse to one, and each paragraph ends with a single
		// newline.
		assertEquals("Read the terms\nat this page\n", s.toString());
		StyleSpan bold = s.getSpans(0, s.length(), StyleSpan.class)[0];
		assertEquals(Typeface.BOLD, bold.getStyle());
		// The span covers exactly the bold words, with no trailing newline or space.
		assertEquals("the terms", s.subSequence(s.getSpanStart(bold), s.getSpanEnd(bold)).toString());
		URLSpan link = s.getSpans(0, s.length(), URLSpan.class)[0];
		// Links are made as NoCrashUrlSpan, which is still a URLSpan, so getURL returns the href
		// as written.
		assertTrue(link instanceof Html2.NoCrashUrlSpan);
		assertEquals("https://example.org/t", link.getURL());
	}

	@Test
	public void aFontWithAnEmptyColorKeepsItsTextUncolored() {
		Spanned s = Html2.fromHtml(RuntimeEnvironment.getApplication(), "<p>Note: <font color=\"\">plain</font></p>", 63);
		assertEquals("Note: plain\n", s.toString());
		// No ForegroundColorSpan of any kind is added for the empty color.
		assertEquals(0, s.getSpans(0, s.length(), ForegroundColorSpan.class).length);
	}

	@Test
	public void scriptsAreDroppedByTheirTagHandler() {
		// The fourth argument is null and the fifth is the tag handler. The script's text is
		// dropped, while the space after the closing tag stays, which gives "before after".
		Spanned s = Html2.fromHtml(RuntimeEnvironment.getApplication(), "before<script>var x = 1;</script> after", 63,
				null, new ScriptTagHandler());
		assertEquals("before after", s.toString());
	}
}
