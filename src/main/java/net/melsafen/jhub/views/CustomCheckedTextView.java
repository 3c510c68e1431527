/*
 * CheckedTextView that always uses the app-wide typeface from JHubApp.me, bold only when its raw
 * android:textStyle attribute equals "0x1". The constructors that receive an AttributeSet read the
 * attribute before the typeface is applied.
 */
package net.melsafen.jhub.views;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatCheckedTextView;
import android.util.AttributeSet;

import net.melsafen.jhub.JHubApp;

public class CustomCheckedTextView extends AppCompatCheckedTextView {

    /**
     * Starts empty for the no-attribute constructor. readTextStyle overwrites it and may set null
     * when the attribute is absent; updateTypeface handles both.
     */
    private String textStyle = "";

    public CustomCheckedTextView(Context context) {
        super(context);
        updateTypeface();
    }

    public CustomCheckedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readTextStyle(attrs);
        updateTypeface();
    }

    public CustomCheckedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readTextStyle(attrs);
        updateTypeface();
    }

    private void updateTypeface() {
        // Any value other than exactly "0x1", such as a combined style flag, falls through to the
        // regular typeface.
        if (textStyle != null && textStyle.equals("0x1")) {
            setTypeface(JHubApp.me.getTypeface(), Typeface.BOLD);
        } else {
            setTypeface(JHubApp.me.getTypeface());
        }
    }

    private void readTextStyle(AttributeSet attrs) {
        textStyle = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "textStyle");
    }
}
