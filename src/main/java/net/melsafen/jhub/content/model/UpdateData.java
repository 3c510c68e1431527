/*
 * Maps one TBL_UPDATE_DATA row through ORMLite: the package and version an update targets, its
 * listing details such as title, author, cost and rate, and a flag that marks it ignored. Every
 * column has a boxed type, so a field that is never set is stored as null. Several columns, author
 * and time among them, can be written but not read through this class.
 */
package net.melsafen.jhub.content.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import app.db.model.Entity;

/**
 * An update the server offers for an installed app; ignored ones stay out of the update count.
 */
@DatabaseTable(tableName = "TBL_UPDATE_DATA")
public class UpdateData implements Entity {

    /**
     * The database fills it on insert; this class never reads it and has no getter for it.
     */
    @DatabaseField(generatedId = true, columnName = "UPD_ID", allowGeneratedIdInsert = true)
    private Long id;

    @DatabaseField(columnName = "UPD_UUID")
    private Long uuid;

    @DatabaseField(columnName = "UPD_PACKAGE_NAME")
    private String packageName;

    /**
     * The numeric version is kept apart from the text in versionName; each has its own setter, and
     * nothing here keeps the two in step.
     */
    @DatabaseField(columnName = "UPD_VERSION")
    private Long version;

    @DatabaseField(columnName = "UPD_VERSION_NAME")
    private String versionName;

    @DatabaseField(columnName = "UPD_TYPE")
    private String type;

    @DatabaseField(columnName = "UPD_TITLE")
    private String title;

    @DatabaseField(columnName = "UPD_AUTHOR")
    private String author;

    @DatabaseField(columnName = "UPD_COST")
    private Long cost;

    @DatabaseField(columnName = "UPD_DERIC")
    private Long deric;

    @DatabaseField(columnName = "UPD_RATE")
    private Long rate;

    @DatabaseField(columnName = "UPD_TRIAL")
    private Boolean trial;

    /**
     * Boxed: a row saved without calling setIgnored reads back null rather than false.
     */
    @DatabaseField(columnName = "UPD_IGNORED")
    private Boolean ignored;

    @DatabaseField(columnName = "UPD_TIME")
    private Long time;

    public Long getUuid() {
        return uuid;
    }

    public void setUuid(Long uuid) {
        this.uuid = uuid;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public Long getVersion() {
        return version;
    }

    public void setVersion(Long version) {
        this.version = version;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setCost(Long cost) {
        this.cost = cost;
    }

    public void setDeric(Long deric) {
        this.deric = deric;
    }

    public void setRate(Long rate) {
        this.rate = rate;
    }

    public void setTrial(Boolean trial) {
        this.trial = trial;
    }

    /**
     * Returns the stored Boolean, null included; unboxing a null value throws
     * NullPointerException.
     */
    public Boolean getIgnored() {
        return ignored;
    }

    public void setIgnored(Boolean ignored) {
        this.ignored = ignored;
    }

    public void setTime(Long time) {
        this.time = time;
    }
}
