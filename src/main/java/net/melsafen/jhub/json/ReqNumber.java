/*
 * Request carrying a single time value on top of ReqGeneric.
 */
package net.melsafen.jhub.json;

public class ReqNumber extends ReqGeneric {
    private Long time;

    public void setTime(Long time) {
        this.time = time;
    }
}
