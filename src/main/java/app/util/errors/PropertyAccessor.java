package app.util.errors;

/**
 * Property access by plain, indexed and mapped name, each with a getter and a setter.
 */
public interface PropertyAccessor
{
    public void set(String property, Object value);
    public void setIndexed(String property, int index, Object value);
    public void setMapped(String property, String key, Object value);
    public Object get(String property);
    public Object getIndexed(String property, int index);
    public Object getMapped(String property, String key);
    public Accessor getAccessor();
}
