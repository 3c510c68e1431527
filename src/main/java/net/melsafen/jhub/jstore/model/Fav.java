/*
 * Maps one row of TBL_FAV, pairing a uuid with a type string, under an id the database generates
 * when it is null on insert.
 */
package net.melsafen.jhub.jstore.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import app.db.model.Entity;

@DatabaseTable(tableName = "TBL_FAV")
public class Fav implements Entity {
	
	@DatabaseField(generatedId = true, columnName = "FAV_ID", allowGeneratedIdInsert = true)
	private Long id;
	
	@DatabaseField(columnName = "FAV_UUID")
	private Long uuid;
	
	@DatabaseField(columnName = "FAV_TYPE")
	private String type;
	
	public Fav() {
		
	}
	
	/**
	 * Leaves id null so an insert gets a generated id. The empty constructor above is the one
	 * ORMLite uses when building rows it reads.
	 */
	public Fav(Long uuid, String type) {
		super();
		this.uuid = uuid;
		this.type = type;
	}

	public Long getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	public Long getUuid() {
		return uuid;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setUuid(Long uuid) {
		this.uuid = uuid;
	}
	
}
