/*
 * Paged request naming a single page by its pageName.
 */
package net.melsafen.jhub.json;

public class ReqStartPage extends ReqPaging {
    private String pageName;

    public void setPageName(String pageName) {
        this.pageName = pageName;
    }
}
