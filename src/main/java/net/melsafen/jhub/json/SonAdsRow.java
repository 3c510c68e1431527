/*
 * Holds a styled row of ads plus display fields, and derives a filtered ad list and a view-type
 * number from the row style. Both filterAdsStyle and getItemViewType switch on getStyle(), so a
 * null style makes them throw NullPointerException.
 */
package net.melsafen.jhub.json;

import java.util.ArrayList;
import java.util.List;

public class SonAdsRow extends SonSuccess {
	private String style;
	private List<SonAds> ads;
	private String desc;
	private String title;
	private Integer textColor;
	private Integer backColor;
	private Integer height;

	/**
	 * Compile-time constants, so they can serve as case labels; UnknownStyle has no case of its
	 * own and takes the default branch.
	 */
	public class Style {
		public static final String HRZ = "HRZ";
		public static final String HRZPR = "HRZPR";
		public static final String UnknownStyle = "UnknownStyle";
	}

	/**
	 * Narrows the ads field in place and returns that same list; i-- rechecks the slot a removal
	 * shifts into. E.g. styles [A,B] with filter B: i=0 removes A, i becomes -1, then i=0 reads B
	 * and keeps it.
	 */
	private List<SonAds> filterAdsItemByAdsStyle(String styleFilter) {
		for (int i = 0; i < ads.size(); i++) {
			SonAds sonAds = ads.get(i);
			if (!sonAds.getStyle().equals(styleFilter)) {
				ads.remove(sonAds);
				i--;
			}
		}
		return ads;
	}

	public List<SonAds> filterAdsStyle() {
		switch (getStyle()) {
			case Style.HRZPR:
				return filterAdsItemByAdsStyle("PictureRound");
			case Style.HRZ:
				return filterAdsItemByAdsStyle("TitlePicture");
			// Any other style leaves ads untouched and yields a fresh empty list.
			default:
				return new ArrayList<SonAds>();
		}
	}

	public List<SonAds> getAds() {
		return ads;
	}

	public Integer getBackColor() {
		return backColor;
	}

	public String getDesc() {
		return desc;
	}

	public Integer getHeight() {
		return height;
	}

	public int getItemViewType() {
		switch (getStyle()) {
			case Style.HRZPR: return 561;
			case Style.HRZ: return 562;
			default: return 9876;
		}
	}

	public String getStyle() {
		return style;
	}

	public Integer getTextColor() {
		return textColor;
	}

	public String getTitle() {
		return title;
	}

	public void setAds(List<SonAds> ads) {
		this.ads = ads;
	}

	public void setBackColor(Integer backColor) {
		this.backColor = backColor;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public void setHeight(Integer height) {
		this.height = height;
	}

	public void setStyle(String style) {
		this.style = style;
	}

	public void setTextColor(Integer textColor) {
		this.textColor = textColor;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
