package org.geometerplus.android.fbreader.c;

import android.app.Activity;
import android.widget.RelativeLayout;

import app.reader.library.core.application.Request;

/**
 * Stand-in (stubs/lib) for the e-book text engine's panel installer, under the obfuscated name its
 * callers use: a(activity, root) puts the engine's popup panels into the activity's root layout.
 * The stand-in's popups are their own windows (reader.ui.ReaderOverlay), so it adds none.
 */
public final class a_2 {
    public a_2(Request reader) {
    }

    public void a(Activity activity, RelativeLayout root) {
    }
}
