/*
 * Request payload that adds a nullable quest winner id to whatever ReqGeneric carries.
 */
package net.melsafen.jhub.json;

public class ReqQuest extends ReqGeneric {

    private Long questWinnerId;

    public Long getQuestWinnerId() {
        return questWinnerId;
    }

    public void setQuestWinnerId(Long questWinnerId) {
        this.questWinnerId = questWinnerId;
    }

}
