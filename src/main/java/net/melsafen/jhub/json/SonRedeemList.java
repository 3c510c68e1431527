/*
 * Wraps a list of SonRedeem entries and keeps the caller's list reference; if never set it reads
 * back as null.
 */
package net.melsafen.jhub.json;

import java.util.List;

public class SonRedeemList extends SonSuccess {

    private List<SonRedeem> sonRedeems;

    public List<SonRedeem> getSonRedeems() {
        return sonRedeems;
    }

    public void setSonRedeems(List<SonRedeem> sonRedeems) {
        this.sonRedeems = sonRedeems;
    }

}
