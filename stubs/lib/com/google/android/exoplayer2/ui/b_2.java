package com.google.android.exoplayer2.ui;
/*
 * Stand-in (stubs/lib) for the media player library's ui package (com.google.android.exoplayer2.ui),
 * which no registry serves; plain stand-in with only the members the app calls.
 */

import android.content.res.Resources;

import b.b.a.a.p;

/** Names a track by its bitrate, in Mbps. */
public class b_2 implements f {

    public b_2(Resources resources) {
    }

    @Override
    public String a(p format) {
        return String.format(java.util.Locale.US, "%.2fMbps", format.c / 1000000f);
    }
}
