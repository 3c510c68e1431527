/*
 * Holds one row whose content may be any of several kinds: a category row, one or many items, a
 * vitrin row, an account row, a single ad, or an ad row, alongside a contentType string. Nothing
 * here checks which slots are filled or ties them to contentType, so readers must test each getter
 * for null.
 */
package net.melsafen.jhub.json;

import java.util.List;

public class SonComplexRow extends SonSuccess {
	private String contentType;
	private SonCategoryRow categoryRow;
	private SonItem sonItem;
	private List<SonItem> sonItems;
	private SonVitrinRow vitrinRow;
	private SonAccountRow accountRow;
	/**
	 * adsRow holds a single SonAds while adsRowRow holds a whole SonAdsRow; the names differ only
	 * by the repeated suffix.
	 */
	private SonAds adsRow;
	private SonAdsRow adsRowRow;

	public SonAccountRow getAccountRow() {
		return accountRow;
	}

	public SonAds getAdsRow() {
		return adsRow;
	}

	public SonAdsRow getAdsRowRow() {
		return adsRowRow;
	}

	public SonCategoryRow getCategoryRow() {
		return categoryRow;
	}

	public String getContentType() {
		return contentType;
	}

	public SonItem getSonItem() {
		return sonItem;
	}

	public List<SonItem> getSonItems() {
		return sonItems;
	}

	public SonVitrinRow getVitrinRow() {
		return vitrinRow;
	}

	public void setAccountRow(SonAccountRow accountRow) {
		this.accountRow = accountRow;
	}

	public void setAdsRow(SonAds adsRow) {
		this.adsRow = adsRow;
	}

	public void setAdsRowRow(SonAdsRow adsRowRow) {
		this.adsRowRow = adsRowRow;
	}

	public void setCategoryRow(SonCategoryRow categoryRow) {
		this.categoryRow = categoryRow;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public void setSonItem(SonItem sonItem) {
		this.sonItem = sonItem;
	}

	public void setSonItems(List<SonItem> sonItems) {
		this.sonItems = sonItems;
	}

	public void setVitrinRow(SonVitrinRow vitrinRow) {
		this.vitrinRow = vitrinRow;
	}
}
