/*
 * Renders one comment in a threaded list and routes its buttons to a
 * RootCommentViewHolder.CommentListener. bind fills date, vote counts, text and icons from a
 * SonComment and the content type. It picks backgrounds and visibility by whether the comment is
 * the producer's, the signed-in user's or someone else's, and indents the row by nesting level.
 * Each bind makes a new CommentClickListener holding that comment, its position and the answer
 * EditText, so a recycled row reports the comment it currently shows.
 */
package net.melsafen.jhub.viewholders;

import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.calendar.SafeDateFormat;
import app.util.ArabicGlyphs;
import app.util.DeviceUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonComment;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.views.StoreThumbView;

public class CommentViewHolder extends BaseHolder {
    private TextView usernameText;
    private TextView dateText;
    private StoreThumbView userThumb;
    private TextView contentText;
    private Button likeButton;
    private Button dislikeButton;
    private Button answerButton;
    private Button reportButton;
    private Button okButton;
    private RootCommentViewHolder.CommentListener commentListener;
    private View commentRoot;
    private View userAnswerView;
    private View userThumbLayout;
    private TextView producerAnswerText;
    private EditText commentEdit;
    private LinearLayout answerLayout;

    /**
     * Views are looked up once here, not on each bind. commentListener receives every button action from
     * the row.
     */
    public CommentViewHolder(View view, RootCommentViewHolder.CommentListener commentListener) {
        super(view);
        this.commentListener = commentListener;
        commentRoot = view.findViewById(R.id.comment_root);
        usernameText = (TextView) view.findViewById(R.id.answerUsername);
        dateText = (TextView) view.findViewById(R.id.textAnswerDate);
        contentText = (TextView) view.findViewById(R.id.textAnswerContent);
        likeButton = (Button) view.findViewById(R.id.btnAnswerLike);
        reportButton = (Button) view.findViewById(R.id.btnReport);
        okButton = (Button) view.findViewById(R.id.btnOk);
        dislikeButton = (Button) view.findViewById(R.id.btnAnswerDislike);
        answerButton = (Button) view.findViewById(R.id.btnAnswer);
        producerAnswerText = (TextView) view.findViewById(R.id.producerAnswer);
        userAnswerView = view.findViewById(R.id.userAnswer);
        userThumbLayout = view.findViewById(R.id.linearImgUserThumb);
        userThumb = (StoreThumbView) view.findViewById(R.id.imgUserThumb);
        commentEdit = (EditText) view.findViewById(R.id.editCommentContent);
        answerLayout = (LinearLayout) view.findViewById(R.id.linearAnswer);
    }

