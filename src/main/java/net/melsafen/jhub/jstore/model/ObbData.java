/*
 * Maps one row of TBL_OBB_DATA: a generated id plus a uuid, a package name, a version code and a
 * free-form obbData string whose format this class neither defines nor checks.
 */
package net.melsafen.jhub.jstore.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import app.db.model.Entity;

@DatabaseTable(tableName = "TBL_OBB_DATA")
public class ObbData implements Entity {
	
	/**
	 * Null on insert means the database assigns the id. A non-null value is inserted as given.
	 */
	@DatabaseField(generatedId = true, columnName = "OBB_ID", allowGeneratedIdInsert = true)
	private Long id;
	
	@DatabaseField(columnName = "OBB_UUID")
	private Long uuid;
	
	@DatabaseField(columnName = "OBB_PACKAGE_NAME")
	private String packageName;

	@DatabaseField(columnName = "OBB_VERSION_CODE")
	private Long versionCode;
	
	/**
	 * Held as a single string column, so any structure inside it must be encoded and decoded by
	 * the callers that store and read it.
	 */
	@DatabaseField(columnName = "OBB_DATA")
	private String obbData;

	public Long getId() {
		return id;
	}

	public String getObbData() {
		return obbData;
	}

	public String getPackageName() {
		return packageName;
	}

	public Long getUuid() {
		return uuid;
	}

	public Long getVersionCode() {
		return versionCode;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public void setObbData(String obbData) {
		this.obbData = obbData;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public void setUuid(Long uuid) {
		this.uuid = uuid;
	}

	public void setVersionCode(Long versionCode) {
		this.versionCode = versionCode;
	}
}
