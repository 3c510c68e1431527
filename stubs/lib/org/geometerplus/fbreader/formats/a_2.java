package org.geometerplus.fbreader.formats;

/**
 * Stand-in (stubs/lib) for the e-book text engine's book reading error, under the obfuscated name
 * its callers use.
 */
public class a_2 extends Exception {

    public a_2(String message) {
        super(message);
    }
}