    public void bind(SonComment comment, int position, String contentType) {
        // getSubdate is wrapped in a Date and formatted yyyy/MM/dd, then its digits are converted
        // to Persian digits.
        SimpleDateFormat df = new SafeDateFormat("yyyy/MM/dd");
        dateText.setText(DeviceUtils.toPersianDigits(df.format(new Date(comment.getSubdate()))));
        likeButton.setBackgroundResource(GeneralUtil.getLikeIcon(contentType));
        dislikeButton.setBackgroundResource(GeneralUtil.getDislikeIcon(contentType));
        answerButton.setBackgroundResource(GeneralUtil.getCategoryReplyIcon(contentType));
        okButton.setBackgroundResource(GeneralUtil.getBgButtonDrawable(contentType));
        // Under marketId "1" the OK text takes the category color, otherwise header_tint_color.
        if (context.getString(R.string.marketId).equals("1"))
            okButton.setTextColor(GeneralUtil.getCategoryColor(context, contentType));
        else
            okButton.setTextColor(ContextCompat.getColor(context, R.color.header_tint_color));
        likeButton.setText(DeviceUtils.toPersianDigits(String.valueOf(comment.getUps())));
        dislikeButton.setText(DeviceUtils.toPersianDigits(String.valueOf(comment.getDowns())));
        contentText.setText(comment.getComment().trim());
        // Direction is detected on the untrimmed text after digit conversion, while the view shows
        // the trimmed text; rtl aligns right, anything else left.
        if ((ArabicGlyphs.detectDirection(DeviceUtils.toPersianDigits(comment.getComment())).equals("rtl")))
            contentText.setGravity(Gravity.RIGHT);
        else
            contentText.setGravity(Gravity.LEFT);
        // One listener instance serves all five buttons and tells them apart by the clicked view.
        CommentClickListener cll = new CommentClickListener(comment, position, commentEdit);
        okButton.setOnClickListener(cll);
        likeButton.setOnClickListener(cll);
        dislikeButton.setOnClickListener(cll);
        reportButton.setOnClickListener(cll);
        answerButton.setOnClickListener(cll);
        // Levels 0 to 3 keep the answer button; level 4 and deeper hide it, so no reply button
        // appears below that depth.
        answerButton.setVisibility(comment.getLevel() >= 4 ? View.GONE : View.VISIBLE);
        reportButton.setVisibility(View.VISIBLE);
        // A null answerAble counts as false; when shown, the edit box is cleared so text typed for
        // an earlier comment in a recycled row does not remain.
        if (comment.getAnswerAble() != null && comment.getAnswerAble()) {
            answerLayout.setVisibility(View.VISIBLE);
            commentEdit.setText("");
        } else {
            answerLayout.setVisibility(View.GONE);
        }
        // Producer comments hide the user block; the thumb layout turns INVISIBLE, keeping its
        // space, under marketId "2" and GONE otherwise.
        if (comment.getByProducer() != null && comment.getByProducer()) {
            userAnswerView.setVisibility(View.GONE);
            userThumbLayout.setVisibility(context.getString(R.string.marketId).equals("2") ? View.INVISIBLE : View.GONE);
            producerAnswerText.setVisibility(View.VISIBLE);
            producerAnswerText.setTextColor(GeneralUtil.getCategoryColor(context, contentType));
            if (context.getString(R.string.marketId).equals("1"))
                commentRoot.setBackgroundColor(ContextCompat.getColor(context, android.R.color.white));
            else
                commentRoot.setBackgroundResource(R.drawable.bg_answer);
        } else {
            userAnswerView.setVisibility(View.VISIBLE);
            userThumbLayout.setVisibility(View.VISIBLE);
            producerAnswerText.setVisibility(View.GONE);
            usernameText.setText(comment.getUserName());
            // True only when an account is signed in and the comment's user name equals its
            // trimmed name, ignoring case; such comments get a null profile click listener and the
            // my-comment background.
            if (AccountUtil.getAccount() != null && (AccountUtil.getAccount() == null || (comment.getUserName().equalsIgnoreCase(AccountUtil.getAccount().name.trim())))) {

                GeneralUtil.setProfileClickListener(userThumb, null);
                if (!context.getString(R.string.marketId).equals("1"))
                    commentRoot.setBackgroundResource(R.drawable.bg_my_comment);
                else
                    commentRoot.setBackgroundColor(ContextCompat.getColor(context, R.color.my_comment_color));
            } else {
                // Other users' comments get a thumb margin by content type and the plain answer
                // background.
                GeneralUtil.setThumbMarginByType(userThumb, contentType);
                if (!context.getString(R.string.marketId).equals("1"))
                    commentRoot.setBackgroundResource(R.drawable.bg_answer);
                else
                    commentRoot.setBackgroundColor(ContextCompat.getColor(context, android.R.color.white));
            }

            // The avatar loads for every non-producer comment, the user's own included.
            GeneralUtil.loadAvatar(comment.getUserPid(), userThumb);
        }
        // Indentation is right padding: under marketId "1" it is level × 16dp, so level 2 gives
        // 32dp; otherwise level 1 gets 40dp and each further level adds 16dp, so level 3 gets 40 +
        // 32 = 72dp.
        if (context.getString(R.string.marketId).equals("1"))
            rootView.setPadding(0, 0, comment.getLevel() * GeneralUtil.dpToPx(16), 0);
        else {
            if (comment.getLevel() == 1)
                rootView.setPadding(0, 0, GeneralUtil.dpToPx(40), 0);
            else rootView.setPadding(0, 0, GeneralUtil.dpToPx(40) + GeneralUtil.dpToPx(16) * (comment.getLevel() - 1), 0);
        }
    }


    /**
     * Keeps the comment, position and EditText from the bind that created it, so a click always
     * refers to the row's current data.
     */
    private class CommentClickListener implements View.OnClickListener {

        private SonComment comment;
        private EditText commentEdit;
        private int position;

        public CommentClickListener(SonComment comment, int position, EditText commentEdit) {
            this.comment = comment;
            this.position = position;
            this.commentEdit = commentEdit;
        }


        @Override
        public void onClick(View v) {
            // The clicked view is matched against the holder's button fields; like sends a vote of
            // 1 and dislike -1, while OK and answer also pass the edit box.
            if (v.equals(okButton))
                commentListener.onOk(comment, position,commentEdit);
            else if (v.equals(likeButton))
                commentListener.onVote(comment, 1, position);
            else if (v.equals(dislikeButton))
                commentListener.onVote(comment, -1, position);
            else if (v.equals(answerButton))
                commentListener.onAnswer(comment, position,commentEdit);
            else if (v.equals(reportButton))
                commentListener.onReport(comment);
        }
    }

}
