/*
 * A CheckBox that swaps its typeface for the one from JHubApp.me when it is built. It reads the
 * XML textStyle attribute first, so text marked bold stays bold.
 */
package net.melsafen.jhub.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.CheckBox;

import net.melsafen.jhub.JHubApp;

public class CustomCheckBox extends CheckBox {

    private String textStyle;
	
	public CustomCheckBox(Context context) {
		super(context);
		applyTypeface();
	}
	
	public CustomCheckBox(Context context, AttributeSet attrs) 
	{		
		super(context, attrs);
        readTextStyle(attrs);
		applyTypeface();
	}

	public CustomCheckBox(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
        readTextStyle(attrs);
		applyTypeface();
	}

	private void applyTypeface() {
        // Only the raw value 0x1, the bold flag alone, matches here; no attributes, italic, or
        // bold plus italic all get the plain face.
        if (textStyle != null && textStyle.equals("0x1")) {
            this.setTypeface(JHubApp.me.getTypeface(), Typeface.BOLD);
        } else {
            this.setTypeface(JHubApp.me.getTypeface());
        }
	}

    private void readTextStyle(AttributeSet attrs) {
        textStyle = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "textStyle");
    }

}
