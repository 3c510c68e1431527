/*
 * Host contract for binding: the applyers reflect over the implementer's own fields, and these
 * methods read or set text, properties and visibility by int viewid.
 */
package app.binding;

public interface ValidationContext {
	
	public void addValidationError(String message);
	
	public Object getPropertyValue(int viewid, String name);

	public void setPropertyValue(int viewid, String name, Object value);
		
	public String getTextValue(int viewid);
	public void setTextValue(int viewid, String value);
	
	public void setViewVisibility(int viewid, int visibility);
	public String getMessageById(int resId);
}
