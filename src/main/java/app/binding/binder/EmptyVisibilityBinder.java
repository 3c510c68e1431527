package app.binding.binder;

import android.view.View;

import app.binding.EmptyVisibility;
import app.binding.ValidationContext;

import java.lang.reflect.Field;
import java.util.Collection;

/**
 * @EmptyVisibility: while the value is null or empty (text, array or collection) the view named
 * by hideWhenEmpty is invisible and the one named by goneWhenEmpty is gone; otherwise both show.
 */
public class EmptyVisibilityBinder implements FieldBinder {

	@Override
	public void applyToBean(Field field, ValidationContext host) throws Exception {
		EmptyVisibility a = field.getAnnotation(EmptyVisibility.class);
		if (a == null)
			return;
		Object v = FieldBinder.read(field, host);
		boolean empty = v == null || (v instanceof CharSequence && ((CharSequence) v).length() == 0)
				|| (v instanceof Collection && ((Collection<?>) v).isEmpty())
				|| (v.getClass().isArray() && java.lang.reflect.Array.getLength(v) == 0);
		if (a.hideWhenEmpty() != -1)
			host.setViewVisibility(a.hideWhenEmpty(), empty ? View.INVISIBLE : View.VISIBLE);
		if (a.goneWhenEmpty() != -1)
			host.setViewVisibility(a.goneWhenEmpty(), empty ? View.GONE : View.VISIBLE);
	}

	@Override
	public void applyToView(Field field, ValidationContext host) {
	}
}
