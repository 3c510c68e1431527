/*
 * Interface that returns a ValueHolder for a named property.
 */
package app.util.errors;

public interface Accessor
{
    public ValueHolder getPropertyValue(String property);
}
