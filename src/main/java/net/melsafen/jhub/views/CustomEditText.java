/*
 * Edit text with the app-wide typeface, bold when the raw android:textStyle is "0x1", with
 * compound drawables set up through CustomViewStyler and autofill turned off. Attributes are read
 * before updateTypeface because the typeface choice depends on textStyle.
 */
package net.melsafen.jhub.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.View;

import net.melsafen.jhub.JHubApp;

public class CustomEditText extends AppCompatEditText {

    private String textStyle;

    public CustomEditText(Context context) {
        super(context);
        updateTypeface();
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
        updateTypeface();
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
        updateTypeface();
    }

    private void updateTypeface() {
        if (textStyle != null && textStyle.equals("0x1"))
            setTypeface(JHubApp.me.getTypeface(), Typeface.BOLD);
        else
            setTypeface(JHubApp.me.getTypeface());
    }

    private void init(Context context, AttributeSet attrs) {
        // Raw attribute string; null when absent, which selects the regular typeface.
        textStyle = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "textStyle");
        CustomViewStyler.applyCompoundDrawables(this, context, attrs);
    }

    /**
     * From API 26, reporting AUTOFILL_TYPE_NONE tells the autofill framework that this field holds
     * no autofillable value, so the framework does not fill it.
     */
    @Override
    @TargetApi(26)
    public int getAutofillType() {
        return View.AUTOFILL_TYPE_NONE;
    }
}
