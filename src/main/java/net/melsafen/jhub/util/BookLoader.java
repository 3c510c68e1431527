/*
 * Opens a book stored as a jar archive, builds a cipher from the given key and the app's own
 * package path, and parses the jbook.xml entry into a DOMJBook whose table of contents is
 * flattened once during construction. Images are read through the cipher, decoded into bitmaps and
 * kept in a weak cache keyed by name. Other entries and stored book parts are returned as streams
 * or copied out. Each jar access opens a fresh JarFile that is closed only when the returned
 * stream is closed, so callers must close every stream they receive.
 */
package net.melsafen.jhub.util;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.WeakHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

import app.log.LoggerFactory;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.content.dom.jbook.DOMJBook;
import net.melsafen.jhub.content.dom.jbook.DOMTOC;
import net.melsafen.jhub.content.dom.jbook.JBookParser;
import net.melsafen.jhub.service.file.FileHelper;

public class BookLoader {

	static LoggerFactory.TagLogger logger = LoggerFactory.getInstance().getLogger("JBookLoader");
	public File file;
	public Cipher cipher;
	
	/**
	 * Entries are held weakly by their URI key, so a cached holder can disappear once no other
	 * reference to that key string remains; loadBitmap then treats it as a cache miss.
	 */
	private WeakHashMap<String, BitmapHolder> bitmapCache = new WeakHashMap<String, BitmapHolder>();

	public byte[] key;
	public DOMJBook book;

	/**
	 * A null or empty key fails before the file is touched. The cipher is built before the book is
	 * parsed, and if building it fails initCipher only logs, so cipher can be null afterwards.
	 */
	public BookLoader(File dir, String path, byte[] key) throws IOException {
		if (key == null || key.length == 0)
			throw new IllegalArgumentException("Key is null or empty");

		this.key = key;

		this.file = new File(dir, path);
		initCipher(key);
		parseBook();
	}

	public BookLoader(File path, byte[] key) throws IOException {
		if (key == null || key.length == 0)
			throw new IllegalArgumentException("Key is null or empty");

		this.key = key;
		
		path.getName();
		
		this.file = path;
		initCipher(key);
		parseBook();
	}
	
	/**
	 * Resolves the installed package's source path and passes it with the key to the native
	 * helper. A missing package becomes a RuntimeException that the outer catch logs and swallows,
	 * so in every failure case cipher stays unset.
	 */
	private void initCipher(byte[] key) {
		if (key == null)
			key = readKeyFromJar();
		try {
			PackageManager manager = JHubApp.me.getPackageManager();
			ApplicationInfo appInfo;
			try {
				appInfo = manager.getApplicationInfo(JHubApp.me.getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
				logger.error("prepareDecoder", e);
				throw new RuntimeException("Unable to locate assets, aborting...");
			}
			logger.debug(appInfo.sourceDir);
			this.cipher = MelsafenNativeTools.prepareCipher(key, appInfo.sourceDir);
		} catch (Exception e) {
			logger.error("BookLoader", e);
		}
	}

	/**
	 * The returned stream owns the JarFile: its close also closes the archive. If anything fails
	 * before the stream is returned, the archive is closed here and the error is rethrown.
	 */
	private InputStream openJarEntry(String path) throws IOException {
		final JarFile jarFile = new JarFile(file);
		try {
			JarEntry jentry = jarFile.getJarEntry(path);
			return new FilterInputStream(jarFile.getInputStream(jentry)) {
				@Override
				public void close() throws IOException {
					try {
						super.close();
					} finally {
						jarFile.close();
					}
				}
			};
		} catch (IOException e) {
			jarFile.close();
			throw e;
		} catch (RuntimeException e) {
			jarFile.close();
			throw e;
		}
	}

	/**
	 * Reads the whole password.key entry in 1 KB chunks. Any IOException is logged and null is
	 * returned.
	 */
	private byte[] readKeyFromJar() {
		InputStream key;
		try {
			key = openJarEntry("password.key");
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] temp = new byte[1024];
			int count;
			while (-1 != (count = key.read(temp)))
				baos.write(temp, 0, count);
			key.close();
			return baos.toByteArray();
		} catch (IOException e) {
			logger.error("Unable to load InJarPassword", e);
		}
		return null;
	}

	/**
	 * The stream is closed even when parsing throws. An IOException is logged and rethrown, so
	 * construction fails. The flattening call receives the top-level chapter list and 0.
	 */
	private void parseBook() throws IOException {
		JBookParser parser = new JBookParser();

		InputStream xmlStream = null;
		try {
			try {
				xmlStream = openJarEntry("jbook.xml");
				parser.parse(xmlStream);
			} finally {
				if (xmlStream != null)
					xmlStream.close();
			}
		} catch (IOException e) {
			logger.error("Unable to load jbook.xml", e);
			throw e;
		}
		this.book = parser.getBook();

		DOMTOC toc = book.domTOC;
		toc.flatternChpters(toc.domChapters, 0);
	}
	
