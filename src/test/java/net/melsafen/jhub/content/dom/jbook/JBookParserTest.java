/*
 * Parses an in-memory jbook.xml with JBookParser and checks the DOM it builds: identification,
 * category, database languages and the nested table of contents. The sample includes an unknown
 * element inside toc, a name without post and an external chapter. After parsing, flatternChpters
 * is called on the top-level chapters with depth 0 and fills two flat lists: one of every chapter,
 * and one of the chapters that have a path.
 */
package net.melsafen.jhub.content.dom.jbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import app.log.LoggerFactory;
import net.melsafen.jhub.content.dom.DOMIdentification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** jbook.xml, the manifest of a book file, read at import (BookImporter) and by the reader (BookLoader). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class JBookParserTest {

	private static final String JBOOK = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<jbook version=\"2\">"
			+ "<identification uuid=\"4711\" type=\"magazine\">"
			+ "<title value=\"Kelileh\" lang=\"fa\"/>"
			+ "<author><name value=\"Nasrollah\" post=\"writer\"/><name value=\"Monshi\"/></author>"
			+ "<publish publisher=\"Amir\" year=\"1390\" month=\"07\" day=\"01\" isbn=\"964\"/>"
			+ "</identification>"
			+ "<catagory><subject id=\"5\" title=\"story\"/></catagory>"
			+ "<database path=\"db\"><source lang=\"ar\" dir=\"rtl\"/><target lang=\"fa\" dir=\"rtl\"/></database>"
			+ "<toc>"
			+ "<chapter title=\"Preface\" path=\"c0.xml\"/>"
			+ "<chapter title=\"Part one\"><chapter title=\"Lion\" path=\"c1.xml\"/>"
			+ "<chapter title=\"Ox\" path=\"c2.xml\" external=\"true\"/></chapter>"
			+ "<unknown><x/></unknown>"
			+ "</toc></jbook>";

	@Test
	public void readsTheBookTreeAndFlattensTheChapters() throws Exception {
		LoggerFactory.initialize("JHubApp"); // as the app does at start
		JBookParser parser = new JBookParser();
		parser.parse(new ByteArrayInputStream(JBOOK.getBytes("UTF-8")));
		DOMJBook book = parser.getBook();

		assertEquals(2, book.version);
		DOMIdentification id = book.domIdentification;
		assertEquals(4711, id.uuid);
		assertEquals("magazine", id.type);
		assertEquals("Kelileh", id.domTitle.value);
		assertEquals(2, id.domAuthor.domNames.size());
		assertEquals("writer", id.domAuthor.domNames.get(0).post);
		assertNull(id.domAuthor.domNames.get(1).post);
		assertEquals("Amir", id.domPublish.publisher);
		// The date fields join to 1390/07/01, so month and day keep the leading zeros from the
		// XML.
		assertEquals("1390/07/01", id.domPublish.year + "/" + id.domPublish.getMonth() + "/" + id.domPublish.getDay());
		assertEquals("story", book.domCatagory.domSubjects.get(0).title);
		assertEquals("rtl", book.domDataBase.domTarget.dir);

		DOMTOC toc = book.domTOC;
		// Only Preface and Part one count at the top level; the unknown element and its child are
		// skipped.
		assertEquals(2, toc.domChapters.size());
		assertTrue(toc.domChapters.get(1).domChapters.get(1).external);
		// Flattening goes depth first from indent 0. The full list is Preface, Part one, Lion, Ox,
		// so index 2 is Lion at indent 1. Part one has no path, which leaves c0, c1 and c2 in the
		// path list.
		toc.flatternChpters(toc.domChapters, 0);
		assertEquals(3, toc.flaternPathChapters.size());
		assertEquals("c2.xml", toc.flaternPathChapters.get(2).path);
		assertEquals(4, toc.flaternChapters.size());
		assertEquals(1, toc.flaternChapters.get(2).indent);
	}
}
