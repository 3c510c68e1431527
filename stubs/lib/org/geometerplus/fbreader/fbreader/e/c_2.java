package org.geometerplus.fbreader.fbreader.e;

/**
 * Stand-in (stubs/lib) for the e-book text engine's style settings, under the obfuscated name its
 * callers use; the reader only creates it.
 */
public final class c_2 {
}
