/*
 * Shows a store item shared inside an incoming chat message. After the parent binds the message,
 * bindFeedback fills the thumbnail, type icon and title. It then shows the author, price, date and
 * rating depending on the content type's flags and catalog checks. A tap on the card opens the
 * item's content screen through an intent built from its fields. The inherited report button is
 * hidden at construction.
 */
package net.melsafen.jhub.viewholders;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.melsafen.jhub.R;
import net.melsafen.jhub.content.model.ContentTypeFlags;
import net.melsafen.jhub.database.dao.ContentCatalog;
import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.picture.LazyPicture;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.util.PendingMessage;
import net.melsafen.jhub.views.StoreThumbView;
import app.calendar.SafeDateFormat;
import app.util.DeviceUtils;

public class ItemViewHolder extends IncomingChatMessageViewHolder {

    private TextView titleView;
    private TextView authorView;
    private TextView priceView;
    private TextView dateView;
    private RatingBar ratingBar;
    private ImageView typeIcon;
    private StoreThumbView thumb;

    public ItemViewHolder(View itemView, ReportListener listener) {
        super(itemView, listener);

        thumb = (StoreThumbView) itemView.findViewById(R.id.imgThumb);
        typeIcon = (ImageView) itemView.findViewById(R.id.imgType);
        typeIcon = (ImageView) itemView.findViewById(R.id.imgType);
        titleView = (TextView) itemView.findViewById(R.id.thumbTitle);
        authorView = (TextView) itemView.findViewById(R.id.thumbAuthor);
        priceView = (TextView) itemView.findViewById(R.id.thumbPrice);
        dateView = (TextView) itemView.findViewById(R.id.thumbDate);
        ratingBar = (RatingBar) itemView.findViewById(R.id.thumbRate);

        typeIcon.setVisibility(View.VISIBLE);
        reportButton.setVisibility(View.INVISIBLE);

        itemView.findViewById(R.id.cardSelector).setOnClickListener(this);
    }

    /**
     * A null content type falls back to "GLOBAL", so the thumbnail, icon, flag checks and intent
     * get a non-null type.
     */
    public String resolveContentType(SonItem item) {
        if (item.getContentType() != null) {
            return item.getContentType();
        } else
            return "GLOBAL";
    }

    @Override
    public void bindFeedback(PendingMessage feedback) {
        super.bindFeedback(feedback);

        SonItem item = feedback.getBody().getSonItem();

        GeneralUtil.setThumbType(thumb, resolveContentType(item));
        // The thumbnail's current LazyPicture is reused when there is one, and a new one is made
        // otherwise. Either way it is loaded by uuid, resolved type and version code and set as
        // the image.
        LazyPicture lp = thumb.getLazyPicture();
        if (lp == null)
            lp = new LazyPicture();
        lp.loadByName(item.getUuid(), resolveContentType(item), item.getVersionCode());
        thumb.setImageDrawable(lp);
        typeIcon.setImageResource(GeneralUtil.getDashboardIcon(resolveContentType(item)));

        titleView.setText(item.getTitle());

        if (ContentTypeFlags.hasFlag(resolveContentType(item), 4)) {
            authorView.setText(item.getAuthor());
            authorView.setVisibility(View.VISIBLE);
        } else {
            authorView.setVisibility(View.GONE);
        }

        // These catalog checks take the raw getContentType(), not the resolved value. Author, post
        // and clip types hide the price with INVISIBLE, and all others show the formatted price.
        if (ContentCatalog.isAuthorType(item.getContentType()) || ContentCatalog.isPostType(item.getContentType()) || ContentCatalog.isClipType(item.getContentType())) {
            priceView.setVisibility(View.INVISIBLE);
        } else {
            priceView.setText(GeneralUtil.formatItemPriceAlt(context, item));
            priceView.setVisibility(View.VISIBLE);
        }

        if (ContentTypeFlags.hasFlag(resolveContentType(item), 8)) {
            // The item time is read as epoch milliseconds, printed as year/month/day and converted
            // to Persian digits.
            SimpleDateFormat format = new SafeDateFormat("yyyy/MM/dd");
            dateView.setText(DeviceUtils.toPersianDigits(format.format(new Date(item.getTime()))));

            dateView.setVisibility(View.VISIBLE);
        } else {
            dateView.setVisibility(View.GONE);
        }

        if (ContentTypeFlags.hasFlag(resolveContentType(item), 16)) {
            // The rating shown is getFrate() passed through GeneralUtil.halve, and a halved value
            // of 0 hides the bar.
            ratingBar.setRating(GeneralUtil.halve(item.getFrate()));
            ratingBar.setVisibility(GeneralUtil.halve(item.getFrate()) == 0 ? View.GONE : View.VISIBLE);
        } else {
            ratingBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        SonItem item = feedback.getBody().getSonItem();

        // Item fields and three null arguments go straight to createContentIntent; the root view
        // is used as the transition view.
        Intent i = GeneralUtil.createContentIntent(context, resolveContentType(item), item.getUuid(),
                null, item.getPackageName(), item.getBanned(), item.getTcCount(), item.getVideo(),
                item.getTitle(), item.getVersionCode(), null, null);
        GeneralUtil.startActivityWithTransition(context, i, rootView);
    }

}
