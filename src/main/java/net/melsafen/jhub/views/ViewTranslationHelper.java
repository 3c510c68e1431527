package net.melsafen.jhub.views;

import android.view.View;

/**
 * Moves a view vertically through the platform's own translation property.
 */
final class ViewTranslationHelper {

    private ViewTranslationHelper() {
    }

    static void setTranslationY(View view, float translationY) {
        view.setTranslationY(translationY);
    }
}
