/*
 * Extends SonSuccess with a list of SonContent items; the setter keeps the given list itself, not
 * a copy.
 */
package net.melsafen.jhub.json;

import java.util.List;

public class SonContentList extends SonSuccess {
    private List<SonContent> contents;

    public List<SonContent> getContents() {
        return this.contents;
    }

    public void setContents(List<SonContent> contents) {
        this.contents = contents;
    }
}
