package app.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageButton;

import reader.ui.ReaderOverlay;

/**
 * Stand-in (stubs/lib) for the e-book text engine's action popup: an overlay with a text and
 * buttons; a button click goes to the action listener, and dismissing calls the dismiss listener.
 */
public class ActionPopup extends ReaderOverlay {
    private View.OnClickListener actionListener;
    private DialogInterface.OnDismissListener dismissListener;

    public ActionPopup(Activity activity) {
        super(activity);
    }

    public void addButton(int iconId, String description) {
        final ImageButton button = new ImageButton(activity);
        button.setImageResource(iconId);
        button.setContentDescription(description);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null) {
                    actionListener.onClick(v);
                }
                dismiss();
            }
        });
        layout.addView(button);
    }

    public void setOnActionClickListener(View.OnClickListener listener) {
        actionListener = listener;
        textView.setOnClickListener(listener);
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
    }

    @Override
    protected void onDismissed() {
        if (dismissListener != null) {
            dismissListener.onDismiss(null);
        }
    }
}
