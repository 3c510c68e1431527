/*
 * Shows one wiki entry together with the item it belongs to. bind fills the item's thumbnail,
 * title, price, date and rating, then the author's name, text, badge, date and avatar. Rating,
 * like, dislike, report and answer controls and the answer area are hidden on every bind, so the
 * row is display only. A tap on the card opens the item's content screen.
 */
package net.melsafen.jhub.viewholders;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.melsafen.jhub.R;
import net.melsafen.jhub.content.model.ContentTypeFlags;
import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.json.SonWiki;
import net.melsafen.jhub.picture.LazyPicture;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.views.StoreThumbView;
import app.calendar.SafeDateFormat;
import app.util.DeviceUtils;

public class ItemWikiViewHolder extends BaseHolder implements View.OnClickListener {

    private TextView titleView;
    private TextView priceView;
    private TextView dateView;
    private TextView tvRateView;
    private RatingBar ratingBar;
    private StoreThumbView thumb;

    private TextView userNameView;
    private TextView commentView;
    private StoreThumbView userThumb;
    private ImageView userBadge;
    private RatingBar userRating;
    private TextView userDateView;
    private View likeButton, dislikeButton, reportButton, answerButton;
    private LinearLayout answerLayout;

    /**
     * Set by bind and read by onClick, so a card tap depends on bind having run.
     */
    private SonWiki wiki;

    public ItemWikiViewHolder(View itemView) {
        super(itemView);

        this.rootView = itemView;
        thumb = (StoreThumbView) itemView.findViewById(R.id.imgThumb);
        titleView = (TextView) itemView.findViewById(R.id.thumbTitle);
        priceView = (TextView) itemView.findViewById(R.id.thumbPrice);
        dateView = (TextView) itemView.findViewById(R.id.thumbDate);
        tvRateView = (TextView) itemView.findViewById(R.id.thumbTVRate);
        ratingBar = (RatingBar) itemView.findViewById(R.id.thumbRate);

        userNameView = (TextView) itemView.findViewById(R.id.textUsername);
        commentView = (TextView) itemView.findViewById(R.id.textComment);
        userThumb = (StoreThumbView) itemView.findViewById(R.id.imgUserThumb);
        userBadge = (ImageView) itemView.findViewById(R.id.imgUserBadge);
        userRating = (RatingBar) itemView.findViewById(R.id.rateUser);
        userDateView = (TextView) itemView.findViewById(R.id.textUserDate);

        likeButton = itemView.findViewById(R.id.btnLike);
        dislikeButton = itemView.findViewById(R.id.btnDislike);
        answerButton = itemView.findViewById(R.id.btnAnswer);
        reportButton = itemView.findViewById(R.id.btnReport);
        answerLayout = (LinearLayout) itemView.findViewById(R.id.linearAnswer);

        rootView.findViewById(R.id.cardSelector).setOnClickListener(this);
    }

    public void bind(SonWiki wiki) {
        this.wiki = wiki;

        // The item's content type is used as is here, with no fallback when it is null.
        SonItem item = wiki.getItem();

        GeneralUtil.setThumbType(thumb, item.getContentType());
        // The thumbnail's current LazyPicture is reused if present, otherwise a new one is
        // created. It is then loaded by uuid, type and version code and set as the image.
        LazyPicture lp = thumb.getLazyPicture();
        if (lp == null)
            lp = new LazyPicture();
        lp.loadByName(item.getUuid(), item.getContentType(), item.getVersionCode());
        thumb.setImageDrawable(lp);
        titleView.setText(item.getTitle());

        // The price is shown for every content type, unlike the date and rating below.
        priceView.setText(GeneralUtil.formatItemPriceAlt(context, item));
        priceView.setVisibility(View.VISIBLE);

        // The date shows only when the type has flag 8. The time is read as epoch milliseconds,
        // formatted as year/month/day and converted to Persian digits.
        if (ContentTypeFlags.hasFlag(item.getContentType(), 8)) {
            SimpleDateFormat format = new SafeDateFormat("yyyy/MM/dd");
            dateView.setText(DeviceUtils.toPersianDigits(format.format(new Date(item.getTime()))));

            dateView.setVisibility(View.VISIBLE);
        } else {
            dateView.setVisibility(View.GONE);
        }

        // With flag 16, a marketId resource of "1" shows the rating as text from formatRating and
        // hides the bar; any other id shows the bar instead. In both cases a halved rating of 0
        // hides the rating view.
        if (ContentTypeFlags.hasFlag(item.getContentType(), 16)) {
            if (context.getString(R.string.marketId).equals("1")) {
                ratingBar.setVisibility(View.GONE);
                tvRateView.setText(GeneralUtil.formatRating(item.getFrate()));
                tvRateView.setVisibility(GeneralUtil.halve(item.getFrate()) == 0 ? View.GONE : View.VISIBLE);
            } else {
                tvRateView.setVisibility(View.GONE);
                ratingBar.setRating(GeneralUtil.halve(item.getFrate()));
                ratingBar.setVisibility(GeneralUtil.halve(item.getFrate()) == 0 ? View.GONE : View.VISIBLE);
            }
        } else {
            ratingBar.setVisibility(View.GONE);
            tvRateView.setVisibility(View.GONE);
        }

        // The answer area, user rating and all four action buttons are set to GONE each time,
        // leaving only the entry's author, text, badge, date and avatar.
        answerLayout.setVisibility(View.GONE);

        userNameView.setText(wiki.getUserName());
        commentView.setText(wiki.getWiki());
        userBadge.setImageResource(GeneralUtil.getLevelBadge(wiki.getUserPoints()));
        userDateView.setText(DeviceUtils.toPersianDigits(GeneralUtil.formatDate(wiki.getSubdate())));

        userRating.setVisibility(View.GONE);
        likeButton.setVisibility(View.GONE);
        dislikeButton.setVisibility(View.GONE);
        reportButton.setVisibility(View.GONE);
        answerButton.setVisibility(View.GONE);

        GeneralUtil.loadAvatar(wiki.getUserPid(), userThumb);
    }

    @Override
    public void onClick(View v) {
        // The intent is built from the wiki's item, and the tapped card view is passed as the
        // transition view.
        Intent i = GeneralUtil.createContentIntent(context, wiki.getItem().getContentType(), wiki.getItem().getUuid(),
                null, wiki.getItem().getPackageName(), wiki.getItem().getBanned(), wiki.getItem().getTcCount(), wiki.getItem().getVideo(),
                wiki.getItem().getTitle(), wiki.getItem().getVersionCode(), null, null);
        GeneralUtil.startActivityWithTransition(context, i, v);
    }
}
