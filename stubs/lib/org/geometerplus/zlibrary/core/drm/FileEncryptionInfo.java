package org.geometerplus.zlibrary.core.drm;

/**
 * Stand-in (stubs/lib) for the e-book text engine's record of one encrypted file of a book: b the
 * encryption method (the algorithm URI of META-INF/encryption.xml).
 */
public class FileEncryptionInfo {
    public final String b;

    public FileEncryptionInfo(String method) {
        this.b = method;
    }
}
