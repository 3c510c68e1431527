package app.util.errors;

import java.lang.reflect.InvocationTargetException;

public class ExceptionSupport {
	/**
	 * Return the value of the specified property of the specified bean
	 * as a String.
	 *
	 * @param bean Bean whose property is to be extracted
	 * @param name Name of the property to be extracted
	 * @return the value of the property as a String
	 */
	public static String getProperty(Object bean, String name)
			throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {

		// Delegates to the per-class-loader singleton, which converts the nested property value to
		// a String.
		return (ExceptionUtilsImpl.getInstance().getNestedProperty(bean, name));

	}

	/**
	 * Returns false when th is null or initCause could not be applied.
	 */
	public static boolean initCause(Throwable e, final Throwable th) {
		return ExceptionUtilsImpl.getInstance().initCause(e, th);
	}
}
