/*
 * Connects the views inside a Dialog to the ValidationContext calls, finding each view by id
 * through Dialog.findViewById on every call and reading message strings from the dialog's context
 * resources. The two applyers get this binding at construction and run from populateToBean and
 * populateToView; validation messages collect in a list that getErrors returns as is. Property
 * reads return null and property writes do nothing when PropertyAccessor throws.
 */
package app.binding;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import app.util.errors.PropertyAccessor;

import java.util.ArrayList;
import java.util.List;

public abstract class DialogBinding implements ValidationContext {

	private BindingBeanApplyer viewPopulator;

	private BindingViewApplyer beanPopulator;

	private Dialog dialog;

	private List<String> errors;

	public DialogBinding(Dialog dialog) {
		super();
		viewPopulator = new BindingBeanApplyer(this);
		beanPopulator = new BindingViewApplyer(this);
		errors = new ArrayList<String>();
		this.dialog = dialog;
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
		return dialog.getContext().getResources().getString(messageTag);
	}

	@Override
	public Object getPropertyValue(int viewId, String propertyName) {
		View v = dialog.findViewById(viewId);
		try {
			return PropertyAccessor.getProperty(v, propertyName);
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public String getTextValue(int viewId) {
		// Unlike the property methods, nothing here is caught: a missing id makes getText throw
		// NullPointerException to the caller.
		TextView view = (TextView) dialog.findViewById(viewId);
		return view.getText().toString();
	}

	public void populateToBean() {
		beanPopulator.apply();
	}

	public void populateToView() {
		viewPopulator.apply();
	}

	@Override
	public void setPropertyValue(int viewId, String propertyName, Object value) {
		View v = dialog.findViewById(viewId);
		try {
			PropertyAccessor.setProperty(v, propertyName, value);
		} catch (Exception e) {
		}
	}

	/**
	 * A missing id throws NullPointerException, whereas setViewVisibility skips an absent view.
	 */
	@Override
	public void setTextValue(int viewId, String value) {
		((TextView) dialog.findViewById(viewId)).setText(value);
	}

	@Override
	public void setViewVisibility(int viewId, int visibilityStatus) {
		View v = dialog.findViewById(viewId);
		if (v != null)
			v.setVisibility(visibilityStatus);
	}
}
