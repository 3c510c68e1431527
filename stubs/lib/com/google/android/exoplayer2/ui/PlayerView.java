package com.google.android.exoplayer2.ui;
/*
 * Stand-in (stubs/lib) for the media player library's view part (com.google.android.exoplayer2.ui,
 * not served by any registry): only the members the app calls. It shows no video.
 */

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import b.b.a.a.j0;

/** The view a player shows its video and controls in; an empty frame here. */
public class PlayerView extends FrameLayout {

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPlayer(j0 player) {
    }

    public void setUseController(boolean useController) {
    }

    public void setErrorMessageProvider(c_2 errorMessageProvider) {
    }

    /** Whether the controls show of themselves when playback ends or pauses. */
    public void a(boolean autoShow) {
    }

    /** Hides the controls. */
    public void a() {
    }

    /** The preparer that the view calls to retry. */
    public void setPlaybackPreparer(b.b.a.a.z playbackPreparer) {
    }

    /** The audio format now playing. */
    public void a(b.b.a.a.p format) {
    }

    /** The video format now playing. */
    public void b(b.b.a.a.p format) {
    }
}
