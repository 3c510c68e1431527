/*
 * Holds reader display settings. loadSettings loads font and theme from preferences, and they stay
 * null until it runs. An int bit set is built with addFlags and reset with clearFlags.
 */
package net.melsafen.jhub.util;

import android.content.Context;

public class ReadingSettings {
    private String theme;
    private String font;
    private int flags;
    private Context context;

    public ReadingSettings(Context context) {
        this.context = context;
    }

    public void clearFlags() {
        flags = 0;
    }

    /**
     * ORs the bits in, so a repeated flag has no further effect; adding 1 then 4 gives 5.
     */
    public void addFlags(int smallFont) {
        flags |= smallFont;
    }

    public String getFont() {
        return font;
    }

    public int getFlags() {
        return flags;
    }

    public String getTheme() {
        return theme;
    }

    public void loadSettings() {
        this.font = PrefsHelper.getStringPref(context, PrefsHelper.PREFS_DEFAULT_FONT);
        this.theme = PrefsHelper.getStringPref(context, PrefsHelper.PREFS_READ_THEME);
        if ("DAY".equals(theme) || "NIGHT".equals(theme)) {
            PrefsHelper.getStringPref(context, PrefsHelper.PREFS_SHAKE_CONTROL);
        }
    }

}
