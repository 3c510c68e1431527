/*
 * Response carrying a row of SonAccount entries with its title, desc, sort and maxRowCount, beside
 * the SonSuccess error fields.
 */
package net.melsafen.jhub.json;

import java.util.List;

public class SonAccountRow extends SonSuccess {
    private List<SonAccount> accounts;
    private String title;
    private String desc;
    private String sort;
    /**
     * Only getters are declared, so every field here reads null unless it is filled from outside
     * this class.
     */
    private Integer maxRowCount;

    public List<SonAccount> getAccounts() {
        return accounts;
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    public String getSort() {
        return sort;
    }

    public Integer getMaxRowCount() {
        return maxRowCount;
    }
}
