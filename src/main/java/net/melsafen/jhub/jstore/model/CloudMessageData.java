/*
 * ORMLite entity that maps one row of TBL_CLOUD_MESSAGE_DATA to a push message. Every field except
 * the id has a plain getter and setter. The column names fix the stored schema, so changing a
 * columnName here changes the column the code reads and writes.
 */
package net.melsafen.jhub.jstore.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import app.db.model.Entity;

/**
 * A push message kept for the message list; read tells it apart in the unread count.
 */
@DatabaseTable(tableName = "TBL_CLOUD_MESSAGE_DATA")
public class CloudMessageData implements Entity {

    /**
     * ORMLite generates the id on insert. With allowGeneratedIdInsert, a row that already has an
     * id set is inserted with that value instead. The id has no accessor in this class.
     */
    @DatabaseField(generatedId = true, columnName = "CMD_ID", allowGeneratedIdInsert = true)
    private Long id;

    /**
     * No unique constraint is declared, so the table itself does not stop two rows from having the
     * same messageId.
     */
    @DatabaseField(columnName = "CMD_MESSAGE_ID")
    private String messageId;

    @DatabaseField(columnName = "CMD_PRODUCT")
    private String product;

    @DatabaseField(columnName = "CMD_ACTION")
    private String action;

    @DatabaseField(columnName = "CMD_NOTIFICATION_TITLE")
    private String notificationTitle;

    @DatabaseField(columnName = "CMD_NOTIFICATION_MESSAGE")
    private String notificationMessage;

    @DatabaseField(columnName = "CMD_TEXT")
    private String text;

    @DatabaseField(columnName = "CMD_URL")
    private String url;

    @DatabaseField(columnName = "CMD_PICTURE_URL")
    private String pictureUrl;

    /**
     * Report and read are Boolean objects rather than primitives, so they are null in rows that
     * never set them. A caller that unboxes getReport or getRead must handle null.
     */
    @DatabaseField(columnName = "CMD_REPORT")
    private Boolean report;

    @DatabaseField(columnName = "CMD_READ")
    private Boolean read;

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getNotificationTitle() {
        return notificationTitle;
    }

    public void setNotificationTitle(String notificationTitle) {
        this.notificationTitle = notificationTitle;
    }

    public String getNotificationMessage() {
        return notificationMessage;
    }

    public void setNotificationMessage(String notificationMessage) {
        this.notificationMessage = notificationMessage;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public void setPictureUrl(String pictureUrl) {
        this.pictureUrl = pictureUrl;
    }

    public Boolean getReport() {
        return report;
    }

    public void setReport(Boolean report) {
        this.report = report;
    }

    public Boolean getRead() {
        return read;
    }

    public void setRead(Boolean read) {
        this.read = read;
    }
}
