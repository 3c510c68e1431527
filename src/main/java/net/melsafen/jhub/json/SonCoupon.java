/*
 * Response describing a coupon with a description, a Long value and a SonWallet.
 */
package net.melsafen.jhub.json;

public class SonCoupon extends SonSuccess {
    private String description;
    private Long value;
    private SonWallet wallet;

    public String getDescription() {
        return description;
    }

    public Long getValue() {
        return value;
    }

    public SonWallet getWallet() {
        return wallet;
    }
}
