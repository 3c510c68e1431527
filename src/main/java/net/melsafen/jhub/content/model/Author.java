/*
 * Maps one TBL_AUTHOR row through ORMLite: a name and a title string, linked to one Content by the
 * CON_ID column.
 */
package net.melsafen.jhub.content.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import app.db.model.Entity;

/**
 * An author (name) in a role (title) of a content in the local library.
 */
@DatabaseTable(tableName = "TBL_AUTHOR")
public class Author implements Entity {

    /**
     * The database fills it on insert; allowGeneratedIdInsert keeps an id that was already set
     * instead of replacing it.
     */
    @DatabaseField(generatedId = true, columnName = "AUT_ID", allowGeneratedIdInsert = true)
    private Long id;

    /**
     * Only the Content's id is stored in CON_ID; foreignAutoRefresh loads the whole Content row
     * when an author is read back.
     */
    @DatabaseField(columnName = "CON_ID", foreign = true, foreignAutoRefresh = true)
    private Content content;

    @DatabaseField(columnName = "AUT_NAME")
    private String name;

    @DatabaseField(columnName = "AUT_TITLE")
    private String title;

    public void setContent(Content content) {
        this.content = content;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
