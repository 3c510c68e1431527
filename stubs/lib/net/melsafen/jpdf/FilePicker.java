package net.melsafen.jpdf;
/*
 * Stand-in (stubs/lib) for the native PDF library's viewer classes (MuPDF's Android viewer under
 * net.melsafen.jpdf, served by no registry); pages are opened and drawn by pdfbox-android. This one
 * stands in for its file picker: the readers hand themselves in as its support and never pick.
 */
public class FilePicker {

    public interface FilePickerSupport {
        void performPickFor(FilePicker picker);
    }
}
