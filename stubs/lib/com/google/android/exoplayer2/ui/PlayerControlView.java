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

    /** Told by the controls when the user leaves the played item (its position is saved). */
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
