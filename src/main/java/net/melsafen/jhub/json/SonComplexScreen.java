/*
 * Describes a screen as a type string, a list of SonComplexRow entries, one extra SonComplexRow in
 * cmprow, and a lastPage flag.
 */
package net.melsafen.jhub.json;

import java.util.List;

public class SonComplexScreen extends SonSuccess {
	private String type;
	private List<SonComplexRow> rows;
	private SonComplexRow cmprow;
	/**
	 * Boxed Boolean, so it reads null until set; unboxing it in a condition then throws
	 * NullPointerException.
	 */
	private Boolean lastPage;

	public SonComplexRow getCmprow() {
		return cmprow;
	}

	public Boolean getLastPage() {
		return lastPage;
	}

	public List<SonComplexRow> getRows() {
		return rows;
	}

	public String getType() {
		return type;
	}

	public void setCmprow(SonComplexRow cmprow) {
		this.cmprow = cmprow;
	}

	public void setLastPage(Boolean lastPage) {
		this.lastPage = lastPage;
	}

	public void setRows(List<SonComplexRow> rows) {
		this.rows = rows;
	}

	public void setType(String type) {
		this.type = type;
	}
}
