/*
 * A button that holds a Date, shows it formatted as its own text, and opens a picker dialog made
 * by the subclass when clicked. XML attributes choose the calendar type, the format pattern,
 * whether digits are shown in Persian, and the range bias that subclasses read. The calendar field
 * is shared with the dialogs, which clone it before changing it.
 */
package net.melsafen.ui;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import app.calendar.PersianCalendar;
import app.calendar.SafeDateFormat;
import app.util.DeviceUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public abstract class GenericDateInput extends Button {

	protected Date date;
	public Calendar calendar;
	protected DateFormat format;
	protected String pattern;
	/**
	 * When true, the formatted text goes through DeviceUtils.toPersianDigits before it is shown.
	 */
	protected boolean persian = true;

	protected String rangeBias = "start"; // start , end

	public GenericDateInput(Context context) {
		super(context);
		calendar = new PersianCalendar();
		initView();
	}

	public GenericDateInput(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(attrs);
		initView();
	}

	public GenericDateInput(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(attrs);
		initView();
	}

	/**
	 * Attribute names are matched without a namespace. A pattern yields a format only for calendar
	 * type "persian" (SafeDateFormat) or "gregorian" (SimpleDateFormat with Locale.US). With no
	 * pattern, setDate stores dates but never changes the button text.
	 */
	private void readAttributes(AttributeSet attrs) {
		int len = attrs.getAttributeCount();
		String typeName = "persian";
		for (int i = 0; i < len; i++) {

			if ("pattern".equals(attrs.getAttributeName(i)))
				pattern = attrs.getAttributeValue(i);

			else if ("persian".equals(attrs.getAttributeName(i)))
				persian = Boolean.valueOf(attrs.getAttributeValue(i));

			else if ("bias".equals(attrs.getAttributeName(i)))
				rangeBias = attrs.getAttributeValue(i);

			else if ("calendar".equals(attrs.getAttributeName(i)))
				typeName = attrs.getAttributeValue(i);
		}

		if ("persian".equals(typeName)) {
			calendar = new PersianCalendar();
			if (pattern == null)
				return;
			format = new SafeDateFormat(pattern);
		} else if ("gregorian".equals(typeName)) {
			calendar = new GregorianCalendar();
			if (pattern == null)
				return;
			format = new SimpleDateFormat(pattern, Locale.US);
		} else
			return;
	}

	/**
	 * Starts each input at the current moment; each click builds a fresh dialog.
	 */
	private void initView() {
		setDate(new Date());

		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				createDialog().show();
			}
		});
	}

	abstract protected Dialog createDialog();

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
		if (this.format != null) {
			String text = this.format.format(date);
			setText(persian ? DeviceUtils.toPersianDigits(text) : text);
		}
	}

}
