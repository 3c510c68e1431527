/*
 * Holds a dialog's bookmark title as a String field tied to view id R.id.bookmark, with a required
 * StringLength rule labelled by R.string.bookmark_title; the Dialog is passed on to DialogBinding.
 */
package net.melsafen.jhub.forms;

import android.app.Dialog;

import app.binding.PersianBind;
import app.binding.DialogBinding;
import app.validation.StringLength;

import net.melsafen.jhub.R;

public class BookmarkForm extends DialogBinding {

    @PersianBind(viewid = R.id.bookmark)
    @StringLength(labelId = R.string.bookmark_title, required = true)
    private String bookmarkTitle;

    public BookmarkForm(Dialog dialog) {
        super(dialog);
    }

    public String getBookmarkTitle() {
        return bookmarkTitle;
    }

    public void setBookmarkTitle(String bookmarkTitle) {
        this.bookmarkTitle = bookmarkTitle;
    }
}
