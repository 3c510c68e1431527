package net.melsafen.jpdf;
/*
 * Stand-in (stubs/lib) for the native PDF library's core (MuPDFCore over JNI, under
 * net.melsafen.jpdf, served by no registry): opens a PDF file, takes its password, counts and draws
 * its pages, handing on to pdfbox-android (com.tom-roush:pdfbox-android).
 */

import android.content.Context;
import android.graphics.Bitmap;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.encryption.InvalidPasswordException;
import com.tom_roush.pdfbox.rendering.PDFRenderer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

public class MuPDFCore {

    private final File file;
    private PDDocument document;
    private PDFRenderer renderer;

    /** A file that is no PDF throws; one that needs a password stays locked until it is given. */
    public MuPDFCore(Context context, String path) throws IOException {
        PDFBoxResourceLoader.init(context);
        file = new File(path);
        try {
            open(null);
        } catch (InvalidPasswordException e) {
            document = null;
        }
    }

    private void open(String password) throws IOException {
        document = password == null ? PDDocument.load(file) : PDDocument.load(file, password);
        renderer = new PDFRenderer(document);
    }

    /** The page count; -1 (unknown) while a locked document waits for its password. */
    public int countPages() {
        return document != null ? document.getNumberOfPages() : -1;
    }

    public boolean needsPassword() {
        return document == null;
    }

    /** The password's bytes are used as they are (ISO-8859-1 maps each byte to one char). */
    public boolean authenticatePassword(byte[] password) {
        if (password == null)
            return false;
        try {
            open(new String(password, Charset.forName("ISO-8859-1")));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public void onDestroy() {
        try {
            if (document != null)
                document.close();
        } catch (IOException e) {
            // the file is going away anyway
        }
        document = null;
    }

    /** Draws page index (0-based) scaled to the given width. */
    synchronized Bitmap drawPage(int index, int width) throws IOException {
        float scale = width / document.getPage(index).getMediaBox().getWidth();
        return renderer.renderImage(index, scale);
    }
}
