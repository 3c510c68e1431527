/*
 * Wraps a list of SonVAS entries. The setter keeps the caller's list reference, and a null list
 * stays null.
 */
package net.melsafen.jhub.json;

import java.util.List;

public class SonVASList extends SonSuccess {

    private List<SonVAS> sonVASes;

    public List<SonVAS> getSonVASes() {
        return sonVASes;
    }

    public void setSonVASes(List<SonVAS> sonVASes) {
        this.sonVASes = sonVASes;
    }

}
