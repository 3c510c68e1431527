/*
 * Maps one row of TBL_PLAYER_MDATA, pairing a uuid with a saved position, under an id generated on
 * insert when it is null.
 */
package net.melsafen.jhub.jstore.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import app.db.model.Entity;

@DatabaseTable(tableName = "TBL_PLAYER_MDATA")
public class PlayerMetaData implements Entity {
	
	@DatabaseField(generatedId = true, columnName = "PMD_ID", allowGeneratedIdInsert = true)
	private Long id;
	
	@DatabaseField(columnName = "PMD_UUID")
	private Long uuid;
	
	/**
	 * Boxed Long, so a row may hold no position. The two-argument constructor stores whatever it
	 * is given, null included.
	 */
	@DatabaseField(columnName = "PMD_POSITION")
	private Long position;
	
	public PlayerMetaData() {
		
	}
	
	public PlayerMetaData(Long uuid, Long position) {
		super();
		this.uuid = uuid;
		this.position = position;
	}

	public Long getId() {
		return id;
	}

	public Long getPosition() {
		return position;
	}

	public Long getUuid() {
		return uuid;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public void setPosition(Long position) {
		this.position = position;
	}

	public void setUuid(Long uuid) {
		this.uuid = uuid;
	}
	
}
