/*
 * Writes a book jar that holds only jbook.xml, together with a hand-built DRM blob, and imports
 * them. It checks that the import fails with a ServiceException caused by a SecurityException. It
 * also checks that no content row and no book file for uuid 77 are left behind.
 */
package net.melsafen.jhub.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.exception.ServiceException;
import net.melsafen.jhub.service.BookContentService;
import net.melsafen.jhub.service.file.FileHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A book file that the store's key did not sign is refused at import. */
@RunWith(RobolectricTestRunner.class)
public class BookImporterTest {

	@Test
	public void anUnsignedBookIsNotImported() throws Exception {
		File dir = Files.createTempDirectory("dl").toFile();
		// The jar is named after the uuid, "77", inside the temporary download folder passed to
		// importBook.
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(dir, "77")))) {
			jar.putNextEntry(new JarEntry("jbook.xml"));
			jar.write(("<jbook version=\"2\"><identification uuid=\"77\" type=\"book\"><title value=\"Copy\"/>"
					+ "</identification><toc><chapter title=\"1\" path=\"c1.xml\"/></toc></jbook>").getBytes("UTF-8"));
		}
		ByteArrayOutputStream blob = new ByteArrayOutputStream();
		DataOutputStream drm = new DataOutputStream(blob);
		// DataOutputStream writes big-endian: an 8-byte long, two 4-byte ints and a 2-byte short,
		// then 16 bytes, 34 bytes in all; the short 16 equals the count of bytes that follow it.
		drm.writeLong(Long.MAX_VALUE);
		drm.writeInt(0);
		drm.writeInt(0);
		drm.writeShort(16);
		drm.write(new byte[16]);

		try {
			new BookImporter(JHubApp.me.getAssets()).importBook(dir, "77", blob.toByteArray());
			// This is reached only if the import returns normally, which the test treats as a
			// failure.
			fail();
		} catch (ServiceException e) {
			assertTrue(e.getCause() instanceof SecurityException);
		}
		// The refusal must leave nothing behind: no content row and no book file where the app
		// keeps book 77.
		assertNull(BookContentService.getInstance().getContent(77L));
		assertFalse(FileHelper.getBookFile(77L).exists());
	}
}
