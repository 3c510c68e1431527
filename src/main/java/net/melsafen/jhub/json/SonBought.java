/*
 * Plain data holder linking a SonItem to a date and to a user's name, pid and points; the item is
 * stored by reference.
 */
package net.melsafen.jhub.json;

public class SonBought extends SonSuccess {

    private SonItem item;
    /**
     * Boxed Long like userPoints and userPid, so each reads null until set, and unboxing an unset
     * one throws NullPointerException.
     */
    private Long date;
    private Long userPoints;
    private String userName;
    private Long userPid;

    public Long getDate() {
        return date;
    }

    public SonItem getItem() {
        return item;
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

    public void setDate(Long date) {
        this.date = date;
    }

    public void setItem(SonItem item) {
        this.item = item;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setUserPid(Long userPid) {
        this.userPid = userPid;
    }

    public void setUserPoints(Long userPoints) {
        this.userPoints = userPoints;
    }
}
