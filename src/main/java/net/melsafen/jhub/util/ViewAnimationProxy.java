package net.melsafen.jhub.util;

import android.view.View;

/**
 * View property animation for platforms without View.setTranslationY (below API 11); every
 * platform that runs this app has it, so no proxy is needed and wrap hands back the view.
 */
public final class ViewAnimationProxy {

    public static final boolean needsProxy = false;

    private ViewAnimationProxy() {
    }

    public static View wrap(View view) {
        return view;
    }
}
