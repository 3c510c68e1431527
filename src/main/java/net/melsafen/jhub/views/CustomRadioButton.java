/*
 * Radio button with the app-wide typeface from JHubApp.me, switched to bold when the raw
 * android:textStyle attribute equals "0x1". Constructors that take attributes read the style first
 * and then apply the typeface.
 */
package net.melsafen.jhub.views;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatRadioButton;
import android.util.AttributeSet;

import net.melsafen.jhub.JHubApp;

public class CustomRadioButton extends AppCompatRadioButton {

    /**
     * Null both when constructed without attributes and when the attribute is missing; both cases
     * give the regular typeface.
     */
    private String textStyle;

    public CustomRadioButton(Context context) {
        super(context);
        updateTypeface();
    }

    public CustomRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        readTextStyle(attrs);
        updateTypeface();
    }

    public CustomRadioButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readTextStyle(attrs);
        updateTypeface();
    }

    private void updateTypeface() {
        // The string comparison is exact, so any other textStyle value gets the regular typeface.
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
