/*
 * A time field built on GenericDateInput whose click opens a TimeInputDialog. It keeps the base
 * getDate, so no start or end bias is applied.
 */
package net.melsafen.ui;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;

public class TimeInput extends GenericDateInput {

    public TimeInput(Context context) {
	super(context);
    }

    public TimeInput(Context context, AttributeSet attrs, int defStyle) {
	super(context, attrs, defStyle);
    }

    public TimeInput(Context context, AttributeSet attrs) {
	super(context, attrs);
    }

    @Override
    protected Dialog createDialog() {
	return new TimeInputDialog(getContext(), this);
    }

}
