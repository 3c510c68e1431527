/*
 * Binds one comment card and opens the item the comment refers to when the card is clicked. The
 * card shows the user's comment next to that content item. bind fills the item's thumbnail, title,
 * price, date and rating, styles the card by whether the commenter is the signed-in account, and
 * stores the item in currentItem for onClick. Visibilities are set in both directions on every
 * bind, since the holder is reused for different items.
 */
package net.melsafen.jhub.viewholders;

import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.melsafen.jhub.R;
import net.melsafen.jhub.content.model.ContentTypeFlags;
import net.melsafen.jhub.database.dao.ContentCatalog;
import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.picture.LazyPicture;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.views.StoreThumbView;

import app.calendar.SafeDateFormat;
import app.util.DeviceUtils;

public class WallEntryViewHolder extends BaseHolder implements
        View.OnClickListener {

    /**
     * Set only by bind; while null, clicks on the card are ignored.
     */
    protected SonItem currentItem;

    /**
     * Its background is reset on every bind to mark whether the comment belongs to the signed-in
     * account.
     */
    protected View commentRoot;
    //thumb:
    private StoreThumbView thumbView;
    private TextView priceView;
    private TextView titleView;
    private TextView rateTextView;
    private TextView dateView;
    private RatingBar ratingBar;

    //User: Username and thumb:
    protected TextView usernameView;
    protected StoreThumbView userThumbView;
    protected ImageView userBadgeView;
    protected TextView commentView;

    //user:date and rate:
    protected RatingBar userRatingBar;
    protected TextView userDateView;

    //Buttons likeDislike:
    protected Button likeButton;
    protected Button dislikeButton;
    protected Button answerButton;

    protected Button reportButton;

    protected LinearLayout coverLayout;
    protected LinearLayout answerLayout;

    protected EditText commentEdit;
    protected Button okButton;


    public WallEntryViewHolder(View view) {
        super(view);

        commentRoot = view.findViewById(R.id.comment_root);
        //set Thumb:
        thumbView = (StoreThumbView) view.findViewById(R.id.imgThumb);
        titleView = (TextView) view.findViewById(R.id.thumbTitle);
        priceView = (TextView) view.findViewById(R.id.thumbPrice);
        rateTextView = (TextView) view.findViewById(R.id.thumbTVRate);
        dateView = (TextView) view.findViewById(R.id.thumbDate);
        ratingBar = (RatingBar) view.findViewById(R.id.thumbRate);

        //set user:

        usernameView = (TextView) view.findViewById(R.id.textUsername);
        commentView = (TextView) view.findViewById(R.id.textComment);
        userThumbView = (StoreThumbView) view.findViewById(R.id.imgUserThumb);
        userBadgeView = (ImageView) view.findViewById(R.id.imgUserBadge);

        userRatingBar = (RatingBar) view.findViewById(R.id.rateUser);

        //Likes & dis Like:
        userDateView = (TextView) view.findViewById(R.id.textUserDate);
        likeButton = (Button) view.findViewById(R.id.btnLike);
        dislikeButton = (Button) view.findViewById(R.id.btnDislike);
        answerButton = (Button) view.findViewById(R.id.btnAnswer);
        reportButton = (Button) view.findViewById(R.id.btnReport);

        coverLayout = (LinearLayout) view.findViewById(R.id.linear_cover);
        answerLayout = (LinearLayout) view.findViewById(R.id.linearAnswer);

        commentEdit = (EditText) view.findViewById(R.id.editCommentContent);
        okButton = (Button) view.findViewById(R.id.btnOk);

        view.findViewById(R.id.cardSelector).setOnClickListener(this);

    }

    public void bind(SonItem item, final String username, final Long userId) {
        // A null item leaves the whole card, including currentItem, as the previous bind left it.
        if (item == null)
            return;

        this.currentItem = item;
        // Own comments are those whose username matches the account's trimmed name, ignoring case,
        // when an account exists. They get no profile target and the my-comment background, which
        // is a drawable unless marketId is "1", where a plain color is used.
        if (AccountUtil.getAccount() != null && (AccountUtil.getAccount() == null ||
                username.equalsIgnoreCase(AccountUtil.getAccount().name.trim()))) /* User's comments */ {
            GeneralUtil.setProfileClickListener(userThumbView, null);
            if (!context.getString(R.string.marketId).equals("1"))
                commentRoot.setBackgroundResource(R.drawable.bg_my_comment);
            else
                commentRoot.setBackgroundColor(ContextCompat.getColor(context, R.color.my_comment_color));

        } else
        {
            // Other users' avatars open that user's profile by userId.
            GeneralUtil.setProfileClickListener(userThumbView, userId);
            if (!context.getString(R.string.marketId).equals("1"))
                commentRoot.setBackgroundResource(R.drawable.bg_comment);
            else
                commentRoot.setBackgroundColor(ContextCompat.getColor(context, android.R.color.white));
        }
        GeneralUtil.loadAvatar(userId, userThumbView);


        // Clip covers fill a 16:9 frame a third of the screen wide: on a 1080 px screen, 1080 / 3
        // * 9 / 16 = 202.5, rounded to 203 px tall. Other covers are 67 dp wide with their natural
        // height.
        if (ContentCatalog.isClipType(item.getContentType()))
            coverLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    (int) Math.round(((float) context.getResources().getDisplayMetrics().widthPixels) / 3 * 9 / 16)));
        else
            coverLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    GeneralUtil.dpToPx(67),
                    LinearLayout.LayoutParams.WRAP_CONTENT));

        GeneralUtil.setThumbType(thumbView, item.getContentType());

        LazyPicture picture = thumbView.getLazyPicture();
        if (picture == null)
            picture = new LazyPicture();

        // Post types load the publisher's thumbnail, clip types go through startCategoryLoad, and
        // all other types load the image named by the item's UUID and version.
        if (ContentCatalog.isPostType(item.getContentType()))
            picture.loadThumbnail(item.getPublisherId());
        else if (ContentCatalog.isClipType(item.getContentType()))
            picture.startCategoryLoad(item.getUuid(), item.getContentType(), item.getVersionCode(), 1);
        else
            picture.loadByName(item.getUuid(), item.getContentType(),
                    item.getVersionCode());
        thumbView.setImageDrawable(picture);
        // Requests a redraw so the thumbnail shows its new drawable and type.
        thumbView.postInvalidate();

        titleView.setText(item.getTitle());
        // INVISIBLE rather than GONE keeps the price's space in the layout for author, post and
        // clip cards.
        if (ContentCatalog.isAuthorType(item.getContentType()) || ContentCatalog.isPostType(item.getContentType())
                || ContentCatalog.isClipType(item.getContentType())) {
            priceView.setVisibility(View.INVISIBLE);
        } else {
            priceView.setText(GeneralUtil.formatItemPriceAlt(context, item));
            priceView.setVisibility(View.VISIBLE);
        }
        // The date is shown only for content types with flag 8, from getTime read as epoch
        // milliseconds.
        if (!ContentTypeFlags.hasFlag(item.getContentType(), 8)) {
            dateView.setVisibility(View.GONE);
        } else {
            SimpleDateFormat simpleDateFormat = new SafeDateFormat("yyyy/MM/dd");
            dateView.setText(DeviceUtils.toPersianDigits(simpleDateFormat.format(new Date(item.getTime()))));
            dateView.setVisibility(View.VISIBLE);
        }

        // Ratings appear only for content types with flag 16. With marketId "1" the text rating is
        // shown and the bar hidden, otherwise the reverse; either one is hidden when
        // GeneralUtil.halve of the rate is 0.
        if (!ContentTypeFlags.hasFlag(item.getContentType(), 16)) {
            ratingBar.setVisibility(View.GONE);
            rateTextView.setVisibility(View.GONE);
        } else {
            if(context.getString(R.string.marketId).equals("1")) {
                ratingBar.setVisibility(View.GONE);
                rateTextView.setText(GeneralUtil.formatRating(item.getFrate()));
                if (GeneralUtil.halve(item.getFrate()) == 0)
                    rateTextView.setVisibility(View.GONE);
                else
                    rateTextView.setVisibility(View.VISIBLE);
            }else {
                rateTextView.setVisibility(View.GONE);
                ratingBar.setRating(GeneralUtil.halve(item.getFrate()));
                if (GeneralUtil.halve(item.getFrate()) == 0)
                    ratingBar.setVisibility(View.GONE);
                else
                    ratingBar.setVisibility(View.VISIBLE);

            }

        }
    }

    @Override
    public void onClick(View view) {
        if (currentItem == null)
            return;
        // Opens the commented item using the fields kept from the last bind.
        Intent intent = GeneralUtil.createContentIntent(context,
                currentItem.getContentType(), currentItem.getUuid(), null,
                currentItem.getPackageName(),
                currentItem.getBanned(), currentItem.getTcCount(),
                currentItem.getVideo(), currentItem.getTitle(),
                currentItem.getVersionCode(), null, null);

        GeneralUtil.startActivityWithTransition(context, intent, view);

    }

}
