/*
 * Shows a pending message's text in a list row. The view is found through BaseHolder's rootView,
 * and bindMessage copies the text in.
 */
package net.melsafen.jhub.viewholders;

import android.view.View;
import android.widget.TextView;

import net.melsafen.jhub.R;
import net.melsafen.jhub.util.PendingMessage;

public class MessageViewHolder extends BaseHolder {

    private TextView messageText;

    public MessageViewHolder(View itemView) {
        super(itemView);

        messageText = (TextView) rootView.findViewById(R.id.message);
    }

    public void bindMessage(PendingMessage message) {
        messageText.setText(message.getMessage());
    }
}
