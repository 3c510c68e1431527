/*
 * Content request that adds many optional fields to the device fields of ReqClientData. They cover
 * a single uuid or a list of them, type and version values, SonUpdateQuery packages, payment
 * values and listing text. Each field has only a setter, so any left unset stays null.
 */
package net.melsafen.jhub.json;

import java.util.List;

public class ReqContent extends ReqClientData {
    private Long uuid;
    /**
     * The uuids list holds strings while uuid is a Long; each has its own setter and neither
     * affects the other.
     */
    private List<String> uuids;
    private String type;
    /**
     * version and insVersion are separate Long values, and nothing in this class compares them.
     */
    private Long version;
    private Long insVersion;
    private List<SonUpdateQuery> packages;
    private Integer delayPayment;
    private String otp;
    private String title;
    private String shortDesc;
    private String description;
    private String indexTag;
    private Long categoryId;
    private Long collectionId;
    private List<Long> markets;
    private String payType;
    private Long cost;

    public void setUuid(Long uuid) {
        this.uuid = uuid;
    }

    /**
     * The lists for uuids, packages and markets are all kept as the caller passed them, by
     * reference.
     */
    public void setUuids(List<String> uuids) {
        this.uuids = uuids;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setVersion(Long version) {
        this.version = version;
    }

    public void setInsVersion(Long insVersion) {
        this.insVersion = insVersion;
    }

    public void setPackages(List<SonUpdateQuery> packages) {
        this.packages = packages;
    }

    public void setDelayPayment(Integer delayPayment) {
        this.delayPayment = delayPayment;
    }

    public void setOtp(String otp) {
        this.otp = otp;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setShortDesc(String shortDesc) {
        this.shortDesc = shortDesc;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setIndexTag(String indexTag) {
        this.indexTag = indexTag;
    }

    public void setCategoryId(Long categoryId) {
        this.categoryId = categoryId;
    }

    public void setCollectionId(Long collectionId) {
        this.collectionId = collectionId;
    }

    public void setMarkets(List<Long> markets) {
        this.markets = markets;
    }

    public void setPayType(String payType) {
        this.payType = payType;
    }

    public void setCost(Long cost) {
        this.cost = cost;
    }
}
