/*
 * ORMLite entity for TBL_DRM that stores a key as a byte array, play, forward and date limits, a
 * track size and a required uuid. Every field except uuid is a plain get and set; uuid takes a
 * long and keeps it as an Integer column.
 */
package net.melsafen.jhub.content.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import app.db.model.Entity;

@DatabaseTable(tableName = "TBL_DRM")
public class DRM implements Entity {

	@DatabaseField(allowGeneratedIdInsert = true, columnName = "DRM_ID", generatedId = true)
	private Long id;

	/**
	 * Stored as a BYTE_ARRAY column. getKey and setKey pass the same array reference, so changes
	 * made through either one are seen by the entity.
	 */
	@DatabaseField(columnName = "DRM_KEY", dataType = DataType.BYTE_ARRAY)
	private byte[] key;

	@DatabaseField(columnName = "DRM_LIMIT_PLAY")
	private Integer limitPlay;

	@DatabaseField(columnName = "DRM_LIMIT_FORWARD")
	private Integer limitForward;

	@DatabaseField(columnName = "DRM_LIMIT_DATE")
	private Long limitDate;

	@DatabaseField(columnName = "DRM_TRACK_SIZE")
	private Long trackSize;

	/**
	 * canBeNull = false makes the column NOT NULL, so uuid must be set before the row is saved.
	 */
	@DatabaseField(columnName = "DRM_UUID", canBeNull = false)
	private Integer uuid;

	public Long getId() {
		return id;
	}

	public byte[] getKey() {
		return key;
	}

	public Long getLimitDate() {
		return limitDate;
	}

	public Integer getLimitForward() {
		return limitForward;
	}

	public Integer getLimitPlay() {
		return limitPlay;
	}

	public Long getTrackSize() {
		return trackSize;
	}

	/**
	 * @return the uuid
	 */
	public Integer getUuid() {
		return uuid;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public void setKey(byte[] key) {
		this.key = key;
	}

	public void setLimitDate(Long limitDate) {
		this.limitDate = limitDate;
	}

	public void setLimitForward(Integer limitForward) {
		this.limitForward = limitForward;
	}

	public void setLimitPlay(Integer limitPlay) {
		this.limitPlay = limitPlay;
	}

	public void setTrackSize(Long trackSize) {
		this.trackSize = trackSize;
	}

	/**
	 * @param uuid
	 *            the uuid to set
	 */
	public void setUuid(long uuid) {
		// The value goes through its decimal string form to Integer: 5 becomes 5, but 3000000000
		// lies outside int range and throws NumberFormatException.
		this.uuid = Integer.valueOf(String.valueOf(uuid));
	}
}
