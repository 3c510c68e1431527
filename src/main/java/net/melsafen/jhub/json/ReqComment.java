/*
 * Paging request with a uuid, comment text, a commentId, a flwgProfileId, an order string and a
 * rank. Each field has only a setter, so any left unset stays null.
 */
package net.melsafen.jhub.json;

public class ReqComment extends ReqPaging {
    private Long uuid;
    private String comment;
    private Long commentId;
    private Long flwgProfileId;
    private String order;
    /**
     * An Integer, so an unset rank stays null rather than 0.
     */
    private Integer rank;

    public void setUuid(Long uuid) {
        this.uuid = uuid;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setCommentId(Long commentId) {
        this.commentId = commentId;
    }

    public void setFlwgProfileId(Long flwgProfileId) {
        this.flwgProfileId = flwgProfileId;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    public void setRank(Integer rank) {
        this.rank = rank;
    }
}
