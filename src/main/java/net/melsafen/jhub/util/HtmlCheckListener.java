/*
 * Click handler for the HTML hint's checkbox: it flips the checked state, since the view does not
 * toggle itself, and saves the new state as a boolean preference under the owner's prefKey, which
 * HtmlOkListener later reads.
 */
package net.melsafen.jhub.util;

import android.support.v7.widget.AppCompatCheckedTextView;
import android.view.View;

class HtmlCheckListener
        implements View.OnClickListener {
    HtmlCheckListener(HtmlHintRunnable owner, AppCompatCheckedTextView checkBox) {
        this.owner = owner;
        this.checkBox = checkBox;
    }

    final HtmlHintRunnable owner;
    final AppCompatCheckedTextView checkBox;

    @Override
    public void onClick(View v) {
        checkBox.setChecked(!checkBox.isChecked());
        PrefsHelper.putBooleanPref(owner.context, owner.prefKey,
                checkBox.isChecked());
    }
}
