/*
 * Reads and writes the app's default SharedPreferences through typed helpers, and holds string
 * defaults for keys that are not yet set. String reads go through getSuffixedString, which joins a
 * key with an optional suffix so one setting can have variants, for example a sort order per list.
 * Writes use apply, so they return at once and are saved asynchronously. Int, boolean and raw
 * string reads take their default from the caller, not from the map.
 */
package net.melsafen.jhub.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.HashMap;

import app.log.LoggerFactory;

public class PrefsHelper {

    /**
     * Keyed by the full stored name, including any suffix, as getSuffixedString builds it.
     */
    public static HashMap<String, String> defaults;

    static {
        LoggerFactory.getInstance().getLogger("UserPrefs");
        defaults = new HashMap<String, String>();
        // The entry under PREFS_SORT with suffix "_" serves reads with that suffix; the "_LOCAL_"
        // variants below serve their own suffixes.
        defaults.put(PrefsHelper.PREFS_SORT + "_", "n");
        defaults.put(PrefsHelper.PREFS_NATIONAILTY + "_", "d");
        defaults.put(PrefsHelper.PREFS_PAYMENT, "d");
        defaults.put(PrefsHelper.PREFS_SORT + "_LOCAL_", "CON_NAME");
        defaults.put(PrefsHelper.PREFS_SORT + "_LOCAL_BOOK", "CON_INSTALL_DATE");
        defaults.put(PrefsHelper.PREFS_SORT + "_LOCAL_MAGAZINE", "CON_PUBLISH_DATE");
        defaults.put(PrefsHelper.PREFS_DEFAULT_FONT, "BZar");
        defaults.put(PrefsHelper.PREFS_READ_THEME, "DAY");
        defaults.put(PrefsHelper.PREFS_SHAKE_CONTROL, "DIS");
        defaults.put(PrefsHelper.PREFS_SETTINGS_CACHE, "0");
        defaults.put(PrefsHelper.PREFS_SETTINGS_DOWNLOAD_SCHEDULE, "0");
        defaults.put(PrefsHelper.PREFS_SETTINGS_NOTIFICATION_INTERVAL_RESTRICTION + "_bugfix", "259200000");
        defaults.put(PrefsHelper.PREFS_SETTINGS_UPDATE_SCHEDULE, "false");
        defaults.put(PrefsHelper.PREFS_ROOT_INSTALL, "false");
        defaults.put(PrefsHelper.PREFS_SHORTCUT_D, "false");
        defaults.put(PrefsHelper.PREFS_SETTINGS_BADGE, "0");
        defaults.put(PrefsHelper.PREFS_MOVIE_PLAYER, "2");
        defaults.put(PrefsHelper.PREFS_INCREMENTAL_UPDATE, "0");
        defaults.put(PrefsHelper.PREFS_KEEP_DOWNLOADED_FREE_APKS, "false");
        defaults.put(PrefsHelper.PREFS_SHOW_UPDATE_ALL_IN_NOTIF, "true");
    }

    public static int getIntPref(Context context, String key, int def) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, def);
    }

    /**
     * Same as an empty suffix, so the defaults map is looked up by the bare key.
     */
    public static String getStringPref(Context context, String key) {
        return getSuffixedString(context, key, null);
    }

    /**
     * A null suffix counts as empty. The default for the joined key wins, then the default for the
     * bare key, else null. Example: PREFS_SORT with suffix "_LOCAL_BOOK" falls back to
     * CON_INSTALL_DATE when unset. With suffix "_X", neither "PREFS_SORT_X" nor "PREFS_SORT" is in
     * the map, so the default is null.
     */
    public static String getSuffixedString(Context context, String key, String suffix) {
        if (suffix == null) {
            suffix = "";
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String def = defaults.get(key);
        String defSuffixed = defaults.get(key + suffix);

        return prefs.getString(key + suffix, defSuffixed == null ? def : defSuffixed);
    }

    /**
     * Builds the same joined key as the read, with null suffix meaning empty.
     */
    public static void putSuffixedString(Context context, String key, String suffix, String val) {
        if (suffix == null) {
            suffix = "";
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString(key + suffix, val).apply();
    }

    public static boolean getBooleanPref(Context context, String key, boolean def) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, def);
    }

    /**
     * Skips the defaults map; the caller's default is used when the key is unset.
     */
    public static String getRawString(Context context, String key, String def) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, def);
    }

    public static void removePref(Context context, String key) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove(key).apply();
    }

    public static void putIntPref(Context context, String key, int value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putInt(key, value).apply();
    }

    public static void putBooleanPref(Context context, String key, boolean value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean(key, value).apply();
    }

    /**
     * A null suffix stores the value under the bare key.
     */
    public static void putStringPref(Context context, String key, String value) {
        putSuffixedString(context, key, null, value);
    }

    public static final String PREFS_MOVIE_PLAYER = "PREFS_MOVIE_PLAYER";
    public final static String PREFS_KEEP_DOWNLOADED_FREE_APKS = "PREFS_KEEP_DOWNLOADED_FREE_APKS";

    public final static String PREFS_LATEST_USERNAME = "PREFS_LATEST_USERNAME";
    public final static String PREFS_NATIONAILTY = "PREFS_NATIONAILTY";
    public final static String PREFS_PAYMENT = "PREFS_PAYMENT";
    public final static String PREFS_SORT = "PREFS_SORT";
    /**
     * Some stored names differ from their constant names, so the string value, not the identifier,
     * is the real key.
     */
    public final static String PREFS_DEFAULT_FONT = "defaultfont";
    public final static String PREFS_READ_THEME = "readtheme";
    public final static String PREFS_SHAKE_CONTROL = "shakecontrol";
    public final static String PREFS_SETTINGS_BADGE = "PREFS_SETTINGS_BADGE";
    public final static String PREFS_SETTINGS_CACHE = "PREFS_SETTINGS_CACHE";
    public final static String PREFS_SETTINGS_DOWNLOAD_SCHEDULE = "PREFS_SETTINGS_DOWNLOAD_SCHEDULE";
    public final static String PREFS_SETTINGS_UPDATE_SCHEDULE = "PREFS_SETTINGS_UPDATE_SCHEDULE";
    public final static String PREFS_SETTINGS_NOTIFICATION_INTERVAL_RESTRICTION = "PREFS_SETTINGS_NOTIFICATION_INTERVAL_RESTRICTION";
    public final static String PREFS_ROOT_INSTALL = "PREFS_ROOT_INSTALL";
    public final static String PREFS_SHORTCUT_D = "PREFS_SHORTCUT_D";
    public final static String PREFS_INCREMENTAL_UPDATE = "PREFS_INCREMENTAL_UPDATE";
    public final static String PREFS_SHOW_UPDATE_ALL_IN_NOTIF = "PREFS_SHOW_UPDATE_ALL_IN_NOTIF";

}
