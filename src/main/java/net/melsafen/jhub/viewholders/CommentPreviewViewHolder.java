/*
 * Fills a compact comment row with author, text and submission time.
 */
package net.melsafen.jhub.viewholders;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import app.calendar.SafeDateFormat;
import app.util.ArabicGlyphs;
import app.util.DeviceUtils;
import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonComment;

public class CommentPreviewViewHolder extends BaseHolder {

    private final TextView commenterView;
    private final TextView contentView;
    private final TextView dateView;

    public CommentPreviewViewHolder(View itemView) {
        super(itemView);
        commenterView = (TextView) itemView.findViewById(R.id.textCommenter);
        contentView = (TextView) itemView.findViewById(R.id.textCommentContent);
        dateView = (TextView) itemView.findViewById(R.id.textCommentDate);
    }

    public void bindComment(SonComment comment) {
        commenterView.setText(comment.getUserName());
        contentView.setText(comment.getComment());
        // Alignment follows the direction detected on the text after digit conversion: "rtl"
        // right-aligns it, and any other result left-aligns it.
        contentView.setGravity(ArabicGlyphs.detectDirection(DeviceUtils.toPersianDigits(comment.getComment()))
                .equals("rtl") ? Gravity.RIGHT : Gravity.LEFT);
        SimpleDateFormat sdf = new SafeDateFormat("yyyy/MM/dd HH:mm");
        // getSubdate is read as milliseconds since the epoch, formatted as year/month/day
        // hour:minute, and passed through DeviceUtils.toPersianDigits before display.
        Date resultDate = new Date(comment.getSubdate());
        dateView.setText(DeviceUtils.toPersianDigits(sdf.format(resultDate)));
    }
}
