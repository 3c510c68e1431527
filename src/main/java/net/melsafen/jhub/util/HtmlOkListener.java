/*
 * OK handler for the HTML hint. When the owner has both prefKey and toastText and the stored
 * preference is not true, it only shows the toast and leaves the dialog open, so the box has to be
 * ticked first; otherwise it calls the dismiss listener and then dismisses.
 */
package net.melsafen.jhub.util;

import android.app.Dialog;
import android.view.View;
import android.widget.Toast;

import net.melsafen.jhub.views.ToastUtils;

class HtmlOkListener
        implements View.OnClickListener {
    HtmlOkListener(HtmlHintRunnable owner, Dialog dialog) {
        this.owner = owner;
        this.dialog = dialog;
    }

    final HtmlHintRunnable owner;
    final Dialog dialog;

    @Override
    public void onClick(View v) {
        if (owner.prefKey != null && owner.toastText != null && !PrefsHelper.getBooleanPref(owner.context, owner.prefKey, false)) {
            ToastUtils.makeText(owner.context, owner.toastText, Toast.LENGTH_SHORT).show();
            return;
        }
        if (owner.dismissListener != null)
            owner.dismissListener.onDismiss(dialog);
        if (dialog != null)
            dialog.dismiss();
    }
}
