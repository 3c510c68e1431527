/*
 * Response holding a review template's id and six question strings, question1 through question6,
 * each read by its own getter.
 */
package net.melsafen.jhub.json;

public class SonReviewTemplate extends SonSuccess {
    private Long id;
    private String question1;
    private String question2;
    private String question3;
    private String question4;
    private String question5;
    /**
     * Questions are fixed fields rather than a list, so there are exactly six slots; any slot not
     * filled stays null.
     */
    private String question6;

    public Long getId() {
        return id;
    }

    public String getQuestion1() {
        return question1;
    }

    public String getQuestion2() {
        return question2;
    }

    public String getQuestion3() {
        return question3;
    }

    public String getQuestion4() {
        return question4;
    }

    public String getQuestion5() {
        return question5;
    }

    public String getQuestion6() {
        return question6;
    }
}
