/*
 * Holds a pushed message: an id, two Boolean flags, an action code, a url and text for a
 * notification. Several getters derive values on demand by parsing url with Android's Uri and
 * choosing a part by action: the host, a path segment by index, or a query parameter. Nothing is
 * cached, so each call parses url again, and changing url or action changes what later calls
 * return.
 */
package net.melsafen.jhub.json;

import android.net.Uri;

public class SonGcmData extends SonSuccess {

	private String id;

	private Boolean notify;
	private Boolean report;

	private String action;
	private String url;

	private String text;
	private String product;
	
	private String pictureUrl;
	private String notificationTitle;
	private String notificationMessage;

	public SonGcmData() {
	}

	/**
	 * This constructor leaves notify unset, so getNotify returns null for objects built this way
	 * until setNotify is called.
	 */
	public SonGcmData(String id, Boolean report, String action, String text,
			String notificationMessage, String notificationTitle,
			String pictureUrl, String url, String product) {
		this.id = id;
		this.report = report;
		this.action = action;
		this.text = text;
		this.notificationMessage = notificationMessage;
		this.notificationTitle = notificationTitle;
		this.pictureUrl = pictureUrl;
		this.url = url;
		this.product = product;
	}

	public String getAction() {
		return action;
	}

	/**
	 * Only CATG yields a value: the third path segment parsed as a Long, so a path /a/b/42 gives
	 * 42; other actions return null, a non-numeric segment throws NumberFormatException, and fewer
	 * than three segments throw IndexOutOfBoundsException.
	 */
	public Long getCatagoryId() {
		Uri uri = Uri.parse(url);
		switch (action) {
		case "CATG":
			return Long.valueOf(uri.getPathSegments().get(2));
		}
		return null;
	}

	public Long getCollectionId() {
		return null;
	}

	/**
	 * SRCH and CATG read the second path segment and UNTF the first, so for a path /a/b/c SRCH
	 * gives b and UNTF gives a; PUSH, INST, FUPD, NUPD and PROP return the host, and any other
	 * action returns null.
	 */
	public String getContentType() {
		Uri uri = Uri.parse(url);
		switch (action) {
		case "SRCH":
		case "CATG":
			return uri.getPathSegments().get(1);
		case "UNTF":
			return uri.getPathSegments().get(0);
		case "PUSH":
		case "INST":
		case "FUPD":
		case "NUPD":
		case "PROP":
			return uri.getHost();
		}
		return null;
	}

	public String getId() {
		return id;
	}

	public String getNotificationMessage() {
		return notificationMessage;
	}

	public String getNotificationTitle() {
		return notificationTitle;
	}
	
	public Boolean getNotify() {
		return notify;
	}

	public String getPictureUrl() {
		return pictureUrl;
	}

	public String getProduct() {
		return product;
	}

	public Boolean getReport() {
		return report;
	}

	/**
	 * Only SRCH returns a value, the third path segment as text, so for SRCH getContentType and
	 * getSearch read indexes 1 and 2 of the same path.
	 */
	public String getSearch() {
		Uri uri = Uri.parse(url);
		switch (action) {
		case "SRCH":
			return uri.getPathSegments().get(2);
		}
		return null;
	}

	public String getText() {
		return text;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * Returns null when url is null or the action is not listed; for PUSH, INST, FUPD, NUPD and
	 * PROP a uuidString query parameter takes priority, and for a path /x/17 without it the second
	 * segment gives 17.
	 */
	public Long getUuid() {
		// This getter is the only one that checks url for null; the other parsing getters parse
		// url without this check.
		if (url != null) {
			Uri uri = Uri.parse(url);
			switch (action) {
			case "PUSH":
			case "INST":
			case "FUPD":
			case "NUPD":
			case "PROP":
				String stringId = uri.getQueryParameter("uuidString");
				if (stringId != null)
					return Long.valueOf(stringId);
				// no query parameter: fall back to the path segment
			case "UNTF":
				return Long.valueOf(uri.getPathSegments().get(1));
			}
		}
		return null;
	}

	/**
	 * For the same five codes, reads the version query parameter: null when it is absent or the
	 * action is not listed, and a non-numeric value throws NumberFormatException; UNTF gives null
	 * here even though getUuid handles it.
	 */
	public Long getVersionCode() {
		Uri uri = Uri.parse(url);
		switch (action) {
		case "PUSH":
		case "INST":
		case "FUPD":
		case "NUPD":
		case "PROP":
			String version = uri.getQueryParameter("version");
			return version != null ? Long.valueOf(version) : null;
		}
		return null;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setNotificationMessage(String notificationMessage) {
		this.notificationMessage = notificationMessage;
	}

	public void setNotificationTitle(String notificationTitle) {
		this.notificationTitle = notificationTitle;
	}

	public void setNotify(Boolean notify) {
		this.notify = notify;
	}

	public void setPictureUrl(String pictureUrl) {
		this.pictureUrl = pictureUrl;
	}

	public void setProduct(String product) {
		this.product = product;
	}

	public void setReport(Boolean report) {
		this.report = report;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
