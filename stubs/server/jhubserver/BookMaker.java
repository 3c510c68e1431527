package jhubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.tom_roush.pdfbox.cos.COSDictionary;
import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDResources;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.common.PDStream;
import com.tom_roush.pdfbox.pdmodel.encryption.AccessPermission;
import com.tom_roush.pdfbox.pdmodel.encryption.StandardProtectionPolicy;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertPath;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

/**
 * Stand-in (stubs/server) for the store's book packager: makes, from the catalogue's text, the file
 * that the store delivers for a book, magazine, e-book or PDF book, in the app's own book format: a
 * jar with jbook.xml (identification, author, publish date, table of contents), a cover
 * (images/cover.jpg) and the chapters, signed with the key in jbook-signer.p12 whose certificate
 * the app's asset keystore strec/jbook.pk.bks holds.
 * <ul>
 * <li>BOOK: one chapter XML (body and paragraphs) per chapter, AES-encrypted with the item's key.</li>
 * <li>MAGAZINE (format 1): one page PDF per chapter, AES-encrypted with the item's key, and a thumbnail
 * for each page.</li>
 * <li>a BOOK whose "format" is EBOOK: an EPUB 2 (container, OPF, NCX, one XHTML file per chapter) in the
 * same jar.</li>
 * <li>a BOOK whose "format" is PBOOK: one PDF, a page per chapter, locked with the item's key as its
 * password.</li>
 * </ul>
 * The store sells all three kinds of book as BOOK; the app learns the format from jbook.xml.
 * The key (16 random bytes per item, made at first use) is what the DRM answer hands out. Chapters
 * are the item's "chapters" (title and text), else one chapter with its title and "file" text.
 */
public class BookMaker {

	static final List<String> TYPES = Arrays.asList("BOOK", "MAGAZINE");

	private final File signer;
	private final Map<Long, byte[]> keys = new ConcurrentHashMap<>();
	private final Map<Long, byte[]> files = new ConcurrentHashMap<>();

	/** dir: the folder of the catalogue, which holds the signing key. */
	BookMaker(File dir) {
		signer = new File(dir, "jbook-signer.p12");
	}

	byte[] key(long uuid) {
		return keys.computeIfAbsent(uuid, u -> {
			byte[] key = new byte[16];
			new SecureRandom().nextBytes(key);
			return key;
		});
	}

	synchronized byte[] file(JsonObject item) throws Exception {
		long uuid = item.get("uuid").getAsLong();
		byte[] file = files.get(uuid);
		if (file == null) {
			file = sign(entries(item, key(uuid)));
			files.put(uuid, file);
		}
		return file;
	}

