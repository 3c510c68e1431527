/*
 * Holds the values for changing one campaign's level settings: a campaignId and five Integer
 * levels, each stored and returned unchanged by its getter and setter pair. ReqGeneric's
 * constructor supplies the market version and port.
 */
package net.melsafen.jhub.json;

public class ReqAccessLevel extends ReqGeneric {

    /**
     * Boxed types let each value stay null when it is never set. Nothing in this class checks the
     * levels' range or fills in a default.
     */
    private Long campaignId;

    private Integer levelBought;

    private Integer levelComment;

    private Integer levelFollowing;

    private Integer levelRequests;

    private Integer levelWiki;

    public Long getCampaignId() {
        return campaignId;
    }

    public Integer getLevelBought() {
        return levelBought;
    }

    public Integer getLevelComment() {
        return levelComment;
    }

    public Integer getLevelFollowing() {
        return levelFollowing;
    }

    public Integer getLevelRequests() {
        return levelRequests;
    }

    public Integer getLevelWiki() {
        return levelWiki;
    }

    public void setCampaignId(Long campaignId) {
        this.campaignId = campaignId;
    }

    public void setLevelBought(Integer levelBought) {
        this.levelBought = levelBought;
    }

    public void setLevelComment(Integer levelComment) {
        this.levelComment = levelComment;
    }

    public void setLevelFollowing(Integer levelFollowing) {
        this.levelFollowing = levelFollowing;
    }

    public void setLevelRequests(Integer levelRequests) {
        this.levelRequests = levelRequests;
    }

    public void setLevelWiki(Integer levelWiki) {
        this.levelWiki = levelWiki;
    }

}
