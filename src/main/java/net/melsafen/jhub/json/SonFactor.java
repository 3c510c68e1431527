/*
 * Response returning only a factorId beside SonSuccess's error fields.
 */
package net.melsafen.jhub.json;

public class SonFactor extends SonSuccess {
    private Long factorId;

    public Long getFactorId() {
        return factorId;
    }
}
