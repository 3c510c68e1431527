/*
 * Response holding a wiki text for a SonItem, with the writing user's name, pid and points and a
 * subdate.
 */
package net.melsafen.jhub.json;

public class SonWiki extends SonSuccess {
    private SonItem item;
    private String wiki;
    private String userName;
    private Long userPid;
    private Long userPoints;
    /**
     * subdate and the other Long fields are boxed; each getter returns null when its value was not
     * filled.
     */
    private Long subdate;

    public SonItem getItem() {
        return item;
    }

    public String getWiki() {
        return wiki;
    }

    public String getUserName() {
        return userName;
    }

    public Long getUserPid() {
        return userPid;
    }

    public Long getUserPoints() {
        return userPoints;
    }

    public Long getSubdate() {
        return subdate;
    }
}
