/*
 * Request with a package name, a type and a continuation token, extending ReqGeneric without
 * paging.
 */
package net.melsafen.jhub.json;

public class ReqPurchases extends ReqGeneric {
    private String packageName;
    private String type;
    private String continuationToken;

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Kept as the plain string given; this class neither builds nor checks it.
     */
    public void setContinuationToken(String continuationToken) {
        this.continuationToken = continuationToken;
    }
}
