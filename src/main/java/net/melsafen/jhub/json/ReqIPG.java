/*
 * Request carrying a payment id on top of ReqGeneric, with a setter and no getter.
 */
package net.melsafen.jhub.json;

public class ReqIPG extends ReqGeneric {
    private Long paymentId;

    public void setPaymentId(Long paymentId) {
        this.paymentId = paymentId;
    }
}
