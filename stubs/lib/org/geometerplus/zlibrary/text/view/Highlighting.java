package org.geometerplus.zlibrary.text.view;

/**
 * Stand-in (stubs/lib) for the e-book text engine's highlighting of a text range (its obfuscated
 * name is not used by the callers): start() and end() the range.
 */
public abstract class Highlighting {

    public abstract t start();

    public abstract t end();
}
