/*
 * Renders one outgoing chat message from a PendingMessage. bindFeedback sets the relative time, a
 * delivery-state icon, and the text with its alignment. Only the error state makes the icon
 * clickable, and such a tap hands the message body to the MessageClickListener given at
 * construction.
 */
package net.melsafen.jhub.viewholders;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Date;

import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonMessageBody;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.util.PendingMessage;
import app.util.ArabicGlyphs;
import app.util.DeviceUtils;

public class ChatMessageViewHolder extends FeedbackHolder {

    public interface MessageClickListener {
        public void onMessageClick(SonMessageBody body);
    }

    private TextView timeView;
    private AppCompatImageView stateIcon;

    private MessageClickListener messageListener;

    public ChatMessageViewHolder(View view, MessageClickListener listener) {
        super(view);
        this.messageListener = listener;
        timeView = (TextView) view.findViewById(R.id.time);
        stateIcon = (AppCompatImageView) view.findViewById(R.id.chatMessageState);
    }

    @Override
    public void bindFeedback(PendingMessage feed) {
        this.feedback = feed;

        // The root and icon listeners are cleared on each bind because holders are reused. Without
        // this, a row that once showed an error would stay clickable after its state changes.
        rootView.setOnClickListener(null);

        // set date
        timeView.setText(DeviceUtils.toPersianDigits(GeneralUtil.formatDateRelative(new Date(feed.getTime()))));

        stateIcon.setVisibility(View.VISIBLE);
        stateIcon.setOnClickListener(null);

        // SEND, SENT and RECEIVED show schedule, single-check and double-check icons in gray, and
        // ERROR shows an error icon in the discount color. Any other state, including null, falls
        // to the last branch and hides the icon with INVISIBLE, so its space is kept.
        if (PendingMessage.MessageState.SEND.equals(feed.getState())) {
            stateIcon.setImageResource(R.drawable.ic_schedule_black);
            stateIcon.setColorFilter(ContextCompat.getColor(context, R.color.gray_500));
        } else if (PendingMessage.MessageState.SENT.equals(feed.getState())) {
            stateIcon.setImageResource(R.drawable.ic_done_black);
            stateIcon.setColorFilter(ContextCompat.getColor(context, R.color.gray_500));
        } else if (PendingMessage.MessageState.RECEIVED.equals(feed.getState())) {
            stateIcon.setImageResource(R.drawable.ic_done_all_black);
            stateIcon.setColorFilter(ContextCompat.getColor(context, R.color.gray_500));
        } else if (PendingMessage.MessageState.ERROR.equals(feed.getState())) {
            stateIcon.setImageResource(R.drawable.ic_error_outline_black);
            stateIcon.setColorFilter(ContextCompat.getColor(context, R.color.discount_color));
            stateIcon.setOnClickListener(this);
        } else
            stateIcon.setVisibility(View.INVISIBLE);

        if (feed.getBody().getText() != null) {
            messageView.setText(feed.getBody().getText());

            // Fresh wrap-content params replace the view's params on each bind. Gravity starts as
            // LEFT and switches to RIGHT when the message, after Persian digit conversion, is
            // detected as "rtl". Direction is judged from getMessage(), while the shown text comes
            // from the body's getText().
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.LEFT;
            if (ArabicGlyphs.detectDirection(DeviceUtils.toPersianDigits(feed.getMessage())).equals("rtl")) {
                lp.gravity = Gravity.RIGHT;
            }
            messageView.setLayoutParams(lp);
        }
    }

    @Override
    public void onClick(View v) {
        messageListener.onMessageClick(feedback.getBody());
    }
}
