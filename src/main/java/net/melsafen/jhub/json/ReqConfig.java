/*
 * Request with a name and a list of SonConfig entries added to ReqGeneric.
 */
package net.melsafen.jhub.json;

import java.util.List;

public class ReqConfig extends ReqGeneric {
    private String name;
    private List<SonConfig> configs;

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Keeps the caller's list itself, so changes made to that list after this call show up in the
     * request.
     */
    public void setConfigs(List<SonConfig> configs) {
        this.configs = configs;
    }
}
