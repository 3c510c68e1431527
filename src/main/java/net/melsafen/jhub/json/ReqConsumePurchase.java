/*
 * Request that pairs a packageName with a purchaseToken; both can only be set, and both are null
 * until they are.
 */
package net.melsafen.jhub.json;

public class ReqConsumePurchase extends ReqGeneric {
    private String packageName;
    private String purchaseToken;

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }
}
