/*
 * Builds and shows the HTML hint dialog on the UI thread from values captured at construction;
 * DialogPal.showHtmlHint and the methods that delegate to it post it. It can add a thumbnail and a
 * minimum message height, renders the message as HTML when it contains a tag and as plain text
 * otherwise, and shows the checkbox row only when prefKey is set. Its helper classes share this
 * object's fields: HtmlCheckListener and HtmlHintCancelListener write the prefKey preference,
 * HtmlOkListener reads it to decide whether OK may close, and HtmlLayoutListener renders the HTML
 * after layout.
 */
package net.melsafen.jhub.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.AppCompatCheckedTextView;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.util.DeviceUtils;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.R;
import net.melsafen.jhub.picture.LazyPicture;
import net.melsafen.jhub.views.StoreThumbView;

class HtmlHintRunnable implements Runnable {
    /**
     * Fields are package-visible so the listener classes read them through their owner reference.
     */
    final Context context;
    final String prefKey;
    final Long thumbId;
    final Integer heightDp;
    final String message, checkText, okText, toastText, title;
    final DialogInterface.OnDismissListener dismissListener;
    final DialogInterface.OnCancelListener cancelListener;

    HtmlHintRunnable(Context context, String prefKey, DialogInterface.OnCancelListener cancelListener, Long thumbId, String title, Integer heightDp, String message, String checkText, String okText, String toastText, DialogInterface.OnDismissListener dismissListener) {
        this.context = context;
        this.prefKey = prefKey;
        this.cancelListener = cancelListener;
        this.thumbId = thumbId;
        this.heightDp = heightDp;
        this.message = message;
        this.checkText = checkText;
        this.okText = okText;
        this.toastText = toastText;
        this.dismissListener = dismissListener;
        this.title = title;
    }

    @Override
    public void run() {
        final Dialog dialog = new Dialog(context, DialogPal.dialogTheme);
        dialog.getWindow().requestFeature(
                Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(0));
        // show() runs before the layout is set; if showing throws, the error is logged and the
        // hint is not built.
        try {
            dialog.show();
        } catch (Exception e) {
            DialogPal.logger.error("HTML hint", e);
            return;
        }

        dialog.setContentView(DialogPal.htmlHintLayout);
        dialog.setCancelable(true);
        // Back or outside touch cancels the dialog, which resets the preference through
        // HtmlHintCancelListener.
        dialog.setOnCancelListener(new HtmlHintCancelListener(HtmlHintRunnable.this));

        StoreThumbView imgView = (StoreThumbView) dialog.findViewById(R.id.imgThumb);
        if (thumbId != null) {
            // The view's existing LazyPicture is reused when present, otherwise a new one is
            // created; the image is loaded into it and it becomes the view's drawable.
            LazyPicture picture = imgView.getLazyPicture();
            if (picture == null) {
                picture = new LazyPicture();
            }
            picture.loadImage(thumbId, 4);
            imgView.setImageDrawable(picture);
            imgView.setVisibility(View.VISIBLE);
            // Once the thumbnail reports its size, the image row's minimum height is raised to the
            // reported height.
            imgView.setListener(new StoreThumbView.SizeListener() {
                @Override
                public void onSize(int w, int h) {
                    LinearLayout fl = (LinearLayout) dialog.findViewById(R.id.image_linear);
                    fl.setMinimumHeight(h);
                }
            });
            // On tablet screens a container in the layout gets a minimum height equal to the
            // screen width in pixels, so a 1200-pixel-wide screen gives it 1200.
            if (GeneralUtil.isTabletScreen(context)) {
                LinearLayout fl = (LinearLayout) dialog.findViewById(R.id.fix_tiling_bug);
                int px = JHubApp.me.getResources().getDisplayMetrics().widthPixels;
                fl.setMinimumHeight(px);
            }
        } else
            imgView.setVisibility(View.GONE);

        TextView titleTextView = ((TextView) dialog
                .findViewById(R.id.dialogpal_title));
        titleTextView.setText(title);

        // heightDp is converted to pixels; campaign alerts pass 180.
        if (heightDp != null) {
            LinearLayout ll = (LinearLayout) dialog.findViewById(R.id.dialogpal_messages_section);
            ll.setMinimumHeight(GeneralUtil.dpToPx(heightDp));
        }
        final TextView view = (TextView) dialog
                .findViewById(R.id.dialogpal_message);
        // Matches something shaped like a tag: '<', then any run of double- or single-quoted
        // strings or characters other than quotes and '>', then '>'. "Hi <b>x</b>" matches, while
        // "a < b" does not, as no '>' follows.
        Pattern p = Pattern
                .compile("<(\"[^\"]*\"|'[^']*'|[^'\">])*>");
        Matcher m = p.matcher(message);
        if (m.find()) {
            // HTML is rendered once the view has been laid out
            view.getViewTreeObserver().addOnGlobalLayoutListener(
                    new HtmlLayoutListener(HtmlHintRunnable.this, view)
            );
        } else {
            view.setText(DeviceUtils.toPersianDigits(message));
        }

        // Without a prefKey the checkbox row is hidden and nothing is saved.
        dialog.findViewById(R.id.lineCheckBox).setVisibility(prefKey != null ? View.VISIBLE : View.GONE);
        AppCompatCheckedTextView cb = (AppCompatCheckedTextView) dialog.findViewById(R.id.checkDontAskAgain);
        if (checkText != null)
            cb.setText(checkText);
        cb.setOnClickListener(new HtmlCheckListener(HtmlHintRunnable.this, cb));

        // A null okText keeps the layout's own button label.
        Button okButtonView = ((Button) dialog
                .findViewById(android.R.id.button1));
        if (okText != null)
            okButtonView.setText(okText);
        okButtonView
                .setOnClickListener(new HtmlOkListener(HtmlHintRunnable.this, dialog));

    }
}
