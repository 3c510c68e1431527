package com.google.android.exoplayer2.ui;
/*
 * Stand-in (stubs/lib) for the media player library's ui package (com.google.android.exoplayer2.ui),
 * which no registry serves; plain stand-in with only the members the app calls.
 */

import b.b.a.a.p;

/** Names a track for the user. */
public interface f {

    String a(p format);
}
