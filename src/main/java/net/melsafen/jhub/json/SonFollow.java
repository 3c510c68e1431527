/*
 * Holds one follow relation: an id, a state string and a request date, followed by profile id,
 * user name and XP for each side under the flwr and flng prefixes. Every field is a nullable box
 * or String and is only set and read through plain accessors, with no checks or derived values.
 */
package net.melsafen.jhub.json;

public class SonFollow extends SonSuccess {

	private Long id;
	private String state;
	private Long requestDate;

	/**
	 * The flwr fields and the flng fields form two parallel triples with matching types, so adding
	 * or changing one side means mirroring it on the other.
	 */
	private Long flwrProfileId;
	private String flwrUserName;
	private Long flwrXP;
	
	private Long flngProfileId;
	private String flngUserName;
	private Long flngXP;
	
	/**
	 * Typed String, not Boolean, so getIsFollowed returns text, and turning it into true or false
	 * is left to whoever reads it.
	 */
	private String isFollowed;

	public Long getFlngProfileId() {
		return flngProfileId;
	}

	public String getFlngUserName() {
		return flngUserName;
	}

	public Long getFlngXP() {
		return flngXP;
	}

	public Long getFlwrProfileId() {
		return flwrProfileId;
	}

	public String getFlwrUserName() {
		return flwrUserName;
	}

	public Long getFlwrXP() {
		return flwrXP;
	}

	public Long getId() {
		return id;
	}

	public String getIsFollowed() {
		return isFollowed;
	}

	public Long getRequestDate() {
		return requestDate;
	}

	public String getState() {
		return state;
	}

	public void setFlngProfileId(Long flngProfileId) {
		this.flngProfileId = flngProfileId;
	}

	public void setFlngUserName(String flngUserName) {
		this.flngUserName = flngUserName;
	}

	public void setFlngXP(Long flngXP) {
		this.flngXP = flngXP;
	}

	public void setFlwrProfileId(Long flwrProfileId) {
		this.flwrProfileId = flwrProfileId;
	}

	public void setFlwrUserName(String flwrUserName) {
		this.flwrUserName = flwrUserName;
	}

	public void setFlwrXP(Long flwrXP) {
		this.flwrXP = flwrXP;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public void setIsFollowed(String isFollowed) {
		this.isFollowed = isFollowed;
	}

	public void setRequestDate(Long requestDate) {
		this.requestDate = requestDate;
	}

	public void setState(String state) {
		this.state = state;
	}

}
