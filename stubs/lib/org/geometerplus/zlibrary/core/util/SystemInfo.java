package org.geometerplus.zlibrary.core.util;

import android.content.Context;

/**
 * Stand-in (stubs/lib) for the e-book text engine's system information (where its files live),
 * handed from Paths to the application and the format plugins.
 */
public class SystemInfo {
    public final Context context;

    public SystemInfo(Context context) {
        this.context = context;
    }
}
