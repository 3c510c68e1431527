/*
 * Removes the contents of script elements from converted HTML text. An opening script tag leaves a
 * zero-length marker span at the current end of the text, and the closing tag deletes everything
 * from that marker to the end. Other tags are only logged.
 */
package app.html;

import app.log.LoggerFactory;

import android.text.Editable;
import android.text.Spanned;

import org.xml.sax.Attributes;
import org.xml.sax.XMLReader;

public class ScriptTagHandler implements Html2.TagHandler {
    private LoggerFactory.TagLogger logger = LoggerFactory.getInstance().getLogger("TagHandler");

    private class ScriptSpan {
    }

    /**
     * Scans the getSpans array from its end and returns the first span of the given type whose
     * flags are exactly SPAN_MARK_MARK, or null if there is none.
     */
    private Object findLastSpan(Editable text, Class kind) {
        Object[] objs = text.getSpans(0, text.length(), kind);
        if (objs.length == 0) {
            return null;
        }
        for (int i = objs.length; i > 0; i--) {
            if (text.getSpanFlags(objs[i - 1]) == Spanned.SPAN_MARK_MARK) {
                return objs[i - 1];
            }
        }
        return null;
    }

    @Override
    public void handleTag(boolean opening, String tag, Attributes attributes, Editable content, XMLReader xmlReader) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("handleTag: ");
        stringBuilder.append(opening ? "opening " : "closing ");
        stringBuilder.append(tag);
        logger.debug(stringBuilder.toString());
        if (!tag.equalsIgnoreCase("script")) {
            return;
        }
        if (opening) {
            // SPAN_MARK_MARK keeps this zero-length span at the point where the tag opened while
            // later text is appended after it, which the closing branch relies on.
            content.setSpan(new ScriptSpan(), content.length(), content.length(), Spanned.SPAN_MARK_MARK);
            return;
        }
        // drop everything written since the opening script tag
        content.delete(content.getSpanStart(findLastSpan(content, ScriptSpan.class)), content.length());
    }
}
