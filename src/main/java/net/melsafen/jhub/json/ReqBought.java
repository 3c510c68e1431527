/*
 * Paging request with a uuid, a flwgProfileId and a subs flag added to ReqPaging; each field can
 * only be set and stays null until it is.
 */
package net.melsafen.jhub.json;

public class ReqBought extends ReqPaging {
    private Long uuid;
    private Long flwgProfileId;
    private Boolean subs;

    public void setUuid(Long uuid) {
        this.uuid = uuid;
    }

    public void setFlwgProfileId(Long flwgProfileId) {
        this.flwgProfileId = flwgProfileId;
    }

    public void setSubs(Boolean subs) {
        this.subs = subs;
    }
}
