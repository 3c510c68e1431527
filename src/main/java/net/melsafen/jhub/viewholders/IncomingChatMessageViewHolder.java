/*
 * Binds a received chat message. It shows the relative time in Persian digits, the avatar,
 * username and level badge, and the message text aligned by its detected direction. The avatar
 * opens the sender's profile, except when the sender is the signed-in user. onClick shows a report
 * dialog whose dismiss callback passes the bound message to ReportListener.onReport.
 */
package net.melsafen.jhub.viewholders;

import android.content.DialogInterface;
import android.support.v7.widget.AppCompatImageView;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Date;

import app.util.ArabicGlyphs;
import app.util.DeviceUtils;
import net.melsafen.jhub.R;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.DialogPal;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.util.PendingMessage;
import net.melsafen.jhub.views.StoreThumbView;

public class IncomingChatMessageViewHolder extends FeedbackHolder {

    private TextView timeView;
    private StoreThumbView userThumbView;
    private TextView usernameView;
    private ImageView userBadgeView;
    private ReportListener reportListener;
    protected AppCompatImageView reportButton;

    public IncomingChatMessageViewHolder(View itemView2, ReportListener mListener) {
        super(itemView2);
        this.reportListener = mListener;
        timeView = itemView2.findViewById(R.id.time);
        usernameView = itemView2.findViewById(R.id.textUsername);
        userThumbView = itemView2.findViewById(R.id.imgUserThumb);
        userBadgeView = itemView2.findViewById(R.id.imgUserBadge);
        reportButton = itemView2.findViewById(R.id.chatReport);
        reportButton.setOnClickListener(this);
    }

    @Override
    public void bindFeedback(PendingMessage pendingMessage) {
        // Stored so onClick can hand this message to the report listener.
        this.feedback = pendingMessage;
        timeView.setText(DeviceUtils.toPersianDigits(GeneralUtil.formatDateRelative(new Date(pendingMessage.getTime()))));
        GeneralUtil.loadAvatar(pendingMessage.getUspId(), userThumbView);
        usernameView.setText(pendingMessage.getUserName());
        userBadgeView.setImageResource(GeneralUtil.getLevelBadge(pendingMessage.getXp()));
        // The user's own messages get a null profile listener, so their avatar opens nothing.
        if (AccountUtil.getAccount() != null && ((AccountUtil.getAccount() == null || AccountUtil.getAccount().name.trim().equalsIgnoreCase(pendingMessage.getUserName())))) {
            GeneralUtil.setProfileClickListener(userThumbView, null);
        } else {
            GeneralUtil.setProfileClickListener(userThumbView, pendingMessage.getUspId());
        }
        // When the text is null, setting the text and gravity is skipped.
        if (pendingMessage.getBody().getText() != null) {
            messageView.setText(pendingMessage.getBody().getText());

            LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Direction is detected on getMessage() after Persian digit conversion; "rtl" gives
            // RIGHT and any other result gives LEFT. New params replace those left by an earlier
            // bind.
            mlp.gravity = ArabicGlyphs.detectDirection(DeviceUtils.toPersianDigits(pendingMessage.getMessage())).equals("rtl") ? Gravity.RIGHT : Gravity.LEFT;

            messageView.setLayoutParams(mlp);


        }
    }

    @Override
    public void onClick(View v) {
        DialogPal.showAlert(context, context.getString(R.string.report), context.getString(R.string.report_this_msg), context.getString(R.string.ok), context.getString(R.string.enseraf), new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                reportListener.onReport(feedback);
            }
        }, null);
    }

    /**
     * Receives the message that the user chose to report from the dialog.
     */
    public interface ReportListener {
        void onReport(PendingMessage feedback);
    }
}
