/*
 * Holds the five access levels that ReqAccessLevel sends, plus a changeable flag, on top of
 * SonSuccess's fields. The level names and Integer types match ReqAccessLevel's one for one, so a
 * value read here can be passed straight to the matching request setter.
 */
package net.melsafen.jhub.json;

public class SonAccessLevel extends SonSuccess {

	/**
	 * Boolean object, so null, true and false are all possible values.
	 */
	private Boolean changeable;

	private Integer levelBought;

	private Integer levelComment;

	private Integer levelFollowing;

	private Integer levelRequests;

	private Integer levelWiki;

	public Boolean getChangeable() {
		return changeable;
	}

	public Integer getLevelBought() {
		return levelBought;
	}

	public Integer getLevelComment() {
		return levelComment;
	}

	public Integer getLevelFollowing() {
		return levelFollowing;
	}

	public Integer getLevelRequests() {
		return levelRequests;
	}

	public Integer getLevelWiki() {
		return levelWiki;
	}

	public void setChangeable(Boolean changeable) {
		this.changeable = changeable;
	}

	public void setLevelBought(Integer levelBought) {
		this.levelBought = levelBought;
	}

	public void setLevelComment(Integer levelComment) {
		this.levelComment = levelComment;
	}

	public void setLevelFollowing(Integer levelFollowing) {
		this.levelFollowing = levelFollowing;
	}

	public void setLevelRequests(Integer levelRequests) {
		this.levelRequests = levelRequests;
	}

	public void setLevelWiki(Integer levelWiki) {
		this.levelWiki = levelWiki;
	}

}
