/*
 * Reads bean properties and sets exception causes reflectively, with one instance per context
 * class loader: getInstance asks the ClassLoaderSingleton holder, whose create override builds an
 * instance with new ConvertUtilsBean and PropertyUtilsBean objects. getNestedProperty delegates to
 * getProperty, which resolves a possibly nested property path with PropertyUtilsBean and turns the
 * value into a String with ConvertUtilsBean. initCause uses a Method looked up once when the class
 * is initialized.
 */
package app.util.errors;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.commons.beanutils.ConvertUtilsBean;
import org.apache.commons.beanutils.PropertyUtilsBean;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ExceptionUtilsImpl {
	private static final ClassLoaderSingleton holder = new ClassLoaderSingleton() {
		@Override
		protected Object create() {
			return new ExceptionUtilsImpl();
		}
	};

	public static ExceptionUtilsImpl getInstance() {
		return (ExceptionUtilsImpl) holder.get();
	}

	/**
	 * Looked up reflectively so this class still loads when Throwable lacks initCause; a null
	 * result makes initCause always return false.
	 */
	private static Method findInitCause() {
		try {
			final Class[] paramsClasses = new Class[] { Throwable.class };
			return Throwable.class.getMethod("initCause", paramsClasses);
		} catch (NoSuchMethodException e) {
			Log log = LogFactory.getLog(ExceptionSupport.class);
			if (log.isWarnEnabled()) {
				log.warn("Throwable does not have initCause() method in JDK 1.3");
			}
			return null;
		} catch (Throwable e) {
			Log log = LogFactory.getLog(ExceptionSupport.class);
			if (log.isWarnEnabled()) {
				log.warn("Error getting the Throwable initCause() method", e);
			}
			return null;
		}
	}

	/**
	 * Resolved once at class initialization; if the lookup fails it stays null for the class's
	 * lifetime.
	 */
	private static final Method initCauseMethod = findInitCause();

	private ConvertUtilsBean convertUtils;

	private PropertyUtilsBean propertyUtils;

	public ExceptionUtilsImpl() {
		this(new ConvertUtilsBean(), new PropertyUtilsBean());
	}

	public ExceptionUtilsImpl(ConvertUtilsBean convertUtils, PropertyUtilsBean propertyUtils) {
		LogFactory.getLog(ExceptionSupport.class);
		this.convertUtils = convertUtils;
		this.propertyUtils = propertyUtils;
	}

	public ConvertUtilsBean getConvertUtils() {
		return convertUtils;
	}

	public String getProperty(Object bean, String name)
			throws NoSuchMethodException, java.lang.reflect.InvocationTargetException, IllegalAccessException {

		Object value = getPropertyUtils().getNestedProperty(bean, name);
		return (getConvertUtils().convert(value));

	}

	public boolean initCause(Throwable e, Throwable th) {
		// A null cause or missing method returns false without a call; any failure from invoke
		// also returns false, e.g. a throwable whose cause is already set makes
		// Throwable.initCause throw IllegalStateException, which arrives wrapped and is caught.
		if (initCauseMethod != null && th != null) {
			try {
				initCauseMethod.invoke(e, th);
				return true;
			} catch (Throwable t2) {
			}
		}
		return false;
	}

	public PropertyUtilsBean getPropertyUtils() {
		return propertyUtils;
	}

	public String getNestedProperty(Object bean, String name) throws NoSuchMethodException, java.lang.reflect.InvocationTargetException, IllegalAccessException {
		return getProperty(bean, name);
	}
}
