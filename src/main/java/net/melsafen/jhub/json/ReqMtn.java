/*
 * Request adding an mtnNum, an mtnCode and a username to the client data held by ReqClientData.
 */
package net.melsafen.jhub.json;

public class ReqMtn extends ReqClientData {
    private String mtnNum;
    private String mtnCode;
    private String username;

    public void setMtnNum(String mtnNum) {
        this.mtnNum = mtnNum;
    }

    public void setMtnCode(String mtnCode) {
        this.mtnCode = mtnCode;
    }

    /**
     * Set-only: no getter exists for any of the three fields.
     */
    public void setUsername(String username) {
        this.username = username;
    }
}
