/*
 * Turns a color name or a numeric string into an int color. Names are matched case-insensitively
 * against a fixed table; anything else goes through NumberParser, and text that is neither falls
 * back to -1.
 */
package app.html;

import java.util.HashMap;
import java.util.Locale;

class HtmlColors {
    /**
     * Keys are lowercase, which is why parseColor lowercases its input; the table is filled once
     * in the static block and only read after that.
     */
    private static final HashMap<String, Integer> COLORS = new HashMap<>();

    static {
        COLORS.put("black", Integer.valueOf(-16777216));
        COLORS.put("darkgray", Integer.valueOf(-12303292));
        COLORS.put("gray", Integer.valueOf(-7829368));
        COLORS.put("lightgray", Integer.valueOf(-3355444));
        COLORS.put("white", Integer.valueOf(-1));
        COLORS.put("red", Integer.valueOf(-65536));
        COLORS.put("green", Integer.valueOf(-16711936));
        COLORS.put("blue", Integer.valueOf(-16776961));
        COLORS.put("yellow", Integer.valueOf(-256));
        COLORS.put("cyan", Integer.valueOf(-16711681));
        COLORS.put("magenta", Integer.valueOf(-65281));
        // aqua, fuchsia and the grey spellings reuse the values of cyan, magenta and the gray
        // spellings.
        COLORS.put("aqua", Integer.valueOf(-16711681));
        COLORS.put("fuchsia", Integer.valueOf(-65281));
        COLORS.put("darkgrey", Integer.valueOf(-12303292));
        COLORS.put("grey", Integer.valueOf(-7829368));
        COLORS.put("lightgrey", Integer.valueOf(-3355444));
        COLORS.put("lime", Integer.valueOf(-16711936));
        COLORS.put("maroon", Integer.valueOf(-8388608));
        COLORS.put("navy", Integer.valueOf(-16777088));
        COLORS.put("olive", Integer.valueOf(-8355840));
        COLORS.put("purple", Integer.valueOf(-8388480));
        COLORS.put("silver", Integer.valueOf(-4144960));
        COLORS.put("teal", Integer.valueOf(-16744320));
    }

    public static int parseColor(String colorString) {
        // Locale.ROOT avoids locale-specific case rules, so "WHITE" matches "white" under any
        // device locale.
        Integer color = COLORS.get(colorString.toLowerCase(Locale.ROOT));
        if (color != null) {
            return color.intValue();
        }
        try {
            // Examples: "#FF0000" parses as hex to 16711680 and "0x10" to 16; a value above
            // Integer.MAX_VALUE, such as "#FFFFFFFF", makes Integer.parseInt throw and ends at -1.
            return NumberParser.parseIntWithPrefix(colorString, -1);
        } catch (NumberFormatException e) {
            // not a numeric color; fall through to the default
        }
        // The fallback -1 is the same value the table gives white.
        return -1;
    }
}
