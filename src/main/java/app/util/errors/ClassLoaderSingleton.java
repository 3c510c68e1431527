package app.util.errors;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Holds one created value per context class loader, or a single shared
 * value when no context class loader is available.
 */
public class ClassLoaderSingleton {
	private Map cache;
	private boolean initialized;
	private Object value;

	public ClassLoaderSingleton() {
		// Weak keys let a discarded class loader and its cached value be collected.
		this.cache = new WeakHashMap();
		this.initialized = false;
	}

	public synchronized Object get() {
		Object result = null;

		if (this.cache.isEmpty()) {
			result = null;
		}

		try {
			ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
			if (contextClassLoader != null) {
				result = this.cache.get(contextClassLoader);
				// containsKey tells a cached null apart from a missing entry, so a null result
				// from create is not recomputed.
				if (result == null && !this.cache.containsKey(contextClassLoader)) {
					result = this.create();
					this.cache.put(contextClassLoader, result);
				}

				return result;
			}
		} catch (SecurityException ignored) {
			;
		}

		if (!this.initialized) {
			this.value = this.create();
			this.initialized = true;
		}

		return this.value;
	}

	/**
	 * Subclasses must override this; the base version throws NullPointerException.
	 */
	protected Object create() {
		throw null;
	}
}
