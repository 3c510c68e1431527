/*
 * Extends SonCommentSummary with six Double marks and a SonReviewTemplate. The marks parallel the
 * six Integer marks of SonReview but can hold fractional values.
 */
package net.melsafen.jhub.json;

public class SonReviewSummary extends SonCommentSummary {

    /**
     * Each mark is an independent boxed Double that may be null. Nothing in this class computes
     * them from SonReview objects, so callers must fill them.
     */
    private Double mark1;
    private Double mark2;
    private Double mark3;
    private Double mark4;
    private Double mark5;
    private Double mark6;

    /**
     * Set separately from the template held by any SonReview.
     */
    private SonReviewTemplate template;

    public Double getMark1() {
        return mark1;
    }

    public Double getMark2() {
        return mark2;
    }

    public Double getMark3() {
        return mark3;
    }

    public Double getMark4() {
        return mark4;
    }

    public Double getMark5() {
        return mark5;
    }

    public Double getMark6() {
        return mark6;
    }

    public SonReviewTemplate getTemplate() {
        return template;
    }

    public void setMark1(Double mark1) {
        this.mark1 = mark1;
    }

    public void setMark2(Double mark2) {
        this.mark2 = mark2;
    }

    public void setMark3(Double mark3) {
        this.mark3 = mark3;
    }

    public void setMark4(Double mark4) {
        this.mark4 = mark4;
    }

    public void setMark5(Double mark5) {
        this.mark5 = mark5;
    }

    public void setMark6(Double mark6) {
        this.mark6 = mark6;
    }

    public void setTemplate(SonReviewTemplate template) {
        this.template = template;
    }
}
