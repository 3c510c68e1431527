/*
 * Response returning a single regId beside SonSuccess's error fields.
 */
package net.melsafen.jhub.json;

public class SonCloudRegister extends SonSuccess {
    private String regId;

    public String getRegId() {
        return regId;
    }
}
