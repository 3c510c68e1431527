/*
 * Converts an HTML string into a styled Spanned by running the TagSoup parser with a shared
 * HTMLSchema and handing it to HtmlConverter, along with the caller's image getter, tag handler
 * and span handler. Every fromHtml overload fills its missing arguments with null and ends in the
 * seven-argument form. The nested interfaces are the hooks a caller can supply. NoCrashUrlSpan is
 * a link span whose click does not throw ActivityNotFoundException.
 */
package app.html;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;

import org.ccil.cowan.tagsoup.HTMLSchema;
import org.ccil.cowan.tagsoup.Parser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;

public class Html2 {

    public interface SpanHandler {
        Object handle(String str, Object obj);
    }

    public interface TagHandler {
        /**
         * In ScriptTagHandler the boolean is true for an opening tag and false for a closing one,
         * and the Editable is the text built so far.
         */
        void handleTag(boolean z, String str, Attributes attributes, Editable editable, XMLReader xMLReader);
    }

    public interface ImageGetter {
        /**
         * UrlImageGetter implements this by returning a placeholder drawable at once and filling
         * it in after a background download.
         */
        Drawable getDrawable(String str, Attributes attributes);
    }

    @SuppressLint({"ParcelCreator"})
    public static class NoCrashUrlSpan extends URLSpan {
        public NoCrashUrlSpan(String url) {
            super(url);
        }

        // The base click launches an intent for the URL; only ActivityNotFoundException is caught,
        // so any other exception still propagates.
        public void onClick(View widget) {
            try {
                super.onClick(widget);
            } catch (ActivityNotFoundException e) {
                // no activity can open the link; ignore the click
            }
        }
    }

    /**
     * The schema is built once, on the first access of SchemaHolder.schema, because Java runs a
     * class's static initializer lazily and under its own lock; every parser then reuses that one
     * object.
     */
    private static class SchemaHolder {
        private static final HTMLSchema schema = new HTMLSchema();
    }

    public static Spanned fromHtml(Context context, String html, int flags) {
        return fromHtml(context, html, flags, null);
    }

    public static Spanned fromHtml(Context context, String html, int flags, ImageGetter imageGetter) {
        return fromHtml(context, html, flags, imageGetter, null);
    }

    public static Spanned fromHtml(Context context, String html, int flags, ImageGetter imageGetter, TagHandler tagHandler) {
        return fromHtml(context, html, flags, imageGetter, tagHandler, null, null);
    }

    public static Spanned fromHtml(Context context, String html, int flags, ImageGetter imageGetter, TagHandler tagHandler, SpanHandler spanHandler, Boolean showBlockOnBody) {
        // Null input returns a null result, so callers must handle null; an empty string still
        // goes through the converter.
        if (html == null) {
            return null;
        }
        // A fresh Parser per call keeps conversions independent; only the schema object is shared.
        Parser parser = new Parser();
        try {
            parser.setProperty("http://www.ccil.org/~cowan/tagsoup/properties/schema", SchemaHolder.schema);
            return new HtmlConverter(context, html, imageGetter, tagHandler, spanHandler, parser, flags, showBlockOnBody).convert();
        } catch (SAXNotRecognizedException e) {
            throw new RuntimeException(e);
        } catch (SAXNotSupportedException e2) {
            throw new RuntimeException(e2);
        }
    }

    public static Spanned fromHtml(Context context, String html, int flags, ImageGetter imageGetter, TagHandler tagHandler, Boolean showBlockOnBody) {
        return fromHtml(context, html, flags, imageGetter, tagHandler, null, showBlockOnBody);
    }
}
