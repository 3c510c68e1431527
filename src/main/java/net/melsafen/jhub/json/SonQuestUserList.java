/*
 * Holder that pairs a list of SonQuestUser quests with a list of SonQuestWinner entries on top of
 * SonSuccess. Both lists are stored and returned as given and read as null when unset.
 */
package net.melsafen.jhub.json;

import java.util.List;

public class SonQuestUserList extends SonSuccess {
    private List<SonQuestUser> sonQuests;
    private List<SonQuestWinner> sonWins;

    public List<SonQuestUser> getSonQuests() {
        return sonQuests;
    }

    public List<SonQuestWinner> getSonWins() {
        return sonWins;
    }

    public void setSonQuests(List<SonQuestUser> sonQuests) {
        this.sonQuests = sonQuests;
    }

    public void setSonWins(List<SonQuestWinner> sonWins) {
        this.sonWins = sonWins;
    }

}
