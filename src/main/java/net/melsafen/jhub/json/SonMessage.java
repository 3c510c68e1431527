/*
 * Holds one message record as a mutable bean extending SonSuccess. It carries a Type tag, a time,
 * message text, user details and an acknowledgement period, and any field left unset reads back as
 * null.
 */
package net.melsafen.jhub.json;

public class SonMessage extends SonSuccess {
    private Type type;
    private Long time;
    private String message;
    private String userName;
    private Long uspId;
    private Long xp;
    private Long ackPeriod;
    /**
     * The field is spelled RegId with a capital R, so setRegId can assign it without a this
     * prefix.
     */
    private String RegId;
    private Long msgId;

    public SonMessage() {
    }

    public SonMessage(Type type) {
        this.type = type;
    }

    /**
     * Sets only type and ackPeriod, with the poll argument stored in ackPeriod; every other field
     * stays null.
     */
    public SonMessage(Type type, Long poll) {
        this.type = type;
        this.ackPeriod = poll;
    }

    public Long getAckPeriod() {
        return ackPeriod;
    }

    public String getMessage() {
        return message;
    }

    public Long getMsgId() {
        return msgId;
    }

    public String getRegId() {
        return RegId;
    }

    public Long getTime() {
        return time;
    }

    public Type getType() {
        return type;
    }

    public String getUserName() {
        return userName;
    }

    public Long getUspId() {
        return uspId;
    }

    public Long getXp() {
        return xp;
    }

    public void setAckPeriod(Long poll) {
        ackPeriod = poll;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setMsgId(Long msgId) {
        this.msgId = msgId;
    }

    public void setRegId(String regId) {
        RegId = regId;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setUspId(Long uspId) {
        this.uspId = uspId;
    }

    public void setXp(Long xp) {
        this.xp = xp;
    }

    /**
     * Six message kinds. Their ordinals run from 0 to 5 in the order written, so reordering the
     * constants changes ordinal().
     */
    public enum Type {
        ACK, ACKB, CHECK, AUTH, RACK, CHAT
    }
}
