/*
 * Plain data holder for one bid: an id, an ads id, text and link fields, three image URLs, a burl
 * string, and lists of impression and click URLs. Every setter stores the reference it is given
 * without copying, so lists passed in stay shared with the caller.
 */
package net.melsafen.jhub.json;

import java.util.List;

public class SonBid extends SonSuccess {
	private String id;
	/**
	 * Boxed Long, so it stays null until set; unboxing an unset value into a long throws
	 * NullPointerException.
	 */
	private Long adsId;

	private String callToAction;
	private String title;
	private String description;
	private String landingUrl;

	private String logoUrl;
	private String portraitUrl;
	private String landscapeUrl;
	/**
	 * Both URL lists are returned as the same objects held here, so changes a caller makes through
	 * getImpressionUrls or getClickUrls alter this bid.
	 */
	private List<String> impressionUrls;
	private List<String> clickUrls;
	private String burl;

	public Long getAdsId() {
		return adsId;
	}

	public String getBurl() {
		return burl;
	}

	public String getCallToAction() {
		return callToAction;
	}

	public List<String> getClickUrls() {
		return clickUrls;
	}

	public String getDescription() {
		return description;
	}

	public String getId() {
		return id;
	}

	public List<String> getImpressionUrls() {
		return impressionUrls;
	}

	public String getLandingUrl() {
		return landingUrl;
	}

	public String getLandscapeUrl() {
		return landscapeUrl;
	}

	public String getLogoUrl() {
		return logoUrl;
	}

	public String getPortraitUrl() {
		return portraitUrl;
	}

	public String getTitle() {
		return title;
	}

	public void setAdsId(Long adsId) {
		this.adsId = adsId;
	}

	public void setBurl(String burl) {
		this.burl = burl;
	}

	public void setCallToAction(String callToAction) {
		this.callToAction = callToAction;
	}

	public void setClickUrls(List<String> clickUrls) {
		this.clickUrls = clickUrls;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setImpressionUrls(List<String> impressionUrls) {
		this.impressionUrls = impressionUrls;
	}

	public void setLandingUrl(String landingUrl) {
		this.landingUrl = landingUrl;
	}

	public void setLandscapeUrl(String landscapeUrl) {
		this.landscapeUrl = landscapeUrl;
	}

	public void setLogoUrl(String logoUrl) {
		this.logoUrl = logoUrl;
	}

	public void setPortraitUrl(String portraitUrl) {
		this.portraitUrl = portraitUrl;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
