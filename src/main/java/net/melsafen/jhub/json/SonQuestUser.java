/*
 * Plain data holder for one quest as seen by a user, extending SonSuccess with quest text,
 * progress numbers, a winning-gift description and a list of SonQuestWinner entries. Each field
 * has only a getter and a setter that read or store it directly, with no checks, defaults or
 * conversions. Every field is a reference type, so a value that was never set reads back as null
 * rather than as zero or false. Callers must check for null before unboxing any of them.
 */
package net.melsafen.jhub.json;

import java.util.Date;
import java.util.List;

public class SonQuestUser extends SonSuccess {

    private Long assetId;
    private String btnIntent;
    /**
     * Boolean rather than boolean, so three states exist: true, false, and null when nothing was
     * set.
     */
    private Boolean completed;
    private String description;
    /**
     * java.util.Date is mutable and getEndDate returns this same object, so changing it through
     * the getter also changes this holder.
     */
    private Date endDate;
    private Integer level;
    private Long questId;
    private Long questWinnerId;
    /**
     * The setter keeps the list reference it is given, so later edits to that list by the caller
     * show up here. An unset list is null, not empty.
     */
    private List<SonQuestWinner> questWinners;
    private Long remain;
    private Long score;
    private String title;
    private String unit;
    private Long winGiftAssetId;
    private Long winGiftId;
    private String winGiftTitle;
    private Long winScore;

    public Long getAssetId() {
        return assetId;
    }

    public String getBtnIntent() {
        return btnIntent;
    }

    public Boolean getCompleted() {
        return completed;
    }

    public String getDescription() {
        return description;
    }

    public Date getEndDate() {
        return endDate;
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

    public List<SonQuestWinner> getQuestWinners() {
        return questWinners;
    }

    public Long getRemain() {
        return remain;
    }

    public Long getScore() {
        return score;
    }

    public String getTitle() {
        return title;
    }

    public String getUnit() {
        return unit;
    }

    public Long getWinGiftAssetId() {
        return winGiftAssetId;
    }

    public Long getWinGiftId() {
        return winGiftId;
    }

    public String getWinGiftTitle() {
        return winGiftTitle;
    }

    public Long getWinScore() {
        return winScore;
    }

    public void setAssetId(Long assetId) {
        this.assetId = assetId;
    }

    public void setBtnIntent(String btnIntent) {
        this.btnIntent = btnIntent;
    }

    public void setCompleted(Boolean completed) {
        this.completed = completed;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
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

    public void setQuestWinners(List<SonQuestWinner> questWinners) {
        this.questWinners = questWinners;
    }

    public void setRemain(Long remain) {
        this.remain = remain;
    }

    public void setScore(Long score) {
        this.score = score;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setWinGiftAssetId(Long winGiftAssetId) {
        this.winGiftAssetId = winGiftAssetId;
    }

    public void setWinGiftId(Long winGiftId) {
        this.winGiftId = winGiftId;
    }

    public void setWinGiftTitle(String winGiftTitle) {
        this.winGiftTitle = winGiftTitle;
    }

    public void setWinScore(Long winScore) {
        this.winScore = winScore;
    }

}
