/*
 * Static helpers for the reader: the average color of a bitmap corner, screen metrics and
 * orientation, density conversion, opening a book file, and string preferences keyed by an
 * object's hash code. Every helper that needs resources or preferences reaches them through
 * getContext, which returns the static JHubApp.me, so that must be set before any of them is
 * called.
 */
package app.reader.settings;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import e.g.a.a.d.a_2;

import net.melsafen.jhub.JHubApp;

import org.geometerplus.android.fbreader.EpubReaderActivity;
import org.geometerplus.fbreader.Paths;
import org.geometerplus.fbreader.book.Book;
import org.geometerplus.fbreader.formats.PluginCollection;
import org.geometerplus.fbreader.formats.f;
import org.geometerplus.zlibrary.core.filesystem.ZLFile;

public class AppUtils {
	/**
	 * Average color of the top-left pixels (at most 7x7) of the bitmap.
	 */
	public static int averageColor(Bitmap bitmap) {
		// The bitmap must be at least 1x1; with zero width or height, w*h is zero and the long
		// division below throws ArithmeticException.
		final int w = Math.min(bitmap.getWidth(), 7);
		final int h = Math.min(bitmap.getHeight(), 7);
		long r = 0, g = 0, b = 0;
		for(int i = 0; i < w; ++i) {
			for(int j = 0; j < h; ++j) {
				final int pixel = bitmap.getPixel(i, j);
				// Channels are summed while still shifted into place, so each sum is divided first
				// and shifted down after; two pixels with red 0x10 and 0x20 give r = 0x300000,
				// then 0x180000, then red 24.
				r += (pixel & 0xff0000) ;
				g += (pixel & 0x00ff00) ;
				b += (pixel & 0x0000ff) ;
			}
		}
		return Color.rgb(
			(int)(r / (w * h) >> 16 & 0xff),
			(int)(g / (w * h) >> 8 & 0xff),
			(int) (b / (w * h) & 0xff));
	}

	/**
	 * Always reports the book as unsupported.
	 */
	public static boolean isSupported(Book book, String fileType) {
		return false;
	}

	public static boolean isLandscape() {
		// A square display reports false.
		return getDisplayMetrics().widthPixels > getDisplayMetrics().heightPixels;
	}

	/**
	 * Creates a book object for the file using the matching format plugin.
	 *
	 * @return book object or null if no plugin handles the file or reading fails.
	 */
	public static Book openBook(ZLFile file) {
		f plugin = PluginCollection.a(Paths.a(getContext()))
			.a(file);
		if (plugin == null) {
			return null;
		}

		try {
			// The file the plugin returns replaces the argument, and its path is what the book is
			// built from.
			file = plugin.b(file);
			Book book = new Book(1, file.getPath(), "", "", "");
			org.geometerplus.fbreader.book.c_2.a(book, plugin);

			return book;
		} catch (org.geometerplus.fbreader.formats.a_2 ignore) {
			return null;
		}
	}

	public static Book currentBook(long duration) {
		return EpubReaderActivity.reader.getCurrentBook();
	}

	public static void ignore(String key, String value) {}

	public static String resolveDefault(String settingName, String defaultValueResourceName) {
		return defaultValueResourceName;
	}

	public static void removeSetting(a_2 settingKey) {
		// All three setting helpers name the entry by the key's hashCode() in decimal, so the same
		// key object reads, writes and removes one entry; commit writes synchronously before
		// returning.
		PreferenceManager.getDefaultSharedPreferences(getContext()).edit().remove("" + settingKey.hashCode()).commit();
	}

	public static void putSetting(a_2 settingKey, String value) {
		PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putString("" + settingKey.hashCode(), value).commit();
	}

	public static String getSetting(a_2 settingKey, String defaultValue) {
		return PreferenceManager.getDefaultSharedPreferences(getContext()).getString("" + settingKey.hashCode(), defaultValue);
	}

	public static String getString(int resourcId) {
		return getContext().getString(resourcId);
	}

	/**
	 * Converts density-independent pixels to screen pixels.
	 */
	public static int dpToPixels(int dip){
		// Truncates toward zero: 5 dp at density 1.5 is 7.5 and becomes 7.
		return (int) (dip * getDisplayMetrics().density);
	}


	public static DisplayMetrics getDisplayMetrics() {
		return getContext().getResources().getDisplayMetrics();
	}

	private static Context getContext() {
		return JHubApp.me;
	}
}
