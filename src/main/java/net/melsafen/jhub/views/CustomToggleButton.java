/*
 * Toggle button using the app-wide typeface from JHubApp.me, bold when the raw android:textStyle
 * attribute is exactly "0x1". Constructors that take attributes read the style before
 * updateTypeface.
 */
package net.melsafen.jhub.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.ToggleButton;

import net.melsafen.jhub.JHubApp;

public class CustomToggleButton extends ToggleButton {

    /**
     * Empty by default for the plain constructor. readTextStyle may set null when the attribute is
     * absent, which updateTypeface treats as regular.
     */
    private String textStyle = "";


    public CustomToggleButton(Context context) {
        super(context);
        updateTypeface();
    }

    public CustomToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        readTextStyle(attrs);
        updateTypeface();
    }

    public CustomToggleButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readTextStyle(attrs);
        updateTypeface();
    }

    private void updateTypeface() {
        // Any other string, such as a combined flag value, selects the regular typeface.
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
