/*
 * Opens PDFPaperActivity on a one-page PDF file, as page 0 of a three-page newspaper. It checks
 * that the page is rendered and that only the Next button is enabled. Next does not load a page
 * itself: it finishes with RESULT_OK and whatotdo 1 for the list to act on. Destroying the screen
 * deletes the page file.
 */
package net.melsafen.jhub.jbook.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;

import java.io.File;

import net.melsafen.jhub.R;
import net.melsafen.jhub.content.model.Content;
import net.melsafen.jpdf.MuPDFReaderView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PDFPaperActivityTest {

	@Test
	public void aNewspaperPageShowsAndNextAsksTheListForTheFollowingOne() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// the page as NewsPaperThumbActivity extracts it: a one-page PDF in a temp file
		File page = new File(context.getCacheDir(), "page1.pdf");
		PDDocument document = new PDDocument();
		document.addPage(new PDPage());
		document.save(page);
		document.close();
		Content paper = new Content(5L);
		paper.setName("Daily");
		paper.setPublishDate(0L);
		Intent intent = new Intent(context, PDFPaperActivity.class).setData(Uri.fromFile(page))
				.putExtra("index", 0).putExtra("numberOfPages", 3).putExtra("content", paper);

		ActivityController<PDFPaperActivity> controller = Robolectric.buildActivity(PDFPaperActivity.class, intent).setup();
		PDFPaperActivity activity = controller.get();

		MuPDFReaderView reader = (MuPDFReaderView) ((ViewGroup) activity.findViewById(R.id.pdf_reader_pdfview)).getChildAt(0);
		// The reader counts the pages in the file, which is 1, not the 3 passed as numberOfPages.
		assertEquals(1, reader.getAdapter().getCount());
		assertNotNull(((ImageView) reader.getDisplayedView()).getDrawable());
		assertFalse(activity.findViewById(R.id.btnPre).isEnabled());
		assertTrue(activity.findViewById(R.id.btnNext).isEnabled());

		activity.findViewById(R.id.btnNext).performClick();

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(1, shadowOf(activity).getResultIntent().getIntExtra("whatotdo", 0));
		// The full lifecycle must run through destroy, since the page file is removed only by
		// then.
		controller.pause().stop().destroy();
		assertFalse(page.exists());
	}
}
