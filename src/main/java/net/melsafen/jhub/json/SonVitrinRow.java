/*
 * Response describing one row with a title, an ident and a nested SonComplexScreen; unlike most of
 * these classes, every field has both a getter and a setter.
 */
package net.melsafen.jhub.json;

public class SonVitrinRow extends SonSuccess {
    private String title;
    private String ident;
    /**
     * Held by reference, so changes made to the screen object are seen through this row.
     */
    private SonComplexScreen sonComplexScreen;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getIdent() {
        return ident;
    }

    public void setIdent(String ident) {
        this.ident = ident;
    }

    public SonComplexScreen getSonComplexScreen() {
        return sonComplexScreen;
    }

    public void setSonComplexScreen(SonComplexScreen sonComplexScreen) {
        this.sonComplexScreen = sonComplexScreen;
    }
}
