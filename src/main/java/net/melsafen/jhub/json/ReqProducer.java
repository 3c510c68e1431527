/*
 * Paged request holding a producer id, collection id, type, sort and search string on top of
 * ReqPaging's paging fields.
 */
package net.melsafen.jhub.json;

public class ReqProducer extends ReqPaging {
    /**
     * Both ids are boxed, so either one left unset stays null.
     */
    private Long producerId;
    private Long collectionId;
    private String type;
    private String sort;
    private String searchStr;

    public void setProducerId(Long producerId) {
        this.producerId = producerId;
    }

    public void setCollectionId(Long collectionId) {
        this.collectionId = collectionId;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }

    public void setSearchStr(String searchStr) {
        this.searchStr = searchStr;
    }
}
