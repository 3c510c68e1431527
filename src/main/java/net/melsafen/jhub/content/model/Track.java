/*
 * Maps one TBL_TRACK row through ORMLite: a track's title, type, length, size and data, linked to
 * one Content by CON_ID. A selected flag is kept in memory alongside the stored columns.
 */
package net.melsafen.jhub.content.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import app.db.model.Entity;

/**
 * One audio or video track of a content in the local library.
 */
@DatabaseTable(tableName = "TBL_TRACK")
public class Track implements Entity {

    @DatabaseField(generatedId = true, columnName = "TRK_ID", allowGeneratedIdInsert = true)
    private Long id;

    @DatabaseField(columnName = "TRK_UUID")
    private Long uuid;

    /**
     * Only the Content's id goes into CON_ID; foreignAutoRefresh fills the whole Content when a
     * track is loaded, so getContent gives the full row and not an id-only reference.
     */
    @DatabaseField(columnName = "CON_ID", foreign = true, foreignAutoRefresh = true)
    private Content content;

    @DatabaseField(columnName = "TRK_TITLE")
    private String title;

    @DatabaseField(columnName = "TRK_TYPE")
    private String type;

    /**
     * Boxed, so a track stored without a length or size holds null rather than 0.
     */
    @DatabaseField(columnName = "TRK_LENGTH")
    private Integer length;

    @DatabaseField(columnName = "TRK_SIZE")
    private Long size;

    /**
     * Written only through setInstallDate; like data, it has no getter in this class.
     */
    @DatabaseField(columnName = "TRK_INSTALL_DATE")
    private Long installDate;

    @DatabaseField(columnName = "TRK_DATA_FORMAT")
    private String dataFormat;

    @DatabaseField(columnName = "TRK_DATA")
    private String data;

    private boolean selected;

    public Long getUuid() {
        return uuid;
    }

    public void setUuid(Long uuid) {
        this.uuid = uuid;
    }

    public Content getContent() {
        return content;
    }

    public void setContent(Content content) {
        this.content = content;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Integer getLength() {
        return length;
    }

    public void setLength(Integer length) {
        this.length = length;
    }

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public void setInstallDate(Long installDate) {
        this.installDate = installDate;
    }

    public String getDataFormat() {
        return dataFormat;
    }

    public void setDataFormat(String dataFormat) {
        this.dataFormat = dataFormat;
    }

    public void setData(String data) {
        this.data = data;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
