/*
 * Declares the reader's settings as static Setting objects, each a preference key with a default
 * string, and two color profiles whose settings use keys prefixed by the profile name. Settings
 * read and write through putString, getString and remove here, which all use the default shared
 * preferences of JHubApp.me. getColorProfile turns the stored colorProfile name into a
 * ColorProfile through a per-name cache, and clearAll removes the stored values of a subset of
 * settings so their defaults apply again.
 */
package app.reader.settings;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.preference.PreferenceManager;

import e.g.a.a.d.b_2;
import e.g.a.a.f.f;

import java.util.HashMap;

import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.util.GeneralUtil;

public class ReaderDefaults {
	/**
	 * Defaults are computed once, when the class is first initialized: twoColumn becomes "true" on
	 * a tablet-size screen, and the margins and sizes below are dp values converted with the
	 * density at that moment, e.g. 30 dp at density 2.0 stores "60".
	 */
	public final static Setting twoColumn = new Setting("twoColumn", String.valueOf(GeneralUtil.isTabletScreen(getContext())));

	public final static Setting leftMargin = new Setting("leftMargin", String.valueOf(AppUtils.dpToPixels(30)));
	public final static Setting rightMargin = new Setting("rightMargin", String.valueOf(AppUtils.dpToPixels(30)));
	public final static Setting topMargin = new Setting("topMargin", String.valueOf(AppUtils.dpToPixels(20)));
	public final static Setting bottomMargin = new Setting("bottomMargin", String.valueOf(AppUtils.dpToPixels(5)));
	public final static Setting spaceBetweenColumns = new Setting("spaceBetweenColumns", String.valueOf(AppUtils.dpToPixels(60)));
	/**
	 * Stored as the decimal string of the platform constant, so getInt returns that constant
	 * unchanged.
	 */
	public final static Setting orientation = new Setting("orientation", String.valueOf(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
	public final static Setting footerHeight = new Setting("footerHeight", String.valueOf(AppUtils.dpToPixels(42)));


	// This is the default config.
	public final static Setting fontFamily = new Setting("fontFamily", "DroidNaskh");
	public final static Setting fontSize = new Setting("fontSize", String.valueOf(AppUtils.dpToPixels(20)));
	public final static Setting colorProfile = new Setting("colorProfile", "DAY");
	public final static Setting animationSpeed = new Setting("animationSpeed", "8");
	public final static Setting horizontalPaging = new Setting("horizontalPaging", "true");
	public final static Setting pagingInitiator = new Setting("pagingInitiator", "2");
	public final static Setting pagingAnimation = new Setting("pagingAnimation", "2");
	public final static Setting lineSpacing = new Setting("lineSpacing", "10");
	public final static Setting screenBrightnessLevelOption = new Setting("screenBrightnessLevelOption", "80");
	public final static Setting screenBrightnessAutoOption = new Setting("screenBrightnessAutoOption", "true");
	/**
	 * Built directly rather than through getProfile, so it is not in the profiles map;
	 * getProfile("DAY") creates and caches a separate instance.
	 */
	public final static ColorProfile dayProfile = new ColorProfile("DAY");

	static {
		new ColorProfile("NIGHT");
	}

	public static ColorProfile getColorProfile() {
		// The stored profile name picks the instance; with nothing stored, the default "DAY" is
		// used.
		return ColorProfile.getProfile(colorProfile.getValue());
	}


	/**
	 * Color settings of a named profile ("DAY" or "NIGHT").
	 */
	public static class ColorProfile {
		/**
		 * Filled only by getProfile, with one instance per name.
		 */
		private final static HashMap<String, ColorProfile> profiles = new HashMap<String, ColorProfile>();
		
		public final static ColorProfile getProfile(String name) {
			ColorProfile p = profiles.get(name);
			// The put comes after construction, so a name other than DAY or NIGHT throws from the
			// constructor and leaves nothing cached.
			if(p == null) {
				p = new ColorProfile(name);
				profiles.put(name, p);
			}
			return p;
		}
		
		private ColorProfile(String _name) {
			name = _name;
			// Every key is prefixed with the profile name, e.g. "NIGHT:bg", so the two profiles
			// keep separate stored values for the same property.
			if("DAY".equals(_name)) {	
				wallpaper = new Setting(_name + ":wallpaper", "");
				fillMode = new b_2<f.b_2>("Colors", _name + ":FillMode", f.b_2.tile);

				background = new Setting(_name + ":bg", "#ffffff");
				selectionBackground = new Setting(_name + ":bgSelection", "#50ffff00");
				selectionColor = new Setting(_name + ":colorSelection", "#000000");
				highlightBackground = new Setting(_name + ":bgHighlight", "#80bdbdbd");
				highlightColor = new Setting(_name + ":colorHighlight", "#000000");
				textColor = new Setting(_name + ":textColor", "#000000");
				hyperTextColor = new Setting(_name + ":hyperTextColor", "#0000e0");
				visitedHyperTextColor = new Setting(_name + ":visitedHyperTextColor", "#0000a0");
				new Setting(_name + ":FooterFillOption", "#ffffff");
				footerColor =  new Setting(_name + ":colorFooter", "#000000");
				footerBackground =  new Setting(_name + ":bgFooter", "#ffffff");
			} else if("NIGHT".equals(_name)) {
				wallpaper = new Setting(_name + ":wallpaper", "fbreader/wallpapers/sepia.jpg");
				fillMode = new b_2<f.b_2>("Colors", _name + ":FillMode", f.b_2.tile);

				background = new Setting(_name + ":bg", "#000000");
				selectionBackground = new Setting(_name + ":bgSelection", "#90ffff00");
				selectionColor = new Setting(_name + ":colorSelection", "#ffffff");
				highlightBackground = new Setting(_name + ":bgHighlight", "#80bdbdbd");
				highlightColor = new Setting(_name + ":colorHighlight", "#ffffff");
				textColor = new Setting(_name + ":textColor", "#ffffff");
				hyperTextColor = new Setting(_name + ":hyperTextColor", "#0000e0");
				visitedHyperTextColor = new Setting(_name + ":visitedHyperTextColor", "#0000a0");
				new Setting(_name + ":FooterFillOption", "#ffffff");
				footerColor =  new Setting(_name + ":colorFooter", "#ffffff");
				footerBackground =  new Setting(_name + ":bgFooter", "#000000");
			}
			else {
				// Any other name is rejected; only the two branches above assign the final fields.
				throw new RuntimeException("");
			}
		}

		// Properties
		public final String name;
		public final Setting wallpaper;
		public final b_2<f.b_2> fillMode;
		public final Setting background;
		public final Setting selectionBackground;
		public final Setting selectionColor;
		public final Setting highlightBackground;
		public final Setting highlightColor;
		public final Setting textColor;
		public final Setting hyperTextColor;
		public final Setting visitedHyperTextColor;
		public final Setting footerColor;
		public final Setting footerBackground;
	}
	public static void clearAll() {
		// Only these six settings are cleared; margins, paging, animation, orientation and
		// twoColumn keep any stored value.
		fontFamily.reset();
		fontSize.reset();
		colorProfile.reset();
		lineSpacing.reset();
		screenBrightnessLevelOption.reset();
		screenBrightnessAutoOption.reset();
	}

	public static void putString(String key, String value) {
		// The raw string store behind Setting; putString and remove use commit, so they write
		// synchronously before returning.
		PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString(key, value).commit();
	}

	public static void remove(String key) {
		PreferenceManager.getDefaultSharedPreferences(getContext()).edit().remove(key).commit();
	}

	public static String getString(String key, final String defValue) {
		return PreferenceManager.getDefaultSharedPreferences(getContext()).getString(key, defValue);
	}

	private static Context getContext() {
		return JHubApp.me;
	}

	public ReaderDefaults() {}
}
