/*
 * Carries the state of two spinners, collection and subject, for a ViewBinding over the given
 * View. Each spinner id appears on two fields: a SpinnerItem array under BindVisibility and a Long
 * under BindValue. Callers read and write both only through the plain getters and setters.
 */
package net.melsafen.jhub.forms;

import android.view.View;

import app.binding.BindValue;
import app.binding.BindVisibility;
import app.binding.ViewBinding;

import net.melsafen.jhub.R;
import net.melsafen.ui.SpinnerItem;

public class CollectionSubjectForm extends ViewBinding {

    /**
     * Collection and subject follow the same pairing; when a spinner's view id changes, keep its
     * Long and its array on the same id.
     */
    @BindValue(viewid = R.id.collectionSpinner)
    private Long collectionId;

    @BindVisibility(viewid = R.id.collectionSpinner)
    private SpinnerItem[] collectionList;

    @BindValue(viewid = R.id.subjectSpinner)
    private Long subjectId;

    @BindVisibility(viewid = R.id.subjectSpinner)
    private SpinnerItem[] subjectList;

    public CollectionSubjectForm(View view) {
        super(view);
    }

    public Long getCollectionId() {
        return collectionId;
    }

    public SpinnerItem[] getCollectionList() {
        return collectionList;
    }

    public Long getSubjectId() {
        return subjectId;
    }

    public SpinnerItem[] getSubjectList() {
        return subjectList;
    }

    public void setCollectionId(Long collectionId) {
        this.collectionId = collectionId;
    }

    public void setCollectionList(SpinnerItem[] collectionList) {
        this.collectionList = collectionList;
    }

    public void setSubjectId(Long subjectId) {
        this.subjectId = subjectId;
    }

    public void setSubjectList(SpinnerItem[] subjectList) {
        this.subjectList = subjectList;
    }
}
