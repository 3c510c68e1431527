/*
 * Builds an encrypted magazine for uuid 88, opens it from the library and checks that tapping a
 * page opens it decrypted and that Next moves on to the following page. The magazine is a jar
 * holding jbook.xml, which lists two chapters, and one PDF entry per page, each page encrypted on
 * its own. The key goes into the DRM catalog through SecurityUtils.pbeCrypt. The thumbnail screen
 * is built from the intent that GeneralUtil.openContent started, then the test waits for both
 * thumbnails. The PDFPaperActivity result carrying whatotdo 1 is then fed back to the thumbnail
 * screen.
 */
package net.melsafen.jhub.jbook.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import net.melsafen.jhub.R;
import net.melsafen.jhub.content.model.Content;
import net.melsafen.jhub.content.model.DRM;
import net.melsafen.jhub.database.dao.DrmCatalog;
import net.melsafen.jhub.service.file.FileHelper;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.util.SecurityUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewsPaperThumbActivityTest {

	@Test
	public void aTappedPageOpensDecryptedAndNextOpensTheFollowingPage() throws Exception {
		// Under ISO-8859-1 each of the 16 characters becomes one byte, giving the 16-byte key that
		// AES-128 needs.
		byte[] key = "paper-key-000088".getBytes("ISO-8859-1");
		// the magazine file: jbook.xml and two page PDFs, encrypted with the magazine's key
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
		// This is the path where the app looks for the book with uuid 88; its folder may not exist
		// yet, so it is created first.
		File book = FileHelper.getBookFile(88L);
		book.getParentFile().mkdirs();
		JarOutputStream jar = new JarOutputStream(new FileOutputStream(book));
		jar.putNextEntry(new JarEntry("jbook.xml"));
		// The chapter paths must match the names of the jar entries written below, and uuid 88
		// must match both the content and the DRM row.
		jar.write(("<jbook version=\"2\"><identification uuid=\"88\" type=\"magazine\"><title value=\"Daily\"/>"
				+ "</identification><toc><chapter title=\"1\" path=\"p1.pdf\"/><chapter title=\"2\" path=\"p2.pdf\"/>"
				+ "</toc></jbook>").getBytes("UTF-8"));
		for (String page : new String[] { "p1.pdf", "p2.pdf" }) {
			ByteArrayOutputStream pdf = new ByteArrayOutputStream();
			PDDocument document = new PDDocument();
			document.addPage(new PDPage());
			document.save(pdf);
			document.close();
			jar.putNextEntry(new JarEntry(page));
			// doFinal encrypts each page whole and leaves the cipher ready for the next page with
			// the same key, so every entry is encrypted separately.
			jar.write(cipher.doFinal(pdf.toByteArray()));
		}
		jar.close();
		DRM drm = new DRM();
		drm.setUuid(88L);
		// The catalog keeps the key as pbeCrypt returns it, not as raw bytes; the %PDF check below
		// passes only if the app gets the AES key back from that row.
		drm.setKey(SecurityUtils.pbeCrypt(key, 1));
		new DrmCatalog().create(drm);
		Content content = new Content(8L);
		content.setUuid(88L);
		content.setType("MAGAZINE");
		content.setName("Daily");
		content.setPublishDate(0L);

		content.setDataFormat(1);
		// opened from the library, as its list does
		Activity library = Robolectric.buildActivity(Activity.class).setup().get();
		// The library activity does not start the screen itself; openContent records the intent,
		// and the thumbnail screen is built from exactly that intent.
		GeneralUtil.openContent(library, content);
		NewsPaperThumbActivity activity = Robolectric.buildActivity(NewsPaperThumbActivity.class,
				shadowOf(library).getNextStartedActivity()).setup().get();
		RecyclerView thumbs = (RecyclerView) activity.findViewById(R.id.recycler_view);
		// the pages are listed on a worker thread, then shown
		for (int i = 0; i < 250 && thumbs.getAdapter().getItemCount() < 2; i++) {
			// This waits at most 250 rounds of 20 ms, or 5 s, running whatever the worker has
			// posted to the main looper, and stops once the adapter holds two pages.
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// A filled adapter does not yet mean that views exist; this extra looper time lets the two
		// item views be laid out before they are counted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(2, thumbs.getChildCount());

		thumbs.getChildAt(0).findViewById(R.id.cardSelector).performClick();

		Intent first = shadowOf(activity).getNextStartedActivity();
		assertEquals(PDFPaperActivity.class.getName(), first.getComponent().getClassName());
		// The first card opens page index 0 and passes a page count of 2, taken from the two
		// chapters in jbook.xml.
		assertEquals(0, first.getIntExtra("index", -1));
		assertEquals(2, first.getIntExtra("numberOfPages", -1));
		// The page file passed as data must begin with the PDF header, which holds only once the
		// encrypted entry has been decrypted before it is written out.
		assertTrue(new String(Files.readAllBytes(new File(first.getData().getPath()).toPath()), "ISO-8859-1").startsWith("%PDF"));

		// the page screen's Next
		shadowOf(activity).receiveResult(first, Activity.RESULT_OK, new Intent().putExtra("whatotdo", 1));

		// whatotdo 1 is the value PDFPaperActivity's Next button returns, and the thumbnail screen
		// answers it by starting index 1.
		assertEquals(1, shadowOf(activity).getNextStartedActivity().getIntExtra("index", -1));
	}
}
