/*
 * Shows a PendingMessage's text with a retry button that appears only when the message carries a
 * callback. Tapping retry runs that callback once, then clears it and hides the button.
 */
package net.melsafen.jhub.viewholders;

import android.support.v7.widget.AppCompatImageButton;
import android.view.View;
import android.widget.TextView;

import net.melsafen.jhub.R;
import net.melsafen.jhub.util.PendingMessage;

public class FeedbackHolder extends BaseHolder implements View.OnClickListener {

    protected TextView messageView;
    protected PendingMessage feedback;
    private AppCompatImageButton retryButton;

    public FeedbackHolder(View itemView) {
        super(itemView);
        messageView = (TextView) rootView.findViewById(R.id.message);
        retryButton = (AppCompatImageButton) rootView.findViewById(R.id.btnRetry);
    }

    public void bindFeedback(PendingMessage feedback) {
        this.feedback = feedback;
        messageView.setText(feedback.getMessage());

        if (feedback.getCallback() != null) {
            retryButton.setOnClickListener(this);
            retryButton.setVisibility(View.VISIBLE);
        } else {
            retryButton.setOnClickListener(null);
            retryButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // The listener is removed first and the callback is cleared after it runs, so repeated
        // taps, or a later rebind of the same message, cannot run it again.
        retryButton.setOnClickListener(null);
        if (feedback.getCallback() != null) {
            feedback.getCallback().run();
        }
        feedback.setCallback(null);
        retryButton.setVisibility(View.GONE);
    }

}
