/*
 * A plain data holder for one suggestion, filled field by field by Gson through ParseUtil's single
 * and list parsers, with SonSuccess's fields inherited. Every field is a boxed type, so a key
 * missing from the JSON leaves its getter returning null rather than false or zero.
 */
package net.melsafen.jhub.json;

import java.util.Date;

public class SonSuggestion extends SonSuccess {
	private String contentType;
	private Boolean membership;
	private String fromTel;
	/**
	 * subdate and reddate are java.util.Date values. The default Gson that ParseUtil uses parses
	 * them with its default date format, so the JSON text must match that format.
	 */
	private Date subdate;
	private String text;
	private String toTel;
	private Long uuid;
	private Date reddate;
	private Long id;
	private String contentName;

	public SonSuggestion() {
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getFromTel() {
		return fromTel;
	}

	public void setFromTel(String fromTel) {
		this.fromTel = fromTel;
	}

	public Boolean getMembership() {
		return membership;
	}

	public void setMembership(Boolean membership) {
		this.membership = membership;
	}

	public Date getSubdate() {
		return subdate;
	}

	public void setSubdate(Date subdate) {
		this.subdate = subdate;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getToTel() {
		return toTel;
	}

	public void setToTel(String toTel) {
		this.toTel = toTel;
	}

	public Long getUuid() {
		return uuid;
	}

	public void setUuid(Long uuid) {
		this.uuid = uuid;
	}

	public Date getReddate() {
		return reddate;
	}

	public void setReddate(Date reddate) {
		this.reddate = reddate;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getContentName() {
		return contentName;
	}

	public void setContentName(String contentName) {
		this.contentName = contentName;
	}

}
