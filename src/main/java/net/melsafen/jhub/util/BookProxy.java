/*
 * Opens a downloaded book or magazine through a BookLoader, built from the book file and a DRM
 * key. It serves chapters, images and the cover from that loader. A cursor, chapterIndex, walks
 * the flattened chapter list for loadChapter, getChapterTitle, nextChapter and previousChapter.
 * extractChapterFile and hasChapterFile instead index the TOC's domChapters list directly. Every
 * method that reads bookLoader needs content of type BOOK or MAGAZINE, because no loader is built
 * for other types.
 */
package net.melsafen.jhub.util;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import net.melsafen.jhub.content.dom.jbook.DOMChapter;
import net.melsafen.jhub.content.dom.jbook.DOMTOC;
import net.melsafen.jhub.content.model.Content;
import net.melsafen.jhub.document.MaritaParser;
import net.melsafen.jhub.document.block.DocumentBlock;
import net.melsafen.jhub.listeners.ActionCallback;
import net.melsafen.jhub.service.BookContentService;
import net.melsafen.jhub.service.file.FileHelper;

public class BookProxy {

    public Content content;
    /**
     * Index into flaternPathChapters, starting at the first chapter and stored as a short.
     */
    private short chapterIndex = 0;
    private BookLoader bookLoader;

    public BookProxy(Content content) throws IOException {
        this.content = content;

        // The key is fetched for every content type, before the type check.
        byte[] drmKey = BookContentService.getInstance().getDrmKey(content);

        if ("BOOK".equals(content.getType()) || "MAGAZINE".equals(content.getType())) {
            File bookFile = FileHelper.getBookFile(content.getUuid());
            bookLoader = new BookLoader(bookFile, drmKey);
        }
    }

    public int getChapterIndex() {
        return chapterIndex;
    }

    public Bitmap getImage(String fileName) {
        return bookLoader.getImage(fileName);
    }

    /**
     * Holds the loader's shared cipher as a lock while reading, so two extractions never use it at
     * once. External chapters are read as stored files and the others through decryption. Data is
     * copied in 10 KB chunks, and both streams are closed in finally blocks. Returns null when no
     * stream opens or on an IOException.
     */
    public File extractChapterFile(int index) {
        try {
            DOMChapter chapter = bookLoader.book.domTOC.domChapters.get(index);
            synchronized (bookLoader.cipher) {
                InputStream inputStream;
                if (chapter.external) {
                    inputStream = bookLoader.openStoredFile(chapter.path);
                } else {
                    inputStream = bookLoader.openDecryptedStream(chapter.path);
                }

                if (inputStream == null) {
                    return null;
                }

                try {
                    File temp = FileHelper.getTempDirectory();
                    FileOutputStream fop = new FileOutputStream(temp);
                    try {
                        byte[] buffer = new byte[10 * 1024];
                        int read;
                        while (-1 != (read = inputStream.read(buffer))) {
                            fop.write(buffer, 0, read);
                        }
                        fop.flush();
                    } finally {
                        fop.close();
                    }
                    return temp;
                } finally {
                    inputStream.close();
                }
            }
        } catch (IOException e) {
            Log.e("BookProxy", "Unable to make copy of file", e);
        }

        return null;
    }

    /**
     * Parses the chapter under the cursor from its decrypted stream; the stream is closed even if
     * parsing throws, and an IOException gives null.
     */
    public DocumentBlock loadChapter(ActionCallback actionCallback) {
        MaritaParser parser = new MaritaParser();
        try {
            InputStream chapterStream = null;
            try {
                chapterStream = bookLoader.openDecryptedStream(bookLoader.book.domTOC.flaternPathChapters.get(chapterIndex).path);
                parser.parse(chapterStream, actionCallback);
                DocumentBlock root = parser.getRoot();
                return root;
            } finally {
                if (chapterStream != null) {
                    chapterStream.close();
                }
            }
        } catch (IOException e) {
            Log.e("BookProxy", "Unable to load file", e);
            return null;
        }
    }

    public String getChapterTitle() {
        return bookLoader.book.domTOC.flaternPathChapters.get(chapterIndex).title;
    }

    /**
     * Stores the index as given, cast to short, and always returns true; later reads use it
     * directly as a list index.
     */
    public boolean setChapterIndex(int index) {
        chapterIndex = (short) index;
        return true;
    }

    public Bitmap getCoverBitmap() {
        return bookLoader.getCover();
    }

    /**
     * Chapters stored inside the book always count as present; external ones need their part file
     * on disk.
     */
    public boolean hasChapterFile(int index) {
        DOMChapter chapter = bookLoader.book.domTOC.domChapters.get(index);
        if (chapter.external) {
            File chapterFile = FileHelper.getBookPartFile(content.getUuid(), chapter.path);
            return chapterFile.exists();
        }
        return true;
    }

    public DOMTOC getTOC() {
        return bookLoader.book.domTOC;
    }

    /**
     * Steps forward and undoes the step when it passes the end. Example: with 5 chapters at index
     * 4, the cursor moves to 5; since 5 <= 5 it goes back to 4 and returns false.
     */
    public boolean nextChapter() {
        chapterIndex++;
        if (bookLoader.book.domTOC.flaternPathChapters.size() <= chapterIndex) {
            chapterIndex--;
            return false;
        }
        return true;
    }

    /**
     * At index 0 the cursor drops to -1, is restored to 0, and false is returned.
     */
    public boolean previousChapter() {
        chapterIndex--;
        if (chapterIndex < 0) {
            chapterIndex++;
            return false;
        }
        return true;
    }
}
