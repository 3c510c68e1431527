/*
 * Holds one SonVAS record as a mutable bean extending SonSuccess. It contains an asset id, a cost,
 * a short code, a name, gift amounts, a per-day figure and a membership flag.
 */
package net.melsafen.jhub.json;

public class SonVAS extends SonSuccess {
    private Long assetId;
    private Long cost;
    private String shortCode;
    /**
     * giftXP and giftDaric are Integer while cost is Long. None of them is range-checked, and any
     * of them may be null when absent.
     */
    private Integer giftXP;
    private Integer giftDaric;
    private String name;
    /**
     * A plain Integer with no limit enforced.
     */
    private Integer mtPerDay;
    /**
     * Boxed, so unboxing an unset member flag in a condition throws NullPointerException.
     */
    private Boolean member;

    public Long getAssetId() {
        return assetId;
    }

    public Long getCost() {
        return cost;
    }

    public Integer getGiftDaric() {
        return giftDaric;
    }

    public Integer getGiftXP() {
        return giftXP;
    }

    public Boolean getMember() {
        return member;
    }

    public Integer getMtPerDay() {
        return mtPerDay;
    }

    public String getName() {
        return name;
    }

    public String getShortCode() {
        return shortCode;
    }

    public void setAssetId(Long assetId) {
        this.assetId = assetId;
    }

    public void setCost(Long cost) {
        this.cost = cost;
    }

    public void setGiftDaric(Integer giftDaric) {
        this.giftDaric = giftDaric;
    }

    public void setGiftXP(Integer giftXP) {
        this.giftXP = giftXP;
    }

    public void setMember(Boolean member) {
        this.member = member;
    }

    public void setMtPerDay(Integer mtPerDay) {
        this.mtPerDay = mtPerDay;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setShortCode(String shortCode) {
        this.shortCode = shortCode;
    }
}
