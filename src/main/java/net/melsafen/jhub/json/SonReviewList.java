/*
 * Bundles a SonReviewSummary with a list of SonReview entries and a commentable flag.
 */
package net.melsafen.jhub.json;

import java.util.List;

public class SonReviewList extends SonSuccess {

    private SonReviewSummary summary;
    private List<SonReview> comments;
    /**
     * Boxed, so it can be null as well as true or false. Unboxing an unset value throws
     * NullPointerException.
     */
    private Boolean commentable;

    public Boolean getCommentable() {
        return commentable;
    }

    public List<SonReview> getComments() {
        return comments;
    }

    public SonReviewSummary getSummary() {
        return summary;
    }

    public void setCommentable(Boolean commentable) {
        this.commentable = commentable;
    }

    public void setComments(List<SonReview> comments) {
        this.comments = comments;
    }

    public void setSummary(SonReviewSummary summary) {
        this.summary = summary;
    }
}
