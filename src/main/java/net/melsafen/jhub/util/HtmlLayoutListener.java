/*
 * One-shot layout listener that renders the hint message as HTML into its TextView the first time
 * the view tree lays out. It removes itself before setting the text, so later layouts, including
 * the one that new text causes, do not render again; below Jelly Bean the older method name is
 * used because the newer one does not exist there.
 */
package net.melsafen.jhub.util;

import android.os.Build;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import app.html.Html2;

class HtmlLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    HtmlLayoutListener(HtmlHintRunnable owner, TextView view) {
        this.owner = owner;
        this.view = view;
    }

    final HtmlHintRunnable owner;
    final TextView view;

    @SuppressWarnings("deprecation")
    @Override
    public void onGlobalLayout() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            view.getViewTreeObserver().removeOnGlobalLayoutListener(HtmlLayoutListener.this);
        else
            view.getViewTreeObserver().removeGlobalOnLayoutListener(HtmlLayoutListener.this);
        view.setText(Html2.fromHtml(owner.context, owner.message, 63));
    }
}
