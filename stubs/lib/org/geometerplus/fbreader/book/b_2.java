package org.geometerplus.fbreader.book;

/**
 * Stand-in (stubs/lib) for the e-book text engine's book event kinds, under the obfuscated name
 * its callers use.
 */
public enum b_2 {
    Updated, BookmarksUpdated, BookmarkStyleChanged
}
