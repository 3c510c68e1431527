/*
 * Base for the two applyers. It holds the ValidationContext whose fields get scanned and one
 * static, ordered list of field binders, filled once when the class loads. Subclasses loop over
 * this list, so the order of the additions below is the order in which binders run. Every instance
 * shares that same list.
 */
package app.binding;

import app.binding.binder.BindLabelBinder;
import app.binding.binder.BindValueBinder;
import app.binding.binder.BindViewBinder;
import app.binding.binder.BindVisibilityBinder;
import app.binding.binder.EmptyVisibilityBinder;
import app.binding.binder.FieldBinder;
import app.binding.binder.PatternedTextAltBinder;
import app.binding.binder.PatternedTextBinder;
import app.binding.binder.PersianBindBinder;

import java.util.ArrayList;
import java.util.Collection;

public class BindingBase {
	protected static Collection<FieldBinder> binders = new ArrayList<>();

	protected ValidationContext host;
	
	static {
		binders.add(new PatternedTextBinder());
		binders.add(new PersianBindBinder());
		binders.add(new PatternedTextAltBinder());
		binders.add(new BindLabelBinder());
		binders.add(new BindVisibilityBinder());
		binders.add(new BindValueBinder());
		binders.add(new BindViewBinder());
		binders.add(new BindViewBinder());
		binders.add(new EmptyVisibilityBinder());
	}

	public BindingBase(ValidationContext host) {
		this.host = host;
	}

	
}
