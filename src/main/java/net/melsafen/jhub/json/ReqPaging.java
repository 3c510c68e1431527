package net.melsafen.jhub.json;

/**
 * Paging of the list requests; each page is asked by its number and size.
 */
public abstract class ReqPaging extends ReqGeneric {
    private Integer pageNumber;
    private Integer pageSize;

    public void setPageNumber(Integer pageNumber) {
        this.pageNumber = pageNumber;
    }

    public void setPageSize(Integer pageSize) {
        this.pageSize = pageSize;
    }
}
