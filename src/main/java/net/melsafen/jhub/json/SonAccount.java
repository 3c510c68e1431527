/*
 * Holds one account's data on top of SonSuccess's fields. It carries name fields, userName,
 * profileId, sex and type strings, flngCount and flwrCount, xp, commonUsers, a checked flag, and
 * follow data as SonFollow objects. Every field is plain stored state with no derived values.
 * SonAccountList nests a list of these.
 */
package net.melsafen.jhub.json;

import java.util.List;

public class SonAccount extends SonSuccess {

	private Boolean checked;

	/**
	 * A Long, like xp, while flngCount and flwrCount are Integers, so moving values between these
	 * fields needs an explicit conversion.
	 */
	private Long commonUsers;

	private String firstName;

	private Integer flngCount;

	private Integer flwrCount;

	/**
	 * A list of SonFollow entries, while followship holds a single one. Both start null until set,
	 * and the list is kept by reference.
	 */
	private List<SonFollow> followRequests;

	private SonFollow followship;

	private String lastName;

	private Long profileId;

	private String sex;

	private String type;

	private String userName;

	private Long xp;

	public Boolean getChecked() {
		return checked;
	}

	public Long getCommonUsers() {
		return commonUsers;
	}

	public String getFirstName() {
		return firstName;
	}

	public Integer getFlngCount() {
		return flngCount;
	}

	public Integer getFlwrCount() {
		return flwrCount;
	}

	public List<SonFollow> getFollowRequests() {
		return followRequests;
	}

	public SonFollow getFollowship() {
		return followship;
	}

	public String getLastName() {
		return lastName;
	}

	public Long getProfileId() {
		return profileId;
	}

	public String getSex() {
		return sex;
	}

	public String getType() {
		return type;
	}

	public String getUserName() {
		return userName;
	}

	public Long getXp() {
		return xp;
	}

	public void setChecked(Boolean checked) {
		this.checked = checked;
	}

	public void setCommonUsers(Long commonUsers) {
		this.commonUsers = commonUsers;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public void setFlngCount(Integer flngCount) {
		this.flngCount = flngCount;
	}

	public void setFlwrCount(Integer flwrCount) {
		this.flwrCount = flwrCount;
	}

	public void setFollowRequests(List<SonFollow> followRequests) {
		this.followRequests = followRequests;
	}

	public void setFollowship(SonFollow followship) {
		this.followship = followship;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public void setProfileId(Long profileId) {
		this.profileId = profileId;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setXp(Long xp) {
		this.xp = xp;
	}

}
