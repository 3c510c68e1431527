/*
 * Flips the multi-line hint's checkbox on click and saves its state under the owner's prefKey as
 * the string "true" or "false", stored as a string preference rather than the boolean that the
 * HTML hint uses.
 */
package net.melsafen.jhub.util;

import android.support.v7.widget.AppCompatCheckedTextView;
import android.view.View;

class MultiLineHintCheckListener
        implements View.OnClickListener {
    final AppCompatCheckedTextView checkBox;

    MultiLineHintCheckListener(MultiLineHintRunnable owner, AppCompatCheckedTextView checkBox) {
        this.owner = owner;
        this.checkBox = checkBox;
    }

    final MultiLineHintRunnable owner;

    @Override
    public void onClick(View v) {
        checkBox.setChecked(!checkBox.isChecked());
        PrefsHelper.putStringPref(owner.context, owner.prefKey,
                checkBox.isChecked() ? "true" : "false");
    }
}
