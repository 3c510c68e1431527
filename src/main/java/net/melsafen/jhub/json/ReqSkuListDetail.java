/*
 * Request with a package name, a sku list and a type on top of ReqGeneric.
 */
package net.melsafen.jhub.json;

public class ReqSkuListDetail extends ReqGeneric {
    private String packageName;
    /**
     * The sku list is one String, not a List; this class does not split it.
     */
    private String skuList;
    private String type;

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setSkuList(String skuList) {
        this.skuList = skuList;
    }

    public void setType(String type) {
        this.type = type;
    }
}
