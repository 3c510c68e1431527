/*
 * Pairs a nullable list of SonContentCollection entries with a nullable totalNumber; the two are
 * set separately and nothing here ties totalNumber to the list's size.
 */
package net.melsafen.jhub.json;

import java.util.List;

public class SonContentCollectionList extends SonSuccess {

    private List<SonContentCollection> collections;
    private Integer totalNumber;

    public List<SonContentCollection> getCollections() {
        return collections;
    }

    public Integer getTotalNumber() {
        return totalNumber;
    }

    public void setCollections(List<SonContentCollection> collections) {
        this.collections = collections;
    }

    public void setTotalNumber(Integer totalNumber) {
        this.totalNumber = totalNumber;
    }

}
