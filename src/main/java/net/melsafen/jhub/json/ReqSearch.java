/*
 * Paged search request holding a search string and a content type on top of ReqPaging's page
 * fields.
 */
package net.melsafen.jhub.json;

public class ReqSearch extends ReqPaging {
    private String searchStr;
    private String contentType;

    public void setSearchStr(String searchStr) {
        this.searchStr = searchStr;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }
}
