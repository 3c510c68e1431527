package com.google.android.exoplayer2.ui;
/*
 * Stand-in (stubs/lib) for the media player library's view part (com.google.android.exoplayer2.ui,
 * not served by any registry): only the members the app calls. It shows no video.
 */

/** The default message for a playback error. */
public class c_2 {
}
