/*
 * Maps one TBL_COVER row through ORMLite: a cover's image bytes, linked to one Content by CON_ID.
 */
package net.melsafen.jhub.content.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import app.db.model.Entity;

/**
 * The cover image of a content in the local library.
 */
@DatabaseTable(tableName = "TBL_COVER")
public class Cover implements Entity {

    @DatabaseField(generatedId = true, columnName = "COV_ID", allowGeneratedIdInsert = true)
    private Long id;

    @DatabaseField(columnName = "CON_ID", foreign = true, foreignAutoRefresh = true)
    private Content content;

    /**
     * Stored as a binary column; getIconData returns this same array rather than a copy, so
     * writing into it changes this object.
     */
    @DatabaseField(columnName = "COV_ICON_DATA", dataType = DataType.BYTE_ARRAY)
    private byte[] iconData;

    public void setContent(Content content) {
        this.content = content;
    }

    public byte[] getIconData() {
        return iconData;
    }

    public void setIconData(byte[] iconData) {
        this.iconData = iconData;
    }
}
