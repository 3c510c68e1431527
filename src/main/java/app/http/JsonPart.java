package app.http;

/**
 * The JSON part of a request: an optional prefix written right before the JSON text.
 */
public class JsonPart {

	private final String prefix;
	private final String json;

	public JsonPart(String prefix, String json) {
		this.prefix = prefix;
		this.json = json;
	}

	public String getPrefix() {
		return prefix;
	}

	public String getJson() {
		return json;
	}

	/** The text as it goes on the wire: prefix (if any) and JSON. */
	public String getContent() {
		return prefix == null ? json : prefix + json;
	}
}
