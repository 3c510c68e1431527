/*
 * Response describing one comment: its id and text, the commenting user's name, pid and points,
 * level, rank, up and down counts, answerAble and byProducer flags, a subdate and the SonItem it
 * is attached to. Five fields (level, ups, downs, answerAble and item) also have setters, so
 * callers can change them after the object is filled; the rest are read-only through this class.
 */
package net.melsafen.jhub.json;

public class SonComment extends SonSuccess {
    private Long id;
    private String comment;
    private String userName;
    private Long userPid;
    private Long userPoints;
    private Integer level;
    private Integer rank;
    /**
     * All fields are boxed, so getters return null for values never set; callers must check before
     * unboxing counts such as ups or downs.
     */
    private Integer ups;
    private Integer downs;
    private Boolean answerAble;
    private Long subdate;
    private SonItem item;
    private Boolean byProducer;

    public Long getId() {
        return id;
    }

    public String getComment() {
        return comment;
    }

    public String getUserName() {
        return userName;
    }

    public Long getUserPid() {
        return userPid;
    }

    public Long getUserPoints() {
        return userPoints;
    }

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public Integer getRank() {
        return rank;
    }

    public Integer getUps() {
        return ups;
    }

    public void setUps(Integer ups) {
        this.ups = ups;
    }

    public Integer getDowns() {
        return downs;
    }

    public void setDowns(Integer downs) {
        this.downs = downs;
    }

    public Boolean getAnswerAble() {
        return answerAble;
    }

    public void setAnswerAble(Boolean answerAble) {
        this.answerAble = answerAble;
    }

    public Long getSubdate() {
        return subdate;
    }

    public SonItem getItem() {
        return item;
    }

    public void setItem(SonItem item) {
        this.item = item;
    }

    public Boolean getByProducer() {
        return byProducer;
    }
}
