package com.google.android.exoplayer2.ui;
/*
 * Stand-in (stubs/lib) for the media player library's view part (com.google.android.exoplayer2.ui,
 * not served by any registry): only the members the app calls. It shows the video on a SurfaceView.
 */

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import b.b.a.a.j0;

/** The view a player shows its video and controls in; an empty frame here. */
public class PlayerView extends FrameLayout {

    private final SurfaceView surfaceView;
    private j0 player;

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                if (player != null) {
                    player.setDisplay(holder);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                if (player != null) {
                    player.setDisplay(null);
                }
            }
        });
    }

    /** Shows the player's video on this view's surface, once the surface exists. */
    public void setPlayer(j0 player) {
        this.player = player;
    }

    /** The listener of the controls' full-screen button; this stand-in draws no controls, so it is never told. */
    public void setControllerPlayerListener(PlayerControlView.e_2 listener) {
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
