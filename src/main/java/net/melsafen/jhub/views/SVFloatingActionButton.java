/*
 * A floating action button that can be turned off: setActive(false) hides it, and later show calls
 * do nothing until it is made active again. hide always runs, whatever the active state. Both show
 * and hide pass along the listener stored by setVisibilityChangedListener.
 */
package net.melsafen.jhub.views;

import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.View;

public class SVFloatingActionButton extends FloatingActionButton {
    public SVFloatingActionButton(Context context) {
        super(context);
        init();
    }

    public SVFloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SVFloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {

        active = true;


        this.setVisibilityChangedListener(new FloatingActionButton.OnVisibilityChangedListener() {
            @Override
            public void onHidden(FloatingActionButton fab) {
                super.onHidden(fab);
                // After hiding, the button is set INVISIBLE, which keeps its space in the layout.
                fab.setVisibility(View.INVISIBLE);
            }
        });
    }

    private boolean active;
    private OnVisibilityChangedListener visibilityListener;

    @Override
    public void hide() {
        hide(visibilityListener);
    }

    public void setActive(boolean active) {
        this.active = active;
        if (active) {
            show();
        } else {
            hide();
        }
    }

    /**
     * Replaces the stored listener, including the one installed by init, so a caller's listener
     * drops the INVISIBLE handling.
     */
    public void setVisibilityChangedListener(OnVisibilityChangedListener listener) {
        this.visibilityListener = listener;
    }

    @Override
    public void show() {
        if (active)
            show(visibilityListener);
    }
}
