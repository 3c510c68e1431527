/*
 * Holds four values, gatewayUrl, merchantId, a Long amount and returnUrl, each set and read
 * through plain accessors with no checks, so any may be null and amount is returned exactly as
 * stored.
 */
package net.melsafen.jhub.json;

public class SonIPG extends SonSuccess {

	private String gatewayUrl;
	private String merchantId;
	private Long amount;
	private String returnUrl;

	public Long getAmount() {
		return amount;
	}

	public String getGatewayUrl() {
		return gatewayUrl;
	}

	public String getMerchantId() {
		return merchantId;
	}


	public String getReturnUrl() {
		return returnUrl;
	}

	public void setAmount(Long amount) {
		this.amount = amount;
	}

	public void setGatewayUrl(String gatewayUrl) {
		this.gatewayUrl = gatewayUrl;
	}

	public void setMerchantId(String merchantId) {
		this.merchantId = merchantId;
	}

	public void setReturnUrl(String returnUrl) {
		this.returnUrl = returnUrl;
	}
}
