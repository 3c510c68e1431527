/*
 * Shows a chat message whose body holds a SonItem as a content card: thumbnail, type icon, title,
 * and optional author, price, date and rating. bindFeedback first lets the parent bind the
 * message, then fills each view from the item. Bit flags on the content type decide which optional
 * fields appear. A tap on the card reads the item again from the inherited feedback field and
 * opens its content screen.
 */
package net.melsafen.jhub.viewholders;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import app.calendar.SafeDateFormat;
import app.util.DeviceUtils;
import net.melsafen.jhub.R;
import net.melsafen.jhub.content.model.ContentTypeFlags;
import net.melsafen.jhub.database.dao.ContentCatalog;
import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.picture.LazyPicture;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.util.PendingMessage;
import net.melsafen.jhub.views.StoreThumbView;

public class ThumbItemHolder extends ChatMessageViewHolder {

    private StoreThumbView thumb;
    private ImageView typeIcon;
    private TextView titleView, authorView, priceView, dateView;
    private RatingBar ratingBar;

    public ThumbItemHolder(View root, MessageClickListener listener) {
        super(root, listener);
        thumb = (StoreThumbView) root.findViewById(R.id.imgThumb);
        typeIcon = (ImageView) root.findViewById(R.id.imgType);

        // typeIcon is made visible once here and is never hidden by bindFeedback.
        typeIcon = (ImageView) root.findViewById(R.id.imgType);
        titleView = (TextView) root.findViewById(R.id.thumbTitle);
        authorView = (TextView) root.findViewById(R.id.thumbAuthor);
        priceView = (TextView) root.findViewById(R.id.thumbPrice);
        dateView = (TextView) root.findViewById(R.id.thumbDate);
        ratingBar = (RatingBar) root.findViewById(R.id.thumbRate);

        typeIcon.setVisibility(View.VISIBLE);

        root.findViewById(R.id.cardSelector).setOnClickListener(this);
    }

    /**
     * A null content type falls back to "GLOBAL"; the thumbnail type, picture, type icon and flag
     * checks all use this result.
     */
    public String contentTypeOf(SonItem item) {
        if (item.getContentType() != null) {
            return item.getContentType();
        } else {
            return "GLOBAL";
        }
    }

    @Override
    public void bindFeedback(PendingMessage feedback) {
        super.bindFeedback(feedback);

        SonItem item = feedback.getBody().getSonItem();

        GeneralUtil.setThumbType(thumb,contentTypeOf(item));
        LazyPicture lazyPicture = thumb.getLazyPicture();
        if (lazyPicture == null) lazyPicture = new LazyPicture();
        lazyPicture.loadByName(item.getUuid(), contentTypeOf(item), item.getVersionCode());
        thumb.setImageDrawable(lazyPicture);

        typeIcon.setImageResource(GeneralUtil.getDashboardIcon(contentTypeOf(item)));
        titleView.setText(item.getTitle());

        // Flag 4 of the content type shows the author line; flag 8 below controls the date and
        // flag 16 the rating.
        if (ContentTypeFlags.hasFlag(contentTypeOf(item), 4)) {
            authorView.setText(item.getAuthor());
            authorView.setVisibility(View.VISIBLE);
        } else {
            authorView.setVisibility(View.GONE);
        }

        // The price is hidden for author, post and video types; INVISIBLE keeps its space in the
        // card. These checks use the raw content type, not the GLOBAL fallback.
        if (ContentCatalog.isAuthorType(item.getContentType())
                || ContentCatalog.isPostType(item.getContentType())
                || ContentCatalog.isVideoType(item.getContentType())) {
            priceView.setVisibility(View.INVISIBLE);
        } else {
            priceView.setText(GeneralUtil.formatItemPriceAlt(context, item));
            priceView.setVisibility(View.VISIBLE);
        }

        if (ContentTypeFlags.hasFlag(contentTypeOf(item), 8)) {
            // getTime is read as epoch milliseconds, formatted as yyyy/MM/dd, and then converted
            // to Persian digits.
            SimpleDateFormat sdfDate = new SafeDateFormat("yyyy/MM/dd");
            dateView.setText(DeviceUtils.toPersianDigits(sdfDate.format(new Date(item.getTime()))));
            dateView.setVisibility(View.VISIBLE);
        } else {
            dateView.setVisibility(View.GONE);
        }

        if (ContentTypeFlags.hasFlag(contentTypeOf(item), 16)) {
            ratingBar.setRating(GeneralUtil.halve(item.getFrate()));
            // The rating bar shows halve(frate) and is hidden when that halved value is 0.
            ratingBar.setVisibility(GeneralUtil.halve(item.getFrate())==0? View.GONE:View.VISIBLE);
        } else {
            ratingBar.setVisibility(View.GONE);
        }

    }

    @Override
    public void onClick(View v) {
        // The item is taken from the inherited feedback field at tap time, so it matches the last
        // bound message.
        SonItem item = feedback.getBody().getSonItem();
        Intent intent = GeneralUtil.createContentIntent(context, contentTypeOf(item), item.getUuid(),
                null, item.getPackageName(), item.getBanned(), item.getTcCount(), item.getVideo(),
                item.getTitle(), item.getVersionCode(), null, null);
        // rootView is passed so the content screen opens with a transition from this card.
        GeneralUtil.startActivityWithTransition(context, intent, rootView);
    }

}