	public Bitmap getCover() {
		return getImage("cover.jpg");
	}
	
	public Bitmap getImage(String name) {
		return loadBitmap("images/", name);
	}
	
	/**
	 * A holder whose bitmap has been recycled is evicted and the image is reloaded. A holder whose
	 * bitmap is null, left by an earlier failed decode, is returned as null without a retry.
	 */
	public Bitmap loadBitmap(String pathPart, String uri) {

		BitmapHolder oldHolder = bitmapCache.get(uri);
		if (oldHolder!=null) {
			Bitmap oldBitmap = oldHolder.getBitmap();

			if (oldBitmap!=null && oldBitmap.isRecycled()) {
				bitmapCache.remove(uri);
				oldHolder = null;
			}
		}
		
		if (oldHolder != null) {
			return oldHolder.getBitmap();
		}
			
		try {
			InputStream stream = null;

			// Decoding is serialized on the shared cipher because a Cipher instance keeps state
			// while it decrypts a stream, so two concurrent reads through it would interfere.
			synchronized (cipher) {
				try {
					stream = openDecryptedStream(pathPart + uri);
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inPurgeable = true;
					Bitmap bmp;
					
					try {
						bmp = BitmapFactory.decodeStream(stream, null, options);
					} catch (OutOfMemoryError e) {
						logger.error("getBitmap", e);
						bmp = null;
					}

					BitmapHolder holder = new BitmapHolder();
					holder.setBitmap(bmp);
					bitmapCache.put(uri, holder);
					
					return bmp;
				} finally {
					if (stream != null)
						stream.close();
				}
			}
		} catch (IOException e) {
			logger.error("Unable to load image " + uri, e);
			return null;
		}
	}

	/**
	 * Copies the raw bytes of the jar entry at the chapter's path into the file returned by
	 * FileHelper.getTempDirectory, in 32 KB chunks, and returns that file's absolute path, or null
	 * on IOException.
	 */
	public String decryptChapterToFile(int chapterIndex) {
		try {
			
			File tmpFile = FileHelper.getTempDirectory();
			
			FileOutputStream os = new FileOutputStream(tmpFile);
			
			InputStream stream = null;
			try {
				stream = openJarEntry(book.domTOC.domChapters.get(chapterIndex).path);
				
				byte[] buffer = new byte[32768];

				int count;
				while (-1 != (count = stream.read(buffer)))
					os.write(buffer, 0, count);
				
				os.flush();
			} finally {
				// The output is closed first, and the input is closed even if closing the output
				// throws.
				try {
					os.close();
				} finally {
					if (stream != null)
						stream.close();
				}
			}
			
			return tmpFile.getAbsolutePath();
		} catch (IOException e) {
			logger.error("Unable to decrypt and make pdf for pbook");
		}
		
		return null;
	}

	/**
	 * Opens a book part stored outside the jar, located by the book's uuid and the name, and
	 * decrypts it through the shared cipher. Any failure is logged and null is returned.
	 */
	public InputStream openStoredFile(String name) {
		try {
			File bookPartFile = FileHelper.getBookPartFile(book.domIdentification.uuid, name);
			FileInputStream fis = new FileInputStream(bookPartFile);
			return new CipherInputStream(fis, this.cipher);
		} catch (Exception e) {
			logger.error("Unable to load and decode file " + name, e);
		}
		return null;
	}
	
	/**
	 * Falls back to the password.key entry inside the jar only when key is null.
	 */
	public byte[] getKey() {
		if (this.key==null)
			return readKeyFromJar();
		return this.key;
	}

	/**
	 * Scales the cover to exactly 150 by 200 regardless of its aspect ratio. For example, a 600 by
	 * 1000 cover gets factors 0.25 and 0.2.
	 */
	public Bitmap getCoverThumbnail() {
		Bitmap coverImage = getImage("cover.jpg");
		if (coverImage == null)
			return null;
		int width = coverImage.getWidth();
		int height = coverImage.getHeight(); 
		
		int newWidth = 150;
		int newHeight = 200;
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap resizedBitmap = Bitmap.createBitmap(coverImage, 0, 0, width, height, matrix, true);
		return resizedBitmap; 
	}

	/**
	 * Unlike loadBitmap, this does not lock the cipher. Any failure is logged and null is
	 * returned.
	 */
	public InputStream openDecryptedStream(String name) {
		try {
			InputStream stream = openJarEntry(name);
			return new CipherInputStream(stream, this.cipher);
		} catch (Exception e) {
			logger.error("Unable to load and decode file " + name, e);
		}
		return null;
	}
}
