package net.melsafen.jpdf;
/*
 * Stand-in (stubs/lib) for the native PDF library's viewer classes (MuPDF's Android viewer under
 * net.melsafen.jpdf, served by no registry); pages are opened and drawn by pdfbox-android. This one
 * stands in for the view of one page, as the reader hands it out.
 */
public interface MuPDFView {

    /** What a tap on a page hit. This stand-in shows no links or annotations, so a tap hits nothing. */
    enum Hit { Nothing }

    void deselectAnnotation();
}
