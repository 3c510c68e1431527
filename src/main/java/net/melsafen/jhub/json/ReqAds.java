/*
 * Carries the parameters of an ads request on top of ReqClientData's fields. These are lists of ad
 * ids, rtbServices and rtbStyles, plus a content type, device id, id and package name.
 */
package net.melsafen.jhub.json;

import java.util.List;

public class ReqAds extends ReqClientData {

	/**
	 * Setters keep the caller's list object itself, not a copy, so later changes to that list show
	 * through the getters.
	 */
	private List<Long> adsIds;
	private String contentType;
	private String deviceId;
	private Long id;
	private String packageName;
	private List<String> rtbServices;
	private List<String> rtbStyles;

	/**
	 * Only runs the superclass constructor; every field here starts null until set.
	 */
	public ReqAds() {
		super();
	}

	public List<Long> getAdsIds() {
		return adsIds;
	}

	public String getContentType() {
		return contentType;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public Long getId() {
		return id;
	}

	public String getPackageName() {
		return packageName;
	}

	public List<String> getRtbServices() {
		return rtbServices;
	}

	public List<String> getRtbStyles() {
		return rtbStyles;
	}

	public void setAdsIds(List<Long> adsIds) {
		this.adsIds = adsIds;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public void setRtbServices(List<String> rtbServices) {
		this.rtbServices = rtbServices;
	}

	public void setRtbStyles(List<String> rtbStyles) {
		this.rtbStyles = rtbStyles;
	}

}
