/*
 * Holds the fields of an in-app item request: package name, sku, skuList, type, purchaseToken and
 * an Integer delayPayment. Values are kept as given with no checks, and ReqGeneric's constructor
 * fills in the market fields.
 */
package net.melsafen.jhub.json;

public class ReqInApp extends ReqGeneric {

	private Integer delayPayment;

	private String packageName;

	private String purchaseToken;

	private String sku;

	/**
	 * A single String rather than a List, so any several values it carries are passed on as one
	 * string, exactly as given.
	 */
	private String skuList;

	private String type;

	public Integer getDelayPayment() {
		return delayPayment;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getPurchaseToken() {
		return purchaseToken;
	}

	public String getSku() {
		return sku;
	}

	public String getSkuList() {
		return skuList;
	}

	public String getType() {
		return type;
	}

	public void setDelayPayment(Integer delayPayment) {
		this.delayPayment = delayPayment;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public void setPurchaseToken(String purchaseToken) {
		this.purchaseToken = purchaseToken;
	}

	public void setSku(String sku) {
		this.sku = sku;
	}

	public void setSkuList(String skuList) {
		this.skuList = skuList;
	}

	public void setType(String type) {
		this.type = type;
	}

}
