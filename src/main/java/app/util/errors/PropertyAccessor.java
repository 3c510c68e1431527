/*
 * Interface for setting and getting plain, indexed and mapped properties, plus static helpers that
 * reach a bean's public getter or setter by reflection from a property name.
 */
package app.util.errors;

public interface PropertyAccessor
{
    public void set(String property, Object value);
    public void setIndexed(String property, int index, Object value);
    public void setMapped(String property, String key, Object value);
    public Object get(String property);
    public Object getIndexed(String property, int index);
    public Object getMapped(String property, String key);
    public Accessor getAccessor();

    /** The bean's property through its getter, e.g. "date" calls getDate(). */
    public static Object getProperty(Object bean, String property) throws Exception {
        // An empty property name makes charAt throw StringIndexOutOfBoundsException.
        String name = Character.toUpperCase(property.charAt(0)) + property.substring(1);
        return bean.getClass().getMethod("get" + name).invoke(bean);
    }

    /** Sets the bean's property through its one-argument setter, e.g. "dataList" calls setDataList(..). */
    public static void setProperty(Object bean, String property, Object value) throws Exception {
        String name = "set" + Character.toUpperCase(property.charAt(0)) + property.substring(1);
        // The first public one-argument setter whose parameter type accepts value wins; null
        // matches any, but a primitive parameter never matches a boxed value, so setAge(int) with
        // an Integer ends in NoSuchMethodException.
        for (java.lang.reflect.Method m : bean.getClass().getMethods())
            if (m.getName().equals(name) && m.getParameterTypes().length == 1
                    && (value == null || m.getParameterTypes()[0].isInstance(value))) {
                m.invoke(bean, value);
                return;
            }
        throw new NoSuchMethodException(name);
    }
}
