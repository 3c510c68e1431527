/*
 * Paging request with type, title and nationality strings; each can only be set and stays null
 * until it is.
 */
package net.melsafen.jhub.json;

public class ReqCollection extends ReqPaging {
    private String type;
    private String title;
    private String nationality;

    public void setType(String type) {
        this.type = type;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setNationality(String nationality) {
        this.nationality = nationality;
    }
}
