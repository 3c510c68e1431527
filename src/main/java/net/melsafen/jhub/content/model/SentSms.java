/*
 * Maps one sent SMS record onto the TBL_SENT_SMS table through ORMLite annotations. It holds the
 * destination number, the text, a linked content reference, the sender, the send time and a
 * processing status. Each field is one column, and the accessors only read or write it.
 */
package net.melsafen.jhub.content.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import app.db.model.Entity;

@DatabaseTable(tableName = "TBL_SENT_SMS")
public class SentSms implements Entity {

	/**
	 * Persisted by constant name through ENUM_STRING, so renaming a constant changes what is
	 * stored, while reordering constants does not.
	 */
	public enum Status {
		WAITING_DELIVERY, PROCESSING, PROCESS_SUCCESS, PROCESS_FAILED
	}

	/**
	 * The database assigns the key when id is null on insert; allowGeneratedIdInsert also lets a
	 * caller insert a row with an id already set.
	 */
	@DatabaseField(columnName = "SMS_ID", generatedId = true, allowGeneratedIdInsert = true)
	private Long id;

	@DatabaseField(columnName = "SMS_CONTENT_UUID")
	private Long contentUuid;

	@DatabaseField(columnName = "SMS_CONTENT_TYPE")
	private String contentType;

	@DatabaseField(columnName = "SMS_TEXT")
	private String text;

	@DatabaseField(columnName = "SMS_DESTINATION_TEL")
	private String toTel;

	@DatabaseField(columnName = "SMS_STATUS", dataType = DataType.ENUM_STRING)
	private Status status;

	/**
	 * Like the other boxed fields, this column can hold null when never set, so callers that unbox
	 * the getter's result must check it first.
	 */
	@DatabaseField(columnName = "SMS_MEMBERSHIP")
	private Boolean isMemeber;

	@DatabaseField(columnName = "SMS_SENT_DATE")
	private Long sentDate;

	@DatabaseField(columnName = "SMS_SENDER")
	private String sender;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getContentUuid() {
		return contentUuid;
	}

	public void setContentUuid(Long contentUuid) {
		this.contentUuid = contentUuid;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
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

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public Boolean getIsMemeber() {
		return isMemeber;
	}

	public void setIsMemeber(Boolean isMemeber) {
		this.isMemeber = isMemeber;
	}

	public Long getSentDate() {
		return sentDate;
	}

	public void setSentDate(Long date) {
		this.sentDate = date;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

}
