/*
 * Data holder for one winner entry: the quest and winner ids, a level and score, and the id, asset
 * id and title of the gift. It extends SonSuccess, and its members are bare getters and setters
 * with no validation.
 */
package net.melsafen.jhub.json;

public class SonQuestWinner extends SonSuccess {
    private Long giftAssetId;
    private Long giftId;
    private String giftTitle;
    /**
     * Integer rather than int, like the other boxed fields here, so an unset level is null and
     * unboxing it throws NullPointerException.
     */
    private Integer level;
    private Long questId;
    private Long questWinnerId;
    private Long score;

    public Long getGiftAssetId() {
        return giftAssetId;
    }

    public Long getGiftId() {
        return giftId;
    }

    public String getGiftTitle() {
        return giftTitle;
    }

    public Integer getLevel() {
        return level;
    }

    public Long getQuestId() {
        return questId;
    }

    public Long getQuestWinnerId() {
        return questWinnerId;
    }

    public Long getScore() {
        return score;
    }

    public void setGiftAssetId(Long giftAssetId) {
        this.giftAssetId = giftAssetId;
    }

    public void setGiftId(Long giftId) {
        this.giftId = giftId;
    }

    public void setGiftTitle(String giftTitle) {
        this.giftTitle = giftTitle;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public void setQuestId(Long questId) {
        this.questId = questId;
    }

    public void setQuestWinnerId(Long questWinnerId) {
        this.questWinnerId = questWinnerId;
    }

    public void setScore(Long score) {
        this.score = score;
    }
}
