/*
 * Connects an Activity's views to the ValidationContext calls, finding each view by id through
 * Activity.findViewById every time a method runs. Both applyers are built with this binding and
 * are run by populateToBean and populateToView, while validation messages pile up in a list read
 * through getErrors. Failure handling varies by method: property access swallows exceptions, text
 * reads fall back to an empty string, and text writes let exceptions through.
 */
package app.binding;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import app.util.errors.PropertyAccessor;

import java.util.ArrayList;
import java.util.List;

public abstract class ActivityBinding implements ValidationContext {

	private BindingBeanApplyer viewPopulator;
	private BindingViewApplyer beanPopulator;

	private Activity activity;

	/**
	 * Grows with each addValidationError; getErrors returns this same list, so callers see and can
	 * change these entries.
	 */
	private List<String> errors;

	protected ActivityBinding(Activity activity) {
		super();
		viewPopulator = new BindingBeanApplyer(this);
		beanPopulator = new BindingViewApplyer(this);
		errors = new ArrayList<String>();
		this.activity = activity;
	}

	@Override
	public void addValidationError(String errorMessage) {
		errors.add(errorMessage);
	}

	public List<String> getErrors() {
		return errors;
	}

	@Override
	public String getMessageById(int messageTag) {
		return activity.getResources().getString(messageTag);
	}

	@Override
	public Object getPropertyValue(int viewId, String propertyName) {
		View v = activity.findViewById(viewId);
		try {
			return PropertyAccessor.getProperty(v, propertyName);
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public String getTextValue(int viewId) {
		// A view that is not a TextView throws ClassCastException here, outside the try; a missing
		// id yields null, which the catch turns into an empty string.
		TextView view = (TextView) activity.findViewById(viewId);
		try {
			return view.getText().toString();
		} catch (Exception e) {
			return "";
		}
	}

	public void populateToBean() {
		beanPopulator.apply();
	}

	public void populateToView() {
		viewPopulator.apply();
	}

	@Override
	public void setPropertyValue(int viewId, String propertyName, Object value) {
		View v = activity.findViewById(viewId);
		try {
			PropertyAccessor.setProperty(v, propertyName, value);
		} catch (Exception e) {
		}
	}

	@Override
	public void setTextValue(int viewId, String value) {
		((TextView) activity.findViewById(viewId)).setText(value);
	}

	@Override
	public void setViewVisibility(int viewId, int visibilityStatus) {
		View v = activity.findViewById(viewId);
		if (v != null)
			v.setVisibility(visibilityStatus);
	}
}
