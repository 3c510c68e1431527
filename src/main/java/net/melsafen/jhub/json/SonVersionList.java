/*
 * Wraps a list of SonVersion entries and stores the caller's list reference as given; if never set
 * it reads back as null.
 */
package net.melsafen.jhub.json;

import java.util.List;

public class SonVersionList extends SonSuccess {

    private List<SonVersion> versions;

    public List<SonVersion> getVersions() {
        return versions;
    }

    public void setVersions(List<SonVersion> versions) {
        this.versions = versions;
    }
}
