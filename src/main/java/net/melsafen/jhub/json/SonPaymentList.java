/*
 * Wraps a list of SonPayment records. The setter keeps the caller's list reference, and a null
 * list stays null.
 */
package net.melsafen.jhub.json;

import java.util.List;

public class SonPaymentList extends SonSuccess {

    private List<SonPayment> payments;

    public List<SonPayment> getPayments() {
        return payments;
    }

    public void setPayments(List<SonPayment> payments) {
        this.payments = payments;
    }
}
