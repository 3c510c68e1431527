/*
 * Paged request adding a flwgProfileId, a list of numbers and a pageStartDate to ReqPaging.
 */
package net.melsafen.jhub.json;

import java.util.List;

public class ReqSocial extends ReqPaging {
    private Long flwgProfileId;
    private List<String> numbers;
    /**
     * A Long rather than a Date; this class gives it no unit or format.
     */
    private Long pageStartDate;

    public void setFlwgProfileId(Long flwgProfileId) {
        this.flwgProfileId = flwgProfileId;
    }

    public void setNumbers(List<String> numbers) {
        this.numbers = numbers;
    }

    public void setPageStartDate(Long pageStartDate) {
        this.pageStartDate = pageStartDate;
    }
}
