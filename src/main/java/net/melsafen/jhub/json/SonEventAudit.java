/*
 * Holds one event record: a Long date plus slots typed SonReview, SonBought, SonWiki,
 * SonAccountRow and SonAds, each nullable and independent. The class fills none of them itself, so
 * which slots hold values depends entirely on the caller.
 */
package net.melsafen.jhub.json;

public class SonEventAudit extends SonSuccess {

	private SonReview comment;
	private SonBought bought;
	private SonWiki wiki;
	private SonAccountRow accountRow;
	private SonAds ads;

	/**
	 * Stored as a raw Long; no unit or conversion is applied in this class.
	 */
	private Long date;

	public SonAccountRow getAccountRow() {
		return accountRow;
	}

	public SonAds getAds() {
		return ads;
	}

	public SonBought getBought() {
		return bought;
	}

	public SonReview getComment() {
		return comment;
	}

	public Long getDate() {
		return date;
	}

	public SonWiki getWiki() {
		return wiki;
	}

	public void setAccountRow(SonAccountRow accountRow) {
		this.accountRow = accountRow;
	}

	public void setAds(SonAds ads) {
		this.ads = ads;
	}

	public void setBought(SonBought bought) {
		this.bought = bought;
	}

	public void setComment(SonReview comment) {
		this.comment = comment;
	}

	public void setDate(Long date) {
		this.date = date;
	}

	public void setWiki(SonWiki wiki) {
		this.wiki = wiki;
	}

}
