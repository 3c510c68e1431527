/*
 * Static helpers for an XmlPullParser. They test whether the current event is a start or end tag,
 * optionally with a given name, and look up attribute values by name. The IgnoringPrefix variants
 * compare only the part after the first colon, so a namespace prefix in the document does not
 * affect matching.
 */
package app.media.watch;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class XmlParserUtils {

    /**
     * Example: "ns:lang" becomes "lang", a name without a colon is returned unchanged, and only
     * the first colon splits, so "a:b:c" gives "b:c".
     */
    private static String stripPrefix(String name) {
        int prefixSeparatorIndex = name.indexOf(':');
        return prefixSeparatorIndex == -1 ? name : name.substring(prefixSeparatorIndex + 1);
    }

    public static String findAttributeValue(XmlPullParser parser, String attributeName) {
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            // The match is exact and case-sensitive; the first matching attribute wins, and null
            // means none matched.
            if (parser.getAttributeName(i).equals(attributeName)) {
                return parser.getAttributeValue(i);
            }
        }
        return null;
    }

    public static boolean isEndTag(XmlPullParser parser) throws XmlPullParserException {
        return parser.getEventType() == XmlPullParser.END_TAG;
    }

    public static String findAttributeValueIgnoringPrefix(XmlPullParser parser, String attributeName) {
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            if (stripPrefix(parser.getAttributeName(i)).equals(attributeName)) {
                return parser.getAttributeValue(i);
            }
        }
        return null;
    }

    public static boolean isStartTag(XmlPullParser parser) throws XmlPullParserException {
        return parser.getEventType() == XmlPullParser.START_TAG;
    }

    public static boolean isEndTagNamed(XmlPullParser parser, String name) throws XmlPullParserException {
        // Checking the event type first short-circuits, so getName is only compared on tag events,
        // where it has a name.
        return isEndTag(parser) && parser.getName().equals(name);
    }

    public static boolean isStartTagNamed(XmlPullParser parser, String name) throws XmlPullParserException {
        return isStartTag(parser) && parser.getName().equals(name);
    }

    public static boolean isStartTagNamedIgnoringPrefix(XmlPullParser parser, String name) throws XmlPullParserException {
        return isStartTag(parser) && stripPrefix(parser.getName()).equals(name);
    }
}
