package net.melsafen.jhub.content.dom;

public class DOMPublish extends DOMJGeneric {

	/**
	 * All come from the publish element's attributes and are null when absent; BookImporter joins
	 * year, month and day into the publish date.
	 */
	public String publisher;
	public String year;
	public String isbn;
	private String month;
	private String day;

	public String getMonth() {
		return month;
	}

	public void setMonth(String month) {
		this.month = month;
	}

	public String getDay() {
		return day;
	}

	public void setDay(String day) {
		this.day = day;
	}

}
