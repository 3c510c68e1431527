/*
 * Parses Marita XML strings with MaritaParser and inspects the resulting block tree by index
 * paths. The callback passed to parse sets failed, which the tests read after parsing to tell a
 * broken chapter from a good one. One test checks block kinds, style inheritance and image
 * fitting; the other feeds an unclosed tag.
 */
package net.melsafen.jhub.document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;

import app.log.LoggerFactory;
import net.melsafen.jhub.document.block.DocumentBlock;
import net.melsafen.jhub.document.block.GroupBlock;
import net.melsafen.jhub.document.block.ImageBlock;
import net.melsafen.jhub.document.block.TextBlock;
import net.melsafen.jhub.document.layout.Layout;
import net.melsafen.jhub.listeners.ActionCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A chapter of a jbook (Marita XML) becomes a block tree whose styles pass from parent to child. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MaritaParserTest {

	/**
	 * Set only by the parse callback. JUnit makes a new instance for each test, so it starts false
	 * every time.
	 */
	private boolean failed;

	@Before
	public void logger() {
		LoggerFactory.initialize("JHubApp"); // as the app does at start
	}

	private DocumentBlock parse(String xml) throws Exception {
		MaritaParser parser = new MaritaParser();
		parser.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")), new ActionCallback() {
			@Override
			public void onAction() {
				failed = true;
			}
		});
		return parser.getRoot();
	}

	/**
	 * The first index picks body under the root: (0, 0) is the div, (0, 0, 1) its first image, and
	 * (0, 1) the empty paragraph.
	 */
	private static Layout at(DocumentBlock root, Integer... path) {
		return root.resolve(new ArrayList<Integer>(Arrays.asList(path)));
	}

	@Test
	public void buildsBlocksWithInheritedStylesAndFitsImagesIntoCells() throws Exception {
		DocumentBlock root = parse("<body p-t=\"2\"><div c=\"ff102030\" a=\"c\">"
				+ "<p t-s=\"20\">one <b>two</b></p>"
				+ "<img s=\"a.png\" w=\"200\" h=\"100\" st=\"f\"/>"
				+ "<img s=\"b.png\" w=\"200\" h=\"100\" st=\"f\"/>"
				+ "</div><p/></body>");
		assertFalse(failed);

		assertTrue(at(root, 0) instanceof GroupBlock);
		assertTrue(at(root, 0, 0, 0) instanceof TextBlock);
		assertTrue(at(root, 0, 0, 1) instanceof ImageBlock);
		assertTrue(at(root, 0, 1) instanceof TextBlock);
		Layout p = at(root, 0, 0, 0);
		// Each value comes back in the type of its default. t-s is the paragraph's own 20, c is
		// the div's colour as an int, a is the div's alignment, and p-t is the body's 2, passed
		// down two levels.
		assertEquals(20f, p.getStyle("t-s", 32f));
		assertEquals(0xff102030, p.getStyle("c", 0));
		assertEquals("c", p.getStyle("a", "r"));
		assertEquals(2f, p.getStyle("p-t", 0f));
		// The empty paragraph sets no t-s and no ancestor does either, so the default 0 comes
		// back.
		assertEquals(0f, at(root, 0, 1).getStyle("t-s", 0f));

		// a 200 x 100 image fitted into a cell 100 wide is 100 x 50; one that would cross the end
		// of a cell 150 high starts in the next cell
		root.getRenderConfig().put("cell_width", 100f);
		root.getRenderConfig().put("cell_height", 150f);
		// Zeroing the div's p-t keeps the inherited padding out of the y positions below.
		at(root, 0, 0).getRenderConfig().put("p-t", 0f);
		Layout first = at(root, 0, 0, 1);
		first.layout(0);
		assertEquals(50f, first.height, 0.01f);
		Layout second = at(root, 0, 0, 2);
		second.layout(120);
		assertEquals(150f + 50f, second.y + second.height, 0.01f);
	}

	@Test
	public void aBrokenChapterIsReported() throws Exception {
		parse("<body><p>open");
		assertTrue(failed);
	}
}
