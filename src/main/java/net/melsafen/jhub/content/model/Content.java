/*
 * Maps one TBL_CONTENT row through ORMLite, with its identity, type, name, publisher and dates as
 * columns. It also keeps the server's JSON description as plain text in data. Author, Cover and
 * Track rows point here by CON_ID, and getSonContentObject turns the stored JSON back into a
 * SonContent.
 */
package net.melsafen.jhub.content.model;

import com.google.gson.Gson;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import app.db.model.Entity;
import net.melsafen.jhub.json.SonContent;

/**
 * A book, album, audio book or movie kept in the local library; data holds the server's description as JSON.
 */
@DatabaseTable(tableName = "TBL_CONTENT")
public class Content implements Entity {

    /**
     * Null until the row is inserted, when the database fills it; an id that is already set, as by
     * Content(long), is kept on insert.
     */
    @DatabaseField(generatedId = true, columnName = "CON_ID", allowGeneratedIdInsert = true)
    private Long id;

    @DatabaseField(columnName = "CON_UUID")
    private Long uuid;

    @DatabaseField(columnName = "CON_TYPE")
    private String type;

    @DatabaseField(columnName = "CON_NAME")
    private String name;

    @DatabaseField(columnName = "CON_PUBLISHER")
    private String publisher;

    @DatabaseField(columnName = "CON_PUBLISH_DATE")
    private Long publishDate;

    @DatabaseField(columnName = "CON_INSTALL_DATE")
    private Long installDate;

    @DatabaseField(columnName = "CON_DATA_FORMAT")
    private Integer dataFormat;

    /**
     * Raw JSON text with a setter but no getter, so getSonContentObject is the only place this
     * class reads it back.
     */
    @DatabaseField(columnName = "CON_DATA")
    private String data;

    public Content() {
    }

    /**
     * A reference to the row with this id, as the foreign fields of the other entities hold it.
     */
    public Content(long id) {
        // Sets only the id, and every other field stays null; that is enough for a foreign CON_ID
        // column, which stores just the id.
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public Long getUuid() {
        return uuid;
    }

    public void setUuid(Long uuid) {
        this.uuid = uuid;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPublisher() {
        return publisher;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public Long getPublishDate() {
        return publishDate;
    }

    public void setPublishDate(Long publishDate) {
        this.publishDate = publishDate;
    }

    public Long getInstallDate() {
        return installDate;
    }

    public void setInstallDate(Long installDate) {
        this.installDate = installDate;
    }

    public Integer getDataFormat() {
        return dataFormat;
    }

    public void setDataFormat(Integer dataFormat) {
        this.dataFormat = dataFormat;
    }

    public void setData(String data) {
        this.data = data;
    }

    /**
     * The server's description of this content, as ContentImporter stored it.
     */
    public SonContent getSonContentObject() {
        // Parses data with a new Gson on each call, so each call returns a new SonContent; a null
        // data gives null, and text that is not valid JSON makes Gson throw.
        return new Gson().fromJson(data, SonContent.class);
    }
}
