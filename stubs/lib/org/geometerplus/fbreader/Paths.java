package org.geometerplus.fbreader;

import android.content.Context;

import org.geometerplus.zlibrary.core.util.SystemInfo;

/**
 * Stand-in (stubs/lib) for the e-book text engine's paths helper: a(context) gives the system
 * information the application and the plugins are made with.
 */
public final class Paths {

    public static SystemInfo a(Context context) {
        return new SystemInfo(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }

    private Paths() {
    }
}
