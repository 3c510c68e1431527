/*
 * Cancel handler for the HTML hint: on a back-key or outside-touch cancel it resets the owner's
 * boolean preference to false when a prefKey exists, then forwards the cancel to the caller's
 * listener if one was given.
 */
package net.melsafen.jhub.util;

import android.content.DialogInterface;

class HtmlHintCancelListener implements DialogInterface.OnCancelListener {
    HtmlHintCancelListener(HtmlHintRunnable owner) {
        this.owner = owner;
    }

    final HtmlHintRunnable owner;

    @Override
    public void onCancel(DialogInterface dialog) {
        if (owner.prefKey != null)
            PrefsHelper.putBooleanPref(owner.context, owner.prefKey, false);
        if (owner.cancelListener != null) {
            owner.cancelListener.onCancel(dialog);
        }
    }
}
