/*
 * Holds one page of comments as Gson binds it: a summary, the comment list and a deprecated total
 * count, on top of SonSuccess's own fields. ParseUtil.parseToSonCommentList fills it from a JSON
 * object.
 */
package net.melsafen.jhub.json;

import java.util.List;

public class SonCommentList extends SonSuccess {

    private SonCommentSummary summary;

    /**
     * Read only through the deprecated accessors below. The summary object sits beside it.
     */
    @Deprecated
    private Integer totalNumber;
    private List<SonComment> comments;

    public SonCommentList() {
    }

    @Deprecated
    public Integer getTotalNumber() {
        return totalNumber;
    }

    @Deprecated
    public void setTotalNumber(Integer totalNumber) {
        this.totalNumber = totalNumber;
    }

    public List<SonComment> getComments() {
        return comments;
    }

    public void setComments(List<SonComment> comments) {
        this.comments = comments;
    }

    public SonCommentSummary getSummary() {
        return summary;
    }

    public void setSummary(SonCommentSummary summary) {
        this.summary = summary;
    }
}
