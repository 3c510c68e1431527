/*
 * Carries either a text or a SonItem, together with a regToken taken from the sender argument;
 * extends SonSuccess.
 */
package net.melsafen.jhub.json;

public class SonMessageBody extends SonSuccess {

    private String text;
    private Long regToken;
    private SonItem sonItem;

    public SonMessageBody() {
    }

    /**
     * Each non-empty constructor fills only one of text and sonItem and leaves the other null, so
     * readers must check which one is set.
     */
    public SonMessageBody(String msg, Long from) {
        text = msg;
        regToken = from;
    }

    public SonMessageBody(SonItem item, Long from) {
        sonItem = item;
        regToken = from;
    }

    public Long getRegToken() {
        return regToken;
    }

    public SonItem getSonItem() {
        return sonItem;
    }

    public String getText() {
        return text;
    }

    public void setRegToken(Long regToken) {
        this.regToken = regToken;
    }

    public void setSonItem(SonItem sonItem) {
        this.sonItem = sonItem;
    }

    public void setText(String text) {
        this.text = text;
    }
}
