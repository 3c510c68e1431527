/*
 * Builds a 12-page PDF book for uuid 77, protected with the book's DRM key, whose date limit has
 * passed, and opens it from the library. PDFBookActivity must open the PDF with that key and show
 * only the preview pages, rendered. It must start nothing until the reader is swiped past the last
 * preview page, at which point the sign-in screen is started.
 */
package net.melsafen.jhub.jbook.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.encryption.AccessPermission;
import com.tom_roush.pdfbox.pdmodel.encryption.StandardProtectionPolicy;

import java.io.File;
import java.io.FileOutputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import net.melsafen.jhub.R;
import net.melsafen.jhub.content.model.Content;
import net.melsafen.jhub.content.model.DRM;
import net.melsafen.jhub.database.dao.DrmCatalog;
import net.melsafen.jhub.jstore.activity.SignInUpActivity;
import net.melsafen.jhub.service.file.FileHelper;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.util.SecurityUtils;
import net.melsafen.jpdf.MuPDFReaderView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PDFBookActivityTest {

	@Test
	public void anUnpaidPdfBookOpensWithItsKeyShowsThePreviewAndAsksForSignInPastIt() throws Exception {
		// Under ISO-8859-1 the 16 characters become 16 bytes, and the same bytes turned back into
		// a string are the PDF's user password below.
		byte[] key = "k3y-of-book-0077".getBytes("ISO-8859-1");
		// the book file: a jar with jbook.xml and the PDF, locked with the book's DRM key
		File book = FileHelper.getBookFile(77L);
		book.getParentFile().mkdirs();
		JarOutputStream jar = new JarOutputStream(new FileOutputStream(book));
		jar.putNextEntry(new JarEntry("jbook.xml"));
		jar.write(("<jbook version=\"2\"><identification uuid=\"77\" type=\"pbook\"><title value=\"Atlas\"/>"
				+ "</identification><toc><chapter title=\"Atlas\" path=\"atlas.pdf\"/></toc></jbook>").getBytes("UTF-8"));
		jar.putNextEntry(new JarEntry("atlas.pdf"));
		PDDocument pdf = new PDDocument();
		for (int i = 0; i < 12; i++)
			pdf.addPage(new PDPage());
		// The key serves as the PDF's user password, so the file opens only with it; "owner" is a
		// separate owner password and is not used to open the file.
		pdf.protect(new StandardProtectionPolicy("owner", new String(key, "ISO-8859-1"), new AccessPermission()));
		pdf.save(jar);
		pdf.close();
		jar.close();
		// its key came with a date limit that has passed: not paid
		DRM drm = new DRM();
		drm.setUuid(77L);
		drm.setKey(SecurityUtils.pbeCrypt(key, 1));
		// A limit of 1 lies long before the current clock, so the key counts as expired and the
		// book counts as unpaid.
		drm.setLimitDate(1L);
		new DrmCatalog().create(drm);
		Content content = new Content(7L);
		content.setUuid(77L);
		content.setType("PBOOK");
		content.setName("Atlas");

		// opened from the library, as its list does
		Activity library = Robolectric.buildActivity(Activity.class).setup().get();
		GeneralUtil.openContent(library, content);
		Intent opened = shadowOf(library).getNextStartedActivity();
		// For type PBOOK, openContent must route to PDFBookActivity itself, not to a details
		// screen.
		assertEquals(PDFBookActivity.class.getName(), opened.getComponent().getClassName());
		PDFBookActivity activity = Robolectric.buildActivity(PDFBookActivity.class, opened).setup().get();

		// The view under pdf_reader_pdfview is a container; the reader is its first child.
		MuPDFReaderView reader = (MuPDFReaderView) ((ViewGroup) activity.findViewById(R.id.pdf_reader_pdfview)).getChildAt(0);
		// 12 pages unpaid: min(20, 12 / 6) preview pages
		assertEquals(2, reader.getAdapter().getCount());
		// A drawable on the shown page proves that the protected PDF was opened with the key and
		// rendered.
		assertNotNull(((ImageView) reader.getDisplayedView()).getDrawable());
		// Opening the preview alone must not send the user to sign in.
		assertNull(shadowOf(activity).getNextStartedActivity());

		// right to left: position 0 is the last preview page, and a swipe to the right goes past it
		reader.setDisplayedViewIndex(0);
		// All three events share down time t and move from x 50 to 200 to 400 at a fixed y of 300,
		// a rightward drag of 350 px that asks for the page after index 0.
		long t = SystemClock.uptimeMillis();
		reader.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 300, 0));
		reader.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200, 300, 0));
		reader.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 400, 300, 0));

		// Going past the preview starts the sign-in screen instead of showing more pages.
		assertEquals(SignInUpActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
