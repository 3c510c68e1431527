package net.melsafen.jhub.document.render;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.melsafen.jhub.document.block.DocumentBlock;
import net.melsafen.jhub.document.block.GroupBlock;
import net.melsafen.jhub.document.layout.PageArea;
import net.melsafen.jhub.document.layout.RenderConfig;
import net.melsafen.jhub.util.ArabicShaper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A chapter is cut into pages of the cell height; the saved position is a block path. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BookRendererTest {

	/** body holding five blocks of 60 px (their top padding). */
	private static DocumentBlock chapter() {
		DocumentBlock root = new DocumentBlock();
		root.setStyle(new RenderConfig());
		GroupBlock body = new GroupBlock();
		root.addChild(body);
		for (int i = 0; i < 5; i++) {
			GroupBlock p = new GroupBlock();
			RenderConfig style = new RenderConfig();
			style.put("p-t", 60f);
			p.setStyle(style);
			body.addChild(p);
		}
		return root;
	}

	private static BookRenderer prepared(DocumentBlock root, float pageHeight) throws Exception {
		final CountDownLatch done = new CountDownLatch(1);
		BookRenderer renderer = new BookRenderer(new PageArea(0, 0, 100, pageHeight), root);
		renderer.setCallback(new BookLoadCallback() {
			@Override
			public void onBookPrepared() {
				done.countDown();
			}
		});
		assertTrue(done.await(5, TimeUnit.SECONDS));
		return renderer;
	}

	@Test
	public void pagesTurnInReadingOrderAndThePositionOutlastsAZoom() throws Exception {
		DocumentBlock root = chapter();
		BookRenderer renderer = prepared(root, 100);

		// 300 px make three pages; at the first one only a following page exists
		assertFalse(renderer.hasNextPage());
		assertTrue(renderer.isPageLoaded());
		renderer.lockPage();
		renderer.lockPage();
		assertFalse(renderer.isPageLoaded());
		renderer.lockPage();
		assertTrue(renderer.hasNextPage());

		// page 3 starts at 200, inside the fourth block (180–240)
		assertEquals(Arrays.asList(0, 3), renderer.getPageNumbers());

		// at half the page height the top of page 4 (200) lies in that block
		BookRenderer zoomed = prepared(root, 50);
		zoomed.setPageNumbers(renderer.getPageNumbers());
		assertEquals(Arrays.asList(0, 3), zoomed.getPageNumbers());
		zoomed.unlockPage();
		assertEquals(Arrays.asList(0, 2), zoomed.getPageNumbers());

		// "the last page" of gotoPage
		zoomed.setInitialPage(1000);
		assertEquals(Arrays.asList(0, 4), zoomed.getPageNumbers());
	}

	/** A text block measures its words shaped: after a digit or a newline a letter takes its isolated or initial form. */
	@Test
	public void aLetterAfterADigitOrANewlineIsShapedAsAWordsStart() {
		assertEquals("\ufe8f1\ufe8f", ArabicShaper.shape("ب1ب", true));
		// the readable form is in display order (left to right): final beh, initial beh, newline, isolated beh
		assertEquals("\ufe90\ufe91\n\ufe8f", ArabicShaper.shape("ب\nبب", true));
	}
}
