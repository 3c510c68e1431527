package org.geometerplus.zlibrary.core.filesystem;

/**
 * Stand-in (stubs/lib) for the e-book text engine's file handle: a path on the device.
 */
public class ZLFile {
    private final String path;

    private ZLFile(String path) {
        this.path = path;
    }

    public static ZLFile createFileByPath(String path) {
        return path == null ? null : new ZLFile(path);
    }

    public String getPath() {
        return path;
    }
}
