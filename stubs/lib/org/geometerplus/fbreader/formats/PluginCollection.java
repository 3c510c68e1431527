package org.geometerplus.fbreader.formats;

import java.io.File;

import org.geometerplus.zlibrary.core.filesystem.ZLFile;
import org.geometerplus.zlibrary.core.util.SystemInfo;

/**
 * Stand-in (stubs/lib) for the e-book text engine's format plugins: the only format here is EPUB
 * (a zip with an OPF package), read by f. a(file) gives the plugin for a file it can read, or null.
 */
public final class PluginCollection {
    private static PluginCollection instance;

    public static synchronized PluginCollection a(SystemInfo systemInfo) {
        if (instance == null) {
            instance = new PluginCollection();
        }
        return instance;
    }

    public f a(ZLFile file) {
        if (file == null || !new File(file.getPath()).isFile()) {
            return null;
        }
        return f.forFile(new File(file.getPath()));
    }
}
