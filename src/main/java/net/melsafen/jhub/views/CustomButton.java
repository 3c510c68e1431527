/*
 * Button that uses the app-wide typeface from JHubApp.me, in bold when the raw android:textStyle
 * attribute reads "0x1". It also passes its attributes to CustomViewStyler.applyCompoundDrawables.
 * Constructors that receive attributes read them before setting the typeface, because
 * updateTypeface depends on textStyle.
 */
package net.melsafen.jhub.views;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import net.melsafen.jhub.JHubApp;

public class CustomButton extends AppCompatButton {

    /**
     * Raw android:textStyle string. It stays null when the view is built without attributes, which
     * gives the regular typeface.
     */
    private String textStyle;

    public CustomButton(Context context) {
        super(context);
        updateTypeface();
    }

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
        updateTypeface();
    }

    public CustomButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
        updateTypeface();
    }

    private void updateTypeface() {
        // Only the exact string "0x1" selects bold; any other value, such as a combined style
        // flag, gets the regular typeface.
        if (textStyle != null && textStyle.equals("0x1"))
            setTypeface(JHubApp.me.getTypeface(), Typeface.BOLD);
        else
            setTypeface(JHubApp.me.getTypeface());
    }

    private void init(Context context, AttributeSet attrs) {
        textStyle = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "textStyle");
        CustomViewStyler.applyCompoundDrawables(this, context, attrs);
    }
}
