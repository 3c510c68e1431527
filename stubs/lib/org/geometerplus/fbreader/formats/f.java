/*
 * Opens the zip again for each call and reads the container, package, spine and table of contents
 * with regular expressions and a pull parser, keeping only plain text: styles, images and links
 * inside the chapters are dropped, unlike the engine's own EPUB reader, which keeps them in its
 * text model.
 */
package org.geometerplus.fbreader.formats;

import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.geometerplus.fbreader.book.Book;
import org.geometerplus.fbreader.bookmodel.BookModel;
import org.geometerplus.zlibrary.core.drm.FileEncryptionInfo;
import org.geometerplus.zlibrary.core.filesystem.ZLFile;
import org.geometerplus.zlibrary.text.model.ZLTextModel;
import org.xmlpull.v1.XmlPullParser;

/**
 * Stand-in (stubs/lib) for the e-book text engine's format plugin, under the obfuscated name its
 * callers use; this one reads EPUB: a zip whose META-INF/container.xml names the OPF package. The
 * package gives title, language, the spine (the XHTML files in reading order) and the NCX table of
 * contents. The text model holds one plain-text paragraph per block element of the spine files.
 * a(book) lists the encrypted files (META-INF/encryption.xml), b(file) the file the book is read
 * from (the same file).
 */
public class f {
    private final File file;
    private final String opfPath;

    private f(File file, String opfPath) {
        this.file = file;
        this.opfPath = opfPath;
    }

    static f forFile(File file) {
        try (ZipFile zip = new ZipFile(file)) {
            String opf = null;
            final String container = read(zip, "META-INF/container.xml");
            if (container != null) {
                opf = attribute(container, "rootfile", "full-path");
            }
            if (opf == null || zip.getEntry(opf) == null) {
                return null;
            }
            return new f(file, opf);
        } catch (IOException e) {
            return null;
        }
    }

    public ZLFile b(ZLFile f) throws a_2 {
        if (!file.isFile()) {
            throw new a_2("missing " + file);
        }
        return f;
    }

    public List<FileEncryptionInfo> a(Book book) {
        final List<FileEncryptionInfo> list = new ArrayList<FileEncryptionInfo>();
        try (ZipFile zip = new ZipFile(file)) {
            final String xml = read(zip, "META-INF/encryption.xml");
            if (xml != null) {
                for (Map<String, String> tag : tags(xml, "EncryptionMethod")) {
                    list.add(new FileEncryptionInfo(tag.get("Algorithm")));
                }
            }
        } catch (IOException e) {
            // an unreadable file lists nothing
        }
        return list;
    }

    /**
     * Only the first title and language elements are read into the book; authors, series and tags,
     * which the engine's reader also fills in, are left out here.
     */
    public void readMetainfo(Book book) throws a_2 {
        try (ZipFile zip = new ZipFile(file)) {
            final String opf = read(zip, opfPath);
            book.setTitle(element(opf, "title"));
            book.setLanguage(element(opf, "language"));
        } catch (IOException e) {
            throw new a_2(e.toString());
        }
    }

    /** Reads the spine into one text model and the NCX into the table of contents. */
    public BookModel readModel(Book book) throws a_2 {
        try (ZipFile zip = new ZipFile(file)) {
            final String opf = read(zip, opfPath);
            final String base = opfPath.contains("/") ? opfPath.substring(0, opfPath.lastIndexOf('/') + 1) : "";
            final Map<String, Map<String, String>> manifest = new HashMap<String, Map<String, String>>();
            for (Map<String, String> item : tags(opf, "item")) {
                manifest.put(item.get("id"), item);
            }
            final List<String> paragraphs = new ArrayList<String>();
            final Map<String, Integer> fileStarts = new LinkedHashMap<String, Integer>();
            for (Map<String, String> ref : tags(opf, "itemref")) {
                final Map<String, String> item = manifest.get(ref.get("idref"));
                if (item == null) {
                    continue;
                }
                final String xhtml = read(zip, base + item.get("href"));
                fileStarts.put(item.get("href"), paragraphs.size());
                if (xhtml != null) {
                    paragraphs.addAll(paragraphs(xhtml));
                }
            }
            final BookModel model = new BookModel(book, new ZLTextModel(null, paragraphs), fileStarts);
            String ncxHref = null;
            for (Map<String, String> item : manifest.values()) {
                if ("application/x-dtbncx+xml".equals(item.get("media-type"))) {
                    ncxHref = item.get("href");
                }
            }
            final String ncx = ncxHref != null ? read(zip, base + ncxHref) : null;
            if (ncx != null) {
                readToc(ncx, model);
            }
            return model;
        } catch (IOException e) {
            throw new a_2(e.toString());
        }
    }

