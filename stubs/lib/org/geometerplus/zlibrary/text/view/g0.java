package org.geometerplus.zlibrary.text.view;

/**
 * Stand-in (stubs/lib) for the e-book text engine's image region soul.
 */
public class g0 extends u.g {
}
