/*
 * Persists one download record as a row of TBL_DWN through ORMLite, with each annotated field
 * mapped to its named column. The getters and setters are plain accessors with no checks or side
 * effects. Boxed column types let any stored value be absent, so getters can return null. Only the
 * public progress field stays outside the table and lives in memory alone.
 */
package net.melsafen.jhub.jstore.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import app.db.model.Entity;

@DatabaseTable(tableName = "TBL_DWN")
public class Dwn implements Entity {
	
	/**
	 * Stored by constant name (DataType.ENUM_STRING on status), so adding or reordering constants
	 * is harmless, but renaming one leaves existing rows holding a name that no longer matches any
	 * constant.
	 */
	public enum DownloadStatus {
		QUEUED, INITTING, PROGRESS, FAILED, CANCELLED, DONE;
	}
	
	@DatabaseField(columnName = "DWN_UUID")
	private Long uuid;

	@DatabaseField(columnName = "DWN_TYPE")
	private String type;

	@DatabaseField(columnName = "DWN_DOWNLOAD_TICKET")
	private String downloadTicket;
	
	/**
	 * When this is null on insert, the database generates the id. allowGeneratedIdInsert lets a
	 * caller-set, non-null id be inserted as given instead.
	 */
	@DatabaseField(generatedId = true, columnName = "DWN_ID", allowGeneratedIdInsert = true)
	private Long id;
	
	@DatabaseField(columnName = "DWN_STATUS", dataType = DataType.ENUM_STRING)
	private DownloadStatus status;
	
	/**
	 * Boxed, so a row without an error code reads back as null rather than 0, and callers that
	 * unbox it must check for null first.
	 */
	@DatabaseField(columnName = "DWN_ERR_CODE")
	private Integer errCode;
	
	public int progress;

	@DatabaseField(columnName = "DWN_PACKAGE_NAME")
	private String packageName;
	
	@DatabaseField(columnName = "DWN_PARENT_UUID")
	private Long parentUuid;

	@DatabaseField(columnName = "DWN_TITLE")
	private String title;
	
	@DatabaseField(columnName = "DWN_VER_NAME")
	private String versionName;
	
	@DatabaseField(columnName = "DWN_VERSION_CODE")
	private Long versionCode;

	@DatabaseField(columnName = "DWN_OBB_NAME")
	private String obbName;
	
	/**
	 * Boolean rather than boolean, so getNeedsDrm can return null for a row that holds no value,
	 * and a direct unboxing test would throw.
	 */
	@DatabaseField(columnName = "DWN_NEEDS_DRM")
	private Boolean needsDrm;
	
	@DatabaseField(columnName = "DWN_ADDED_TIME")
	private Long addedTime;
	
	/**
	 * Nullable like the other boxed columns. Nothing in this class relates it to endTimeMin or
	 * checks their order.
	 */
	@DatabaseField(columnName = "DWN_START_TIME_MIN")
    private Integer startTimeMin;

    @DatabaseField(columnName = "DWN_END_TIME_MIN")
    private Integer endTimeMin;
	
	public Long getAddedTime() {
		return addedTime;
	}
	
	public String getDownloadTicket() {
        return downloadTicket;
    }

    public Integer getEndTimeMin() {
        return endTimeMin;
    }

    public Integer getErrCode() {
        return errCode;
    }

    public Long getId() {
		return id;
	}

	public Boolean getNeedsDrm() {
		return needsDrm;
	}

	public String getObbName() {
		return obbName;
	}

	public String getPackageName() {
		return packageName;
	}

	public Long getParentUuid() {
        return parentUuid;
    }

    public int getProgress() {
		return progress;
	}

    public Integer getStartTimeMin() {
        return startTimeMin;
    }

    public DownloadStatus getStatus() {
		return status;
	}

	public String getTitle() {
		return title;
	}

	public String getType() {
		return type;
	}

	public Long getUuid() {
		return uuid;
	}

	public Long getVersionCode() {
		return versionCode;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setAddedTime(Long addedTime) {
		this.addedTime = addedTime;
	}

	public void setDownloadTicket(String downloadTicket) {
        this.downloadTicket = downloadTicket;
    }

    public void setEndTimeMin(Integer endTimeMin) {
        this.endTimeMin = endTimeMin;
    }

    public void setErrCode(Integer errCode) {
        this.errCode = errCode;
    }

    public void setId(Long id) {
		this.id = id;
	}

	public void setNeedsDrm(Boolean needsDrm) {
		this.needsDrm = needsDrm;
	}

	public void setObbName(String obbName) {
		this.obbName = obbName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public void setParentUuid(Long parentUuid) {
        this.parentUuid = parentUuid;
    }

    /**
     * Only changes this object. Because the field is not a column, updating the entity through a
     * DAO does not save the value, and it is lost once the object is dropped.
     */
    public void setProgress(int progress) {
		this.progress = progress;
	}

    public void setStartTimeMin(Integer startTimeMin) {
        this.startTimeMin = startTimeMin;
    }

    public void setStatus(DownloadStatus status) {
		this.status = status;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setUuid(Long uuid) {
		this.uuid = uuid;
	}

	public void setVersionCode(Long versionCode) {
		this.versionCode = versionCode;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}
}
