/*
 * Maps a small fixed position number to an app resource id.
 */
package net.melsafen.ui;

public interface ThemeResolver {
    int resolveResId(int resId);
}
