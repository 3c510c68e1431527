/*
 * Native entry points: one takes a path, one returns a Cipher from key and type.
 */
package net.melsafen.jhub.util;

import javax.crypto.Cipher;

public class MelsafenNativeTools {
    public native static void prepareAndroid(String path);

    public native static Cipher prepareCipher(byte[] key, String type);
}
