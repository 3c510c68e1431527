/*
 * Paging request with one flwgProfileId, which stays null until it is set.
 */
package net.melsafen.jhub.json;

public class ReqFollowerList extends ReqPaging {
    private Long flwgProfileId;

    public void setFlwgProfileId(Long flwgProfileId) {
        this.flwgProfileId = flwgProfileId;
    }
}
