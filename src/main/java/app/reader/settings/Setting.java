/*
 * A preference-backed setting: getValue reads the store once and caches the result, setValue
 * updates cache and store together, and reset clears both so the next getValue returns the
 * default.
 */
package app.reader.settings;

public class Setting  {
	public String key;
	public String defaultValue;
	private String cachedValue;
	
	public Setting(String key, String defaultValue) {
		this.key = key;
		this.defaultValue = defaultValue;
	}
	private void computeValue() {
		cachedValue = ReaderDefaults.getString(key, defaultValue);
	}
	public String getValue() {
		if(cachedValue == null)
			computeValue();
		return cachedValue;
	}
	public void setValue(int value) {
		setValue(String.valueOf(value));
	}
	public void setValue(String value) {
		cachedValue = value;
		ReaderDefaults.putString(key, value);
	}
	public void setValue(boolean value) {
		setValue(String.valueOf(value));
	}
	/**
	 * Reads the store directly, bypassing the cache; getInt throws NumberFormatException on
	 * non-numeric text.
	 */
	public boolean getBoolean() {
		return Boolean.parseBoolean(ReaderDefaults.getString(key, defaultValue));
	}
	public int getInt() {
		return Integer.parseInt(ReaderDefaults.getString(key, defaultValue));
	}
	public void reset() {
		cachedValue = null;
		ReaderDefaults.remove(key);
	}
}
