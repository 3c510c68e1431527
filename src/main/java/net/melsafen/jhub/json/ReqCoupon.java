/*
 * Request carrying one coupon number as a String; it can only be set.
 */
package net.melsafen.jhub.json;

public class ReqCoupon extends ReqGeneric {
    private String number;

    public void setNumber(String number) {
        this.number = number;
    }
}
