/*
 * Request with a regId and a message string added to ReqGeneric; both fields can only be set and
 * start null.
 */
package net.melsafen.jhub.json;

public class ReqCMMessage extends ReqGeneric {
    private String regId;
    private String message;

    public void setRegId(String regId) {
        this.regId = regId;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
