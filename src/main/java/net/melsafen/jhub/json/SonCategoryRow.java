/*
 * Plain data holder for one category row: type, category id, title, description, a sort string, a
 * row-count limit, filter values, a boundary string, a page flag, a pvideo string, and the SonItem
 * list the row carries. No method here applies the sort, limit or filters; they are only stored
 * and returned.
 */
package net.melsafen.jhub.json;

import java.util.List;

public class SonCategoryRow extends SonSuccess {
	private String type;
	private Long catId;
	private String title;
	private String desc;
	private String sort;
	/**
	 * Boxed Integer fields, like filterMask, read null when unset, so unboxing them to int throws
	 * NullPointerException.
	 */
	private Integer maxRowCount;
	private Integer filterMask;
	private String boundary;
	private String filterNationality;
	private String filterPayment;
	/**
	 * getShowPage returns the Boolean object itself, which may be null; testing it directly in an
	 * if unboxes it and throws on null.
	 */
	private Boolean showPage;
	private String pvideo;

	/**
	 * Held by reference, so edits made through getSonItems change this row.
	 */
	private List<SonItem> sonItems;

	public String getBoundary() {
		return boundary;
	}

	public Long getCatId() {
		return catId;
	}

	public String getDesc() {
		return desc;
	}

	public Integer getFilterMask() {
		return filterMask;
	}

	public String getFilterNationality() {
		return filterNationality;
	}

	public String getFilterPayment() {
		return filterPayment;
	}

	public Integer getMaxRowCount() {
		return maxRowCount;
	}

	public String getPvideo() {
		return pvideo;
	}

	public Boolean getShowPage() {
		return showPage;
	}

	public List<SonItem> getSonItems() {
		return sonItems;
	}

	public String getSort() {
		return sort;
	}

	public String getTitle() {
		return title;
	}

	public String getType() {
		return type;
	}

	public void setBoundary(String boundary) {
		this.boundary = boundary;
	}

	public void setCatId(Long catId) {
		this.catId = catId;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public void setFilterMask(Integer filterMask) {
		this.filterMask = filterMask;
	}

	public void setFilterNationality(String filterNationality) {
		this.filterNationality = filterNationality;
	}

	public void setFilterPayment(String filterPayment) {
		this.filterPayment = filterPayment;
	}

	public void setMaxRowCount(Integer maxRowCount) {
		this.maxRowCount = maxRowCount;
	}

	public void setPvideo(String pvideo) {
		this.pvideo = pvideo;
	}

	public void setShowPage(Boolean showPage) {
		this.showPage = showPage;
	}

	public void setSonItems(List<SonItem> sonItems) {
		this.sonItems = sonItems;
	}

	public void setSort(String sort) {
		this.sort = sort;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setType(String type) {
		this.type = type;
	}
}
