package app.util.errors;

public class ConvertUtils {

	/**
	 * Convert the value to an object of the specified class.
	 *
	 * @param value Value to be converted (may be null)
	 * @param clazz Java class to be converted to
	 */
	public static Object convert(Object value, Class clazz) {
		// Both overloads delegate to the library ConvertUtils; an argument typed as String
		// selects the second overload at compile time.
		return org.apache.commons.beanutils.ConvertUtils.convert(value, clazz);
	}

	/**
	 * Convert the specified string to an object of the specified class.
	 *
	 * @param value String to be converted
	 * @param clazz Java class to be converted to
	 */
	public static Object convert( String value, Class clazz){
		return org.apache.commons.beanutils.ConvertUtils.convert(value, clazz);
	}

}
