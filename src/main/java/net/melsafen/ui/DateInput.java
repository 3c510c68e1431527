/*
 * A date field that opens a DateInputDialog and can move the stored date to the first or last
 * millisecond of its day.
 */
package net.melsafen.ui;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;

import java.util.Calendar;
import java.util.Date;

public class DateInput extends GenericDateInput {

    public DateInput(Context context) {
	super(context);
    }

    public DateInput(Context context, AttributeSet attrs, int defStyle) {
	super(context, attrs, defStyle);
    }

    public DateInput(Context context, AttributeSet attrs) {
	super(context, attrs);
    }

    @Override
    protected Dialog createDialog() {
	return new DateInputDialog(getContext(), this);
    }

    /**
     * With bias "start", a stored 14:35 comes back as 00:00:00.000 of the same day, and with "end"
     * as 23:59:59.999. The fields are set on the shared calendar field, which each call
     * overwrites. A null bias or any other value returns the stored date unchanged.
     */
    @Override
    public Date getDate() {
	if (rangeBias == null)
	    return date;

	if (rangeBias.equals("start")) {
	    calendar.setTime(date);
	    calendar.set(Calendar.HOUR_OF_DAY, 0);
	    calendar.set(Calendar.MINUTE, 0);
	    calendar.set(Calendar.SECOND, 0);
	    calendar.set(Calendar.MILLISECOND, 0);
	} else if (rangeBias.equals("end")) {
	    calendar.setTime(date);
	    calendar.set(Calendar.HOUR_OF_DAY, 23);
	    calendar.set(Calendar.MINUTE, 59);
	    calendar.set(Calendar.SECOND, 59);
	    calendar.set(Calendar.MILLISECOND, 999);
	} else
	    return date;

	return calendar.getTime();
    }

}
