/*
 * Describes one icon to load, keyed by type, id and extra; method, URL and listener ride along but
 * play no part in equality.
 */
package net.melsafen.jhub.iconcache;

public class IconRequest {

	public IconRequest() {
	}

	public IconRequest(Long id2, String method2, Long extra2, int type, EntryStateListener listener) {
	    // A null id becomes -1 and a null extra becomes 0, so equals, hashCode and the file name
	    // never see null.
	    if (id2 == null) {
	        id2 = Long.valueOf(-1);
	    }
		this.type = type;
		this.id = id2;
		this.method = method2;
		if (extra2 == null) {
			this.extra = Long.valueOf(0);
		} else {
			this.extra = extra2;
		}
		this.listener = listener;
	}

	public IconRequest(String url, int type, EntryStateListener listener) {
		if (url == null) {
			throw new IllegalArgumentException("All the parameters are mandatory");
		}
		this.type = type;
		this.url = url;
		// The id is the URL's hash, so two URLs with equal hashes and the same type share one
		// entry and one cache file.
		this.id = (long) url.hashCode();
		this.method = "POST";
		this.extra = Long.valueOf(0);
		this.listener = listener;
	}
	
	private transient EntryStateListener listener;
	private String method;

	public EntryStateListener getListener() {
		return listener;
	}

	public String getMethod() {
		return method;
	}

	/**
	 * Builds the cache file name from the type, id and extra of this request.
	 */
	public String getCacheFileName() {
		// Type 2, id 15 and extra 0 give w2u15v0.
		return "w" + type + "u" + getId() + "v" + getExtra();
	}

	protected String url;

	public String getUrl() {
		return url;
	}

	public Long getId() {
		return id;
	}

	/**
	 * Requests from different listeners with equal type, id and extra share one cache entry.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof IconRequest) {
			return this.type == ((IconRequest) obj).type && this.id.equals(((IconRequest) obj).getId()) && this.extra.equals(((IconRequest) obj).getExtra());
		}
		return false;
	}

	protected Long id;
	protected int type;

	public Long getExtra() {
		return this.extra;
	}

	private Long extra;

	public int getType() {
		return this.type;
	}

	@Override
	public int hashCode() {

	    // Sum of the char codes of type, id and extra. Strings with the same characters in any order hash
	    // alike.
	    int result = 0;
	    
	    String s = type + "," + getId() + ", " + getExtra();
	    
	    char[] arr = s.toCharArray();
	    
	    for(char c : arr) {
	        // For type 2, id 5 and extra 0 the string "2,5, 0" sums to 50+44+53+44+32+48 = 271.
	        result += c;
	    }
	    
	    return result;
	}

	@Override
	public String toString() {
		return type + "," + getId() + ", " + getMethod() + ", " + getExtra();
	}
}
