/*
 * Response returning the productId of one purchase.
 */
package net.melsafen.jhub.json;

public class SonPurchase extends SonSuccess {
    private String productId;

    public String getProductId() {
        return productId;
    }
}
