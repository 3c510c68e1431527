/*
 * Binds one comment with its author, text, date, rating, vote counts and reply area, and routes
 * each button tap to a CommentListener supplied by the caller. Comments whose author matches the
 * signed-in account get their own background and profile handling. Colors also vary with the
 * marketId string resource. Each bind creates one CommentClickListener that carries the comment,
 * its position and the reply field back to the caller.
 */
package net.melsafen.jhub.viewholders;

import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import app.util.ArabicGlyphs;
import app.util.DeviceUtils;
import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonComment;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.views.StoreThumbView;

public class RootCommentViewHolder extends BaseHolder {

    private TextView usernameView;
    private TextView dateView;
    private TextView commentView;
    private ImageView badgeView;
    private StoreThumbView thumbView;
    private Button likeButton;
    private Button dislikeButton;
    private Button reportButton;
    private RatingBar ratingBar;
    private View commentRoot;
    private CommentListener listener;
    private Button okButton;
    private LinearLayout answerLayout;
    private Button answerButton;
    private EditText replyEdit;

    public RootCommentViewHolder(View itemView, CommentListener listener) {
        super(itemView);
        this.listener = listener;
        commentRoot = itemView.findViewById(R.id.comment_root);
        usernameView = (TextView) itemView.findViewById(R.id.textUsername);
        commentView = (TextView) itemView.findViewById(R.id.textComment);
        dateView = (TextView) itemView.findViewById(R.id.textUserDate);
        ratingBar = (RatingBar) itemView.findViewById(R.id.rateUser);
        likeButton = ((Button) itemView.findViewById(R.id.btnLike));
        dislikeButton = ((Button) itemView.findViewById(R.id.btnDislike));
        reportButton = ((Button) itemView.findViewById(R.id.btnReport));
        okButton = ((Button) itemView.findViewById(R.id.btnOk));
        answerButton = ((Button) itemView.findViewById(R.id.btnAnswer));
        badgeView = (ImageView) itemView.findViewById(R.id.imgUserBadge);
        answerLayout = (LinearLayout) itemView.findViewById(R.id.linearAnswer);
        thumbView = (StoreThumbView) itemView.findViewById(R.id.imgUserThumb);
        replyEdit = (EditText) itemView.findViewById(R.id.editCommentContent);
    }

    /**
     * pos is handed back unchanged with each action so the caller can locate the row; theme only
     * sets the ok button color when marketId is "1".
     */
    public void bind(SonComment comment, int pos, String theme) {
        // A comment counts as the user's own when an account is signed in and its trimmed name
        // equals the commenter name, ignoring case.
        if (AccountUtil.getAccount() != null && (AccountUtil.getAccount() == null || comment.getUserName()
                .equalsIgnoreCase(AccountUtil.getAccount().name.trim()))) {
            // Own comments pass null instead of getUserPid, while other comments pass their
            // author's id.
            GeneralUtil.setProfileClickListener(thumbView, null);
            // Any marketId other than "1" uses a background drawable; "1" uses a plain color
            // instead.
            if (!context.getString(R.string.marketId).equals("1"))
                commentRoot.setBackgroundResource(R.drawable.bg_my_comment);
            else commentRoot.setBackgroundColor(ContextCompat.getColor(context, R.color.my_comment_color));
        } else {
            GeneralUtil.setProfileClickListener(thumbView, comment.getUserPid());
            if (!context.getString(R.string.marketId).equals("1"))
                commentRoot.setBackgroundResource(R.drawable.bg_comment);
            else
                commentRoot.setBackgroundColor(ContextCompat.getColor(context, android.R.color.white));
        }
        GeneralUtil.loadAvatar(comment.getUserPid(), thumbView);
        usernameView.setText(comment.getUserName());
        // The text is trimmed for display, but its direction is detected on the untrimmed text.
        commentView.setText(comment.getComment().trim());
        commentView.setGravity(ArabicGlyphs.detectDirection(DeviceUtils.toPersianDigits(comment.getComment()))
                .equals("rtl") ? Gravity.RIGHT : Gravity.LEFT);
        badgeView.setImageResource(GeneralUtil.getLevelBadge(comment.getUserPoints()));
        dateView.setText(DeviceUtils.toPersianDigits(GeneralUtil.formatDate(comment.getSubdate())));
        // findViewById returns null when the layout has no rateUser view, so the rating step is
        // skipped for such layouts.
        if (ratingBar != null) {
            // Rank is halved for the bar, so rank 7 shows 3.5 stars; a null or zero rank hides the
            // bar.
            ratingBar.setRating(comment.getRank() != null ? (float) comment.getRank() / 2 : 0);
            ratingBar.setVisibility(comment.getRank() != null && comment.getRank() != 0 ? View.VISIBLE : View.GONE);
        }
        reportButton.setVisibility(View.VISIBLE);
        if (context.getString(R.string.marketId).equals("1"))
            okButton.setTextColor(GeneralUtil.getCategoryColor(context, theme));
        else okButton.setTextColor(ContextCompat.getColor(context, R.color.header_tint_color));

        likeButton.setText(DeviceUtils.toPersianDigits(String.valueOf(comment.getUps())));
        dislikeButton.setText(DeviceUtils.toPersianDigits(String.valueOf(comment.getDowns())));
        // One listener per bind serves all five buttons and picks the action from the button that
        // was tapped.
        CommentClickListener commentClickListener = new CommentClickListener(comment, pos, replyEdit);
        okButton.setOnClickListener(commentClickListener);
        likeButton.setOnClickListener(commentClickListener);
        dislikeButton.setOnClickListener(commentClickListener);
        answerButton.setOnClickListener(commentClickListener);
        reportButton.setOnClickListener(commentClickListener);

        // Replies are offered below level 4: level 3 shows the answer button and level 4 hides it.
        answerButton.setVisibility(comment.getLevel() >= 4 ? View.GONE : View.VISIBLE);

        // The reply area opens only when getAnswerAble is TRUE, and null counts as false. The
        // field is cleared so that text typed for an earlier comment does not carry over to a
        // recycled row.
        if (comment.getAnswerAble() != null && comment.getAnswerAble()) {
            answerLayout.setVisibility(View.VISIBLE);
            replyEdit.setText("");
        } else answerLayout.setVisibility(View.GONE);

    }

    /**
     * Callbacks for the comment actions; each receives the bound comment, and all except onReport
     * also receive its position.
     */
    public interface CommentListener {
        void onVote(SonComment comment, int vote, int pos);

        void onOk(SonComment comment, int pos, EditText replyEditText);

        void onAnswer(SonComment comment, int pos, EditText replyEditText);

        void onReport(SonComment comment);
    }

    /**
     * Holds the comment, position and reply field captured at bind time.
     */
    private class CommentClickListener implements View.OnClickListener {
        private SonComment comment;
        private int position;
        private EditText editText;

        public CommentClickListener(SonComment comment, int position, EditText editText) {
            this.comment = comment;
            this.position = position;
            this.editText = editText;
        }

        @Override
        public void onClick(View view) {
            // Compares the clicked view with the holder's buttons: like sends vote 1, dislike
            // sends vote -1, and a view matching none of them is ignored.
            if (view.equals(okButton)) {
                listener.onOk(comment, position, editText);
            } else if (view.equals(likeButton)) {
                listener.onVote(comment, 1, position);
            } else if (view.equals(dislikeButton)) {
                listener.onVote(comment, -1, position);
            } else if (view.equals(answerButton)) listener.onAnswer(comment, position, editText);
            else if (view.equals(reportButton)) listener.onReport(comment);
        }
    }
}