    private static void readToc(String ncx, BookModel model) throws IOException {
        try {
            final XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(ncx));
            final List<org.geometerplus.fbreader.bookmodel.a_2> open = new ArrayList<org.geometerplus.fbreader.bookmodel.a_2>();
            open.add(model.a);
            String label = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "navPoint".equals(parser.getName())) {
                    label = null;
                } else if (event == XmlPullParser.START_TAG && "text".equals(parser.getName()) && label == null) {
                    label = parser.nextText().trim();
                } else if (event == XmlPullParser.START_TAG && "content".equals(parser.getName())) {
                    final String src = parser.getAttributeValue(null, "src");
                    final org.geometerplus.fbreader.bookmodel.a_2 parent = open.get(open.size() - 1);
                    // Each entry points to the first paragraph of its file, because paragraphOf
                    // drops the part after '#'; the engine resolves such anchors to the paragraph
                    // they name.
                    open.add(new org.geometerplus.fbreader.bookmodel.a_2(parent, label != null ? label : "", model.paragraphOf(src)));
                } else if (event == XmlPullParser.END_TAG && "navPoint".equals(parser.getName()) && open.size() > 1) {
                    open.remove(open.size() - 1);
                }
            }
        } catch (org.xmlpull.v1.XmlPullParserException e) {
            throw new IOException(e);
        }
    }

    private static List<String> paragraphs(String xhtml) {
        String body = xhtml.replaceAll("(?is)<head.*?</head>", "");
        body = body.replaceAll("(?i)</(p|div|h[1-6]|li|tr|blockquote)>|<br\\s*/?>", "\n").replaceAll("<[^>]*>", "");
        final List<String> list = new ArrayList<String>();
        for (String line : body.split("\n")) {
            final String text = line.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
                    .replace("&quot;", "\"").replace("&#160;", " ").replace("&amp;", "&").trim();
            if (text.length() > 0) {
                list.add(text);
            }
        }
        return list;
    }

    private static String element(String xml, String name) {
        final java.util.regex.Matcher m = java.util.regex.Pattern.compile("<(?:\\w+:)?" + name + "[^>]*>([^<]*)<").matcher(xml);
        return m.find() ? m.group(1).trim() : "";
    }

    private static String attribute(String xml, String tag, String name) {
        final List<Map<String, String>> list = tags(xml, tag);
        return list.isEmpty() ? null : list.get(0).get(name);
    }

    private static List<Map<String, String>> tags(String xml, String tag) {
        final List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        final java.util.regex.Matcher m = java.util.regex.Pattern.compile("<(?:\\w+:)?" + tag + "\\s([^>]*)>").matcher(xml);
        while (m.find()) {
            final Map<String, String> attrs = new HashMap<String, String>();
            final java.util.regex.Matcher a = java.util.regex.Pattern.compile("([\\w:-]+)\\s*=\\s*\"([^\"]*)\"").matcher(m.group(1));
            while (a.find()) {
                attrs.put(a.group(1), a.group(2));
            }
            list.add(attrs);
        }
        return list;
    }

    private static String read(ZipFile zip, String name) throws IOException {
        final ZipEntry entry = zip.getEntry(name);
        if (entry == null) {
            return null;
        }
        try (InputStream in = zip.getInputStream(entry)) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}
