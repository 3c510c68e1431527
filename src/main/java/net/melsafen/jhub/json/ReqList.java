/*
 * Paged list request that adds a type, category id, sort, boundry, nationality, payment and pvideo
 * value to ReqPaging's page number and size.
 */
package net.melsafen.jhub.json;

public class ReqList extends ReqPaging {
    private String type;
    /**
     * Boxed Long, so it stays null until setCatId is called.
     */
    private Long catId;
    private String sort;
    private String boundry;
    private String nationality;
    private String payment;
    /**
     * Like every field here it has only a setter; nothing in this class reads it back.
     */
    private String pvideo;

    public void setType(String type) {
        this.type = type;
    }

    public void setCatId(Long catId) {
        this.catId = catId;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }

    public void setBoundry(String boundry) {
        this.boundry = boundry;
    }

    public void setNationality(String nationality) {
        this.nationality = nationality;
    }

    public void setPayment(String payment) {
        this.payment = payment;
    }

    public void setPvideo(String pvideo) {
        this.pvideo = pvideo;
    }
}
