/*
 * Paged request adding a flwgProfileId and a package name to ReqPaging's page number and size.
 */
package net.melsafen.jhub.json;

public class ReqRequest extends ReqPaging {
    private Long flwgProfileId;
    private String packageName;

    public void setFlwgProfileId(Long flwgProfileId) {
        this.flwgProfileId = flwgProfileId;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
}