	private Map<String, byte[]> entries(JsonObject item, byte[] key) throws Exception {
		String type = item.has("format") ? item.get("format").getAsString() : item.get("type").getAsString();
		List<String[]> chapters = chapters(item);
		Map<String, byte[]> entries = new java.util.LinkedHashMap<>();
		StringBuilder toc = new StringBuilder();
		String[] paths = new String[chapters.size()];
		for (int i = 0; i < chapters.size(); i++) {
			paths[i] = "MAGAZINE".equals(type) ? "p" + (i + 1) + ".pdf" : "EBOOK".equals(type) ? "OEBPS/c" + (i + 1) + ".xhtml"
					: "PBOOK".equals(type) ? "book.pdf" : "c" + (i + 1) + ".xml";
			if (!"PBOOK".equals(type) || i == 0)
				toc.append("<chapter title=\"").append(xml("PBOOK".equals(type) ? title(item) : chapters.get(i)[0]))
						.append("\" path=\"").append(paths[i]).append("MAGAZINE".equals(type) ? "\" icon=\"p" + (i + 1) + ".jpg" : "")
						.append("\"/>");
		}
		String[] date = new app.calendar.SafeDateFormat("yyyy/MM/dd").format(new java.util.Date(java.time.LocalDate
				.parse(item.get("date").getAsString(), java.time.format.DateTimeFormatter.BASIC_ISO_DATE)
				.atStartOfDay(java.time.ZoneOffset.UTC).toInstant().toEpochMilli())).split("/");
		String author = item.has("author") ? item.get("author").getAsString() : title(item);
		entries.put("jbook.xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<jbook version=\""
				+ ("MAGAZINE".equals(type) ? 1 : 2) + "\"><identification uuid=\"" + item.get("uuid").getAsLong()
				+ "\" type=\"" + type.toLowerCase() + "\"><title value=\"" + xml(title(item)) + "\"/><author><name value=\""
				+ xml(author) + "\" post=\"write\"/></author><publish publisher=\"" + xml(author) + "\" year=\"" + date[0] + "\" month=\""
				+ date[1] + "\" day=\"" + date[2] + "\"/></identification><toc>" + toc + "</toc></jbook>")
				.getBytes(StandardCharsets.UTF_8));
		entries.put("images/cover.jpg", encrypt(cover(item), key));
		for (int i = 0; "MAGAZINE".equals(type) && i < chapters.size(); i++) // the pages' thumbnails
			entries.put("images/p" + (i + 1) + ".jpg", encrypt(cover(item), key));
		if ("PBOOK".equals(type)) {
			entries.put("book.pdf", pdf(chapters, new String(key, StandardCharsets.ISO_8859_1)));
		} else if ("EBOOK".equals(type)) {
			epub(item, chapters, paths, entries);
		} else {
			for (int i = 0; i < chapters.size(); i++)
				entries.put(paths[i], encrypt("MAGAZINE".equals(type) ? pdf(chapters.subList(i, i + 1), null)
						: ("<body><p t-s=\"26\">" + xml(chapters.get(i)[0]) + "</p><p>" + xml(chapters.get(i)[1])
								+ "</p></body>").getBytes(StandardCharsets.UTF_8), key));
		}
		return entries;
	}

	private static List<String[]> chapters(JsonObject item) {
		List<String[]> list = new ArrayList<>();
		for (JsonElement e : item.has("chapters") ? item.getAsJsonArray("chapters") : new JsonArray())
			list.add(new String[] { e.getAsJsonObject().get("title").getAsString(), e.getAsJsonObject().get("text").getAsString() });
		if (list.isEmpty())
			list.add(new String[] { title(item), item.get("file").getAsString() });
		return list;
	}

	private static void epub(JsonObject item, List<String[]> chapters, String[] paths, Map<String, byte[]> entries) {
		StringBuilder manifest = new StringBuilder("<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>");
		StringBuilder spine = new StringBuilder();
		StringBuilder nav = new StringBuilder();
		for (int i = 0; i < chapters.size(); i++) {
			String href = paths[i].substring("OEBPS/".length());
			manifest.append("<item id=\"c").append(i + 1).append("\" href=\"").append(href)
					.append("\" media-type=\"application/xhtml+xml\"/>");
			spine.append("<itemref idref=\"c").append(i + 1).append("\"/>");
			nav.append("<navPoint id=\"n").append(i + 1).append("\" playOrder=\"").append(i + 1).append("\"><navLabel><text>")
					.append(xml(chapters.get(i)[0])).append("</text></navLabel><content src=\"").append(href).append("\"/></navPoint>");
			entries.put(paths[i], ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>"
					+ xml(chapters.get(i)[0]) + "</title></head><body><h2>" + xml(chapters.get(i)[0]) + "</h2><p>"
					+ xml(chapters.get(i)[1]) + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
		}
		entries.put("META-INF/container.xml", ("<?xml version=\"1.0\"?>\n<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
				+ "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>")
				.getBytes(StandardCharsets.UTF_8));
		entries.put("OEBPS/content.opf", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"id\">"
				+ "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>" + xml(title(item)) + "</dc:title><dc:language>en</dc:language>"
				+ "<dc:identifier id=\"id\">" + item.get("uuid").getAsLong() + "</dc:identifier></metadata><manifest>" + manifest
				+ "</manifest><spine toc=\"ncx\">" + spine + "</spine></package>").getBytes(StandardCharsets.UTF_8));
		entries.put("OEBPS/toc.ncx", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\">"
				+ "<docTitle><text>" + xml(title(item)) + "</text></docTitle><navMap>" + nav + "</navMap></ncx>").getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * A PDF with a page per chapter (title, then the text in lines), locked with the password if one
	 * is given. The text is in the standard Helvetica (not embedded), written into each page's
	 * content stream directly: pdfbox-android reads font metrics and CMaps only through Android
	 * assets, which a server has not.
	 */
	private static byte[] pdf(List<String[]> chapters, String password) throws Exception {
		try (PDDocument document = new PDDocument()) {
			COSDictionary helvetica = new COSDictionary();
			helvetica.setItem(COSName.TYPE, COSName.FONT);
			helvetica.setItem(COSName.SUBTYPE, COSName.TYPE1);
			helvetica.setItem(COSName.BASE_FONT, COSName.getPDFName("Helvetica"));
			helvetica.setItem(COSName.ENCODING, COSName.WIN_ANSI_ENCODING);
			for (String[] chapter : chapters) {
				PDPage page = new PDPage(new PDRectangle(300, 400));
				COSDictionary fonts = new COSDictionary();
				fonts.setItem(COSName.getPDFName("F1"), helvetica);
				PDResources resources = new PDResources();
				resources.getCOSObject().setItem(COSName.FONT, fonts);
				page.setResources(resources);
				StringBuilder text = new StringBuilder("BT /F1 18 Tf 24 360 Td (" + pdfText(chapter[0]) + ") Tj /F1 12 Tf");
				for (String line : lines(chapter[1], 40))
					text.append(" 0 -18 Td (").append(pdfText(line)).append(") Tj");
				page.setContents(new PDStream(document, new java.io.ByteArrayInputStream(
						text.append(" ET").toString().getBytes(StandardCharsets.ISO_8859_1))));
				document.addPage(page);
			}
			if (password != null)
				document.protect(new StandardProtectionPolicy(password + "-owner", password, new AccessPermission()));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			document.save(out);
			return out.toByteArray();
		}
	}

	private static String pdfText(String text) {
		return text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
	}

	private static List<String> lines(String text, int width) {
		List<String> lines = new ArrayList<>();
		StringBuilder line = new StringBuilder();
		for (String word : text.split(" ")) {
			if (line.length() > 0 && line.length() + word.length() >= width) {
				lines.add(line.toString());
				line.setLength(0);
			}
			line.append(line.length() > 0 ? " " : "").append(word);
		}
		lines.add(line.toString());
		return lines;
	}

	/** A plain JPEG cover in the item's colour. */
	private static byte[] cover(JsonObject item) throws Exception {
		BufferedImage img = new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB);
		int rgb = new Color(Integer.parseInt(item.get("color").getAsString(), 16)).getRGB();
		for (int x = 0; x < 60; x++)
			for (int y = 0; y < 80; y++)
				img.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}

	private static byte[] encrypt(byte[] data, byte[] key) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
		return cipher.doFinal(data);
	}

	/** The entries as a jar, signed (SHA-256 with RSA) by the book-signing key. */
	private byte[] sign(Map<String, byte[]> entries) throws Exception {
		File unsigned = File.createTempFile("book", ".jar");
		try {
			try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(unsigned))) {
				for (Map.Entry<String, byte[]> e : entries.entrySet()) {
					zip.putNextEntry(new ZipEntry(e.getKey()));
					zip.write(e.getValue());
				}
			}
			char[] password = "stand-in".toCharArray();
			KeyStore store = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(signer)) {
				store.load(in, password);
			}
			// The JDK's jar signer (jdk.security.jarsigner, Java 9 on), reached by name: the build compiles for Java 8.
			Class<?> builder = Class.forName("jdk.security.jarsigner.JarSigner$Builder");
			Object build = builder.getConstructor(PrivateKey.class, CertPath.class).newInstance(store.getKey("jbook", password),
					CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(store.getCertificateChain("jbook"))));
			build = builder.getMethod("digestAlgorithm", String.class).invoke(build, "SHA-256");
			build = builder.getMethod("signatureAlgorithm", String.class).invoke(build, "SHA256withRSA");
			Object jarSigner = builder.getMethod("build").invoke(build);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (ZipFile zip = new ZipFile(unsigned)) {
				jarSigner.getClass().getMethod("sign", ZipFile.class, java.io.OutputStream.class).invoke(jarSigner, zip, out);
			}
			return out.toByteArray();
		} finally {
			Files.deleteIfExists(unsigned.toPath());
		}
	}

	private static String title(JsonObject item) {
		return item.get("title").getAsString();
	}

	private static String xml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
