/*
 * Holds one payment record as a mutable bean extending SonSuccess: identifiers, amounts, a date
 * and a method. Nothing is validated or computed.
 */
package net.melsafen.jhub.json;

public class SonPayment extends SonSuccess {

    private Long uuid;
    private String article;
    private String author;
    /**
     * payAmount and artCost are separate Long values. The class never checks that they agree or
     * computes one from the other.
     */
    private Long payAmount;
    private Long artCost;
    /**
     * A raw Long with no unit or range enforced here.
     */
    private Long payDate;
    private String method;
    private String contentType;
    private Long versionCode;
    private Boolean banned;
    private String inType;

    /**
     * Leaves every field null; the setters fill them afterwards.
     */
    public SonPayment() {
    }

    /**
     * Fills seven of the eleven fields. contentType, versionCode, banned and inType stay null
     * until their setters are called, so code that reads them after this constructor must handle
     * null.
     */
    public SonPayment(Long uuid, String article, String author, Long payAmount, Long artCost, Long payDate, String method) {
        this.uuid = uuid;
        this.article = article;
        this.author = author;
        this.payAmount = payAmount;
        this.artCost = artCost;
        this.payDate = payDate;
        this.method = method;
    }

    public Long getArtCost() {
        return artCost;
    }

    public String getArticle() {
        return article;
    }

    public String getAuthor() {
        return author;
    }

    /**
     * Boxed, so it may be null. Unboxing it in a condition throws NullPointerException when it was
     * never set.
     */
    public Boolean getBanned() {
        return banned;
    }

    public String getContentType() {
        return contentType;
    }

    public String getInType() {
        return inType;
    }

    public String getMethod() {
        return method;
    }

    public Long getPayAmount() {
        return payAmount;
    }

    public Long getPayDate() {
        return payDate;
    }

    public Long getUuid() {
        return uuid;
    }

    public Long getVersionCode() {
        return versionCode;
    }

    public void setArtCost(Long artCost) {
        this.artCost = artCost;
    }

    public void setArticle(String article) {
        this.article = article;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setBanned(Boolean banned) {
        this.banned = banned;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setInType(String inType) {
        this.inType = inType;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setPayAmount(Long payAmount) {
        this.payAmount = payAmount;
    }

    public void setPayDate(Long payDate) {
        this.payDate = payDate;
    }

    public void setUuid(Long uuid) {
        this.uuid = uuid;
    }

    public void setVersionCode(Long versionCode) {
        this.versionCode = versionCode;
    }

}
