/*
 * TimeInput with the app-wide typeface, bold for a raw android:textStyle of "0x1", that notifies
 * one optional listener after every setDate call. The listener receives no arguments, so a handler
 * reads the new date back from this view.
 */
package net.melsafen.jhub.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import java.util.Date;

import net.melsafen.jhub.JHubApp;
import net.melsafen.ui.TimeInput;

public class CustomTimeInput extends TimeInput {

    private String textStyle;
    /**
     * Holds a single listener; setDateSetListener replaces it, and null stops notifications.
     */
    private DateSetListener dateSetListener;

    public interface DateSetListener {
        void onDateSet();
    }

    public CustomTimeInput(Context context) {
        super(context);
        // Set to empty so initView has a value when no attributes exist.
        textStyle = "";
        initView();
    }

    public CustomTimeInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
        initView();
    }

    public CustomTimeInput(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs);
        initView();
    }

    private void readAttributes(AttributeSet attrs) {
        textStyle = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "textStyle");
    }

    private void initView() {
        if (textStyle != null && textStyle.equals("0x1")) {
            setTypeface(JHubApp.me.getTypeface(), Typeface.BOLD);
        } else {
            setTypeface(JHubApp.me.getTypeface());
        }
    }

    @Override
    public void setDate(Date date) {
        // super runs first, so the date is already stored when the listener fires. The listener
        // fires on every setDate call, whoever makes it.
        super.setDate(date);
        if (dateSetListener != null) {
            dateSetListener.onDateSet();
        }
    }

    public void setDateSetListener(DateSetListener dateSetListener) {
        this.dateSetListener = dateSetListener;
    }
}
