package com.google.android.exoplayer2.ui;
/*
 * Stand-in (stubs/lib) for the media player library's ui package (com.google.android.exoplayer2.ui),
 * which no registry serves; plain stand-in with only the members the app calls.
 */

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** The player's controls. */
public class PlayerControlView extends FrameLayout {

    /** Told when the controls show or hide. */
    public interface VisibilityListener {

        void onVisibilityChange(int visibility);
    }

    /** Told when the controls' full-screen button is pressed. */
    public interface e_2 {

        void e();
    }

    private VisibilityListener visibilityListener;

    public PlayerControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVisibilityListener(VisibilityListener listener) {
        this.visibilityListener = listener;
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibilityListener != null) {
            visibilityListener.onVisibilityChange(visibility);
        }
    }
}
