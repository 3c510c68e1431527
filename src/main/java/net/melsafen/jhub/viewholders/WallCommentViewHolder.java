/*
 * Binds one wall comment and its reply box, and routes taps on its buttons to a CommentListener
 * supplied by the owner. bind fills text, badge, date, rating, vote counts and themed icons, then
 * installs a fresh CommentClickListener. That listener captures the comment and position, so each
 * button reports which comment was acted on. The listener maps each button to one callback: ok,
 * vote up, vote down, answer or report.
 */
package net.melsafen.jhub.viewholders;

import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;

import app.util.ArabicGlyphs;
import app.util.DeviceUtils;
import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonComment;
import net.melsafen.jhub.util.GeneralUtil;

public class WallCommentViewHolder extends WallEntryViewHolder {

    private RootCommentViewHolder.CommentListener commentListener;
    
    public WallCommentViewHolder(View v, RootCommentViewHolder.CommentListener listener) {
        super(v);
        commentListener = listener;
    }

    public void bind(SonComment comment, int position) {
        // Passes item and user data to the base class; the icon and colour styling below reads
        // currentItem from that base.
        super.bind(comment.getItem(), comment.getUserName(),
                comment.getUserPid());

        usernameView.setText(comment.getUserName());
        commentView.setText(comment.getComment().trim());
        // Direction is detected on the untrimmed text after digit conversion; "rtl" right-aligns
        // it, and anything else left-aligns it.
        commentView.setGravity(ArabicGlyphs.detectDirection(DeviceUtils.toPersianDigits(comment.getComment())).equals("rtl") ? Gravity.RIGHT : Gravity.LEFT);
        userBadgeView.setImageResource(GeneralUtil.getLevelBadge(comment
                .getUserPoints()));
        userDateView.setText(DeviceUtils.toPersianDigits(GeneralUtil.formatDate(comment.getSubdate())));

        // The rating bar is optional in the layout, so this block is skipped when it is absent.
        if (userRatingBar != null) {
            // Rank is halved into stars; rank 7 gives 3.5. A null rank shows 0 and the bar is
            // hidden, and so is a rank of exactly 0.
            userRatingBar.setRating(comment.getRank() != null ? comment.getRank() / 2.0f
                    : 0);
            userRatingBar.setVisibility((comment.getRank() != null)
                    && (comment.getRank() != 0) ? View.VISIBLE : View.GONE);
        }

        likeButton.setVisibility(View.VISIBLE);
        dislikeButton.setVisibility(View.VISIBLE);
        reportButton.setVisibility(View.VISIBLE);

        likeButton.setBackgroundResource(GeneralUtil.getLikeIcon(currentItem
                .getContentType()));
        dislikeButton.setBackgroundResource(GeneralUtil
                .getDislikeIcon(currentItem.getContentType()));
        answerButton.setBackgroundResource(GeneralUtil
                .getCategoryReplyIcon(currentItem.getContentType()));
        okButton.setBackgroundResource(GeneralUtil.getBgButtonDrawable(currentItem
                .getContentType()));
        // Market "1" colours the ok text by content type; other markets use one fixed colour.
        if (context.getString(R.string.marketId).equals("1")) {
            okButton.setTextColor(GeneralUtil.getCategoryColor(context, currentItem.getContentType()));
        }else {
            okButton.setTextColor(ContextCompat.getColor(context, R.color.header_tint_color));
        }

        likeButton.setText(DeviceUtils.toPersianDigits(String.valueOf(comment.getUps())));
        dislikeButton
                .setText(DeviceUtils.toPersianDigits(String.valueOf(comment.getDowns())));

        // A new listener is made per bind so a recycled row never reports the comment or position
        // it showed before.
        CommentClickListener ccl = new CommentClickListener(comment, position,
                commentEdit);
        okButton.setOnClickListener(ccl);
        likeButton.setOnClickListener(ccl);
        dislikeButton.setOnClickListener(ccl);
        answerButton.setOnClickListener(ccl);
        reportButton.setOnClickListener(ccl);

        // Replies stop at depth 4: a level-4 comment gets no answer button, while a level-3
        // comment keeps it.
        answerButton.setVisibility(comment.getLevel() >= 4 ? View.GONE
                : View.VISIBLE);
        // A null answerAble counts as not answerable. When the box is shown, it is cleared so text
        // typed for a recycled row does not carry over.
        if (comment.getAnswerAble() == null || !comment.getAnswerAble()) {
            answerLayout.setVisibility(View.GONE);
        } else {
            answerLayout.setVisibility(View.VISIBLE);
            commentEdit.setText("");
        }
    }

    /**
     * Inner class, so it compares the clicked view against the outer holder's buttons; views that
     * match none of them are ignored.
     */
    private class CommentClickListener implements View.OnClickListener {

        private SonComment comment;
        private int position;
        private EditText answerInput;

        public CommentClickListener(SonComment comment, int position,
                                    EditText answerInput) {
            this.comment = comment;
            this.position = position;
            this.answerInput = answerInput;
        }

        @Override
        public void onClick(View v) {
            if (v.equals(okButton)) {
                commentListener.onOk(comment, position, answerInput);
            } else if (v.equals(likeButton)) {
                // Votes are sent as +1 for like and -1 for dislike, together with the bound
                // position.
                commentListener.onVote(comment, 1, position);
            } else if (v.equals(dislikeButton)) {
                commentListener.onVote(comment, -1, position);
            } else if (v.equals(answerButton)) {
                commentListener.onAnswer(comment, position, answerInput);
            } else if (v.equals(reportButton)) {
                commentListener.onReport(comment);
            }
        }

    }
}
