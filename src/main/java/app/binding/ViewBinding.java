/*
 * Connects the views beneath one root View to the ValidationContext calls, searching that root's
 * subtree by id on every call and reading message strings from its resources. The two applyers get
 * this binding at construction and run from populateToBean and populateToView; validation messages
 * collect in a list that getErrors returns as is. Property failures become null or are ignored,
 * text reads fall back to an empty string, and text writes let exceptions through.
 */
package app.binding;

import android.view.View;
import android.widget.TextView;

import app.util.errors.PropertyAccessor;

import java.util.ArrayList;
import java.util.List;

public abstract class ViewBinding implements ValidationContext {

	private BindingBeanApplyer viewPopulator;
	private BindingViewApplyer beanPopulator;

	private View view;

	private List<String> errors;

	public ViewBinding(View view) {
		super();
		this.viewPopulator = new BindingBeanApplyer(this);
		this.beanPopulator = new BindingViewApplyer(this);
		this.errors = new ArrayList<String>();
		this.view = view;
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
		return view.getResources().getString(messageTag);
	}

	@Override
	public Object getPropertyValue(int viewId, String propertyName) {
		View v = view.findViewById(viewId);
		try {
			return PropertyAccessor.getProperty(v, propertyName);
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public String getTextValue(int viewId) {
		// The local TextView shadows the field, so the root is reached as this.view; a missing id
		// ends in the empty-string fallback below.
		TextView view = (TextView) this.view.findViewById(viewId);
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
		View v = view.findViewById(viewId);
		try {
			PropertyAccessor.setProperty(v, propertyName, value);
		} catch (Exception e) {
		}
	}

	@Override
	public void setTextValue(int viewId, String value) {
		((TextView) view.findViewById(viewId)).setText(value);
	}

	@Override
	public void setViewVisibility(int viewId, int visibilityStatus) {
		View v = view.findViewById(viewId);
		if (v != null)
			v.setVisibility(visibilityStatus);
	}
}
