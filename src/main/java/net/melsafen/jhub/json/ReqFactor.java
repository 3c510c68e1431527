/*
 * Request with a factorId, an articleId, a type, a payment string, a walletTypeId, a delayPayment,
 * a developerPayload and a sellingPackage, added to ReqGeneric. Every field can only be set and is
 * null until it is.
 */
package net.melsafen.jhub.json;

public class ReqFactor extends ReqGeneric {
    private Long factorId;
    private Long articleId;
    private String type;
    private String payment;
    private Long walletTypeId;
    /**
     * An Integer, like delayPayment in ReqContent, so an unset value stays null and is not 0.
     */
    private Integer delayPayment;
    private String developerPayload;
    private String sellingPackage;

    public void setFactorId(Long factorId) {
        this.factorId = factorId;
    }

    public void setArticleId(Long articleId) {
        this.articleId = articleId;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setPayment(String payment) {
        this.payment = payment;
    }

    public void setWalletTypeId(Long walletTypeId) {
        this.walletTypeId = walletTypeId;
    }

    public void setDelayPayment(Integer delayPayment) {
        this.delayPayment = delayPayment;
    }

    public void setDeveloperPayload(String developerPayload) {
        this.developerPayload = developerPayload;
    }

    public void setSellingPackage(String sellingPackage) {
        this.sellingPackage = sellingPackage;
    }
}
