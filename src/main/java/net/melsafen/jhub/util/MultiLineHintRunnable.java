/*
 * Builds and shows, on the UI thread, the non-cancellable multi-line hint posted by
 * DialogPal.showMultiLineHint: a title, one justified text line per message, a checkbox whose
 * state MultiLineHintCheckListener saves under prefKey, and an OK button. Only OK closes the
 * dialog, after calling okListener with the clicked view.
 */
package net.melsafen.jhub.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatCheckedTextView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.DeviceUtils;
import net.melsafen.jhub.R;
import net.melsafen.jhub.views.justifytext.JustifiedTextView;

/**
 * All values are captured when DialogPal posts the runnable and are read when it runs.
 */
class MultiLineHintRunnable implements Runnable {
    final Context context;
    final String title, checkText, prefKey;
    final String[] messages;
    final View.OnClickListener okListener;

    MultiLineHintRunnable(Context context, String title, String[] messages, String checkText, String prefKey, View.OnClickListener okListener) {
        this.context = context;
        this.title = title;
        this.messages = messages;
        this.checkText = checkText;
        this.prefKey = prefKey;
        this.okListener = okListener;
    }

    @Override
    public void run() {
        final Dialog dialog = new Dialog(context, DialogPal.dialogTheme);
        dialog.getWindow().requestFeature(
                Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(0));
        // show() runs before the layout is set; if showing throws, the error is logged and nothing
        // more is built.
        try {
            dialog.show();
        } catch (Exception e) {
            DialogPal.logger.error("multiLineHint", e);
            return;
        }

        dialog.setContentView(DialogPal.doYouKnowHintLayout);
        // Back and outside touches cannot close it; only OK does.
        dialog.setCancelable(false);

        TextView titleTextView = ((TextView) dialog
                .findViewById(R.id.dialogpal_title));
        titleTextView.setText(title);

        ViewGroup vw = (ViewGroup) dialog
                .findViewById(R.id.view_linear_layout);
        // Each message becomes a right-aligned, 14dip JustifiedTextView in the title color with
        // digits converted, added in array order; an empty array leaves just the title, checkbox
        // and button.
        for (String message : messages) {
            final JustifiedTextView view = new JustifiedTextView(context);
            view.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            ));
            view.setTextColor(ContextCompat.getColor(context, R.color.title_color));
            view.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            view.setText(DeviceUtils.toPersianDigits(message));
            view.setLineSpacing(1, 1.0f);
            view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            vw.addView(view);
        }

        AppCompatCheckedTextView cb = (AppCompatCheckedTextView) dialog.findViewById(R.id.checkDontAskAgain);
        // The checkbox row is always present here, unlike the HTML hint, and checkText is passed
        // to setText as given, even when null.
        cb.setText(checkText);
        cb.setOnClickListener(
                new MultiLineHintCheckListener(MultiLineHintRunnable.this, cb));

        Button okButtonView = ((Button) dialog
                .findViewById(android.R.id.button1));
        // okListener is called with the clicked button before dismissal, so it runs while the
        // dialog is still showing.
        okButtonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (okListener != null) {
                    okListener.onClick(v);
                }
                if (dialog != null)
                    dialog.dismiss();
            }
        });
    }


}
