/*
 * Response returning a key held as a Base64 string in keyBase64.
 */
package net.melsafen.jhub.json;

public class SonKey extends SonSuccess {
    private String keyBase64;

    public String getKeyBase64() {
        return keyBase64;
    }
}
