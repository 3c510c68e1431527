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
import net.melsafen.jhub.views.StoreThumbView;

import app.calendar.SafeDateFormat;
import app.util.DeviceUtils;

/**
 * Binds a SonItem into a store card: the thumbnail, the title, and an optional author, price,
 * date, rating and type icon. contentType() takes the item's own content type and falls back to
 * the type the list passed in. Flags on that type decide which optional views show. A click goes
 * to the shared listener when one is set; otherwise the card selector opens the item's content
 * screen.
 */
public class ItemCardViewHolder extends BaseHolder implements View.OnClickListener {

    protected StoreThumbView thumb;
    protected RatingBar ratingBar;
    protected TextView titleText;
    protected TextView authorText;
    protected TextView priceText;
    protected TextView dateText;
    private ImageView typeIcon;

    protected View selector;

    protected SonItem item;
    /**
     * The type of the list being shown. It is compared with the item's own type to decide whether
     * the type icon appears.
     */
    protected String itemType;

    public ItemCardViewHolder(View itemView) {
        super(itemView);

        selector = rootView.findViewById(R.id.cardSelector);
        selector.setOnClickListener(this);

        thumb = rootView.findViewById(R.id.imgThumb);
        ratingBar = rootView.findViewById(R.id.thumbRate);
        titleText = rootView.findViewById(R.id.thumbTitle);
        authorText = rootView.findViewById(R.id.thumbAuthor);
        priceText = rootView.findViewById(R.id.thumbPrice);
        dateText = rootView.findViewById(R.id.thumbDate);
        typeIcon = rootView.findViewById(R.id.imgType);
    }

    protected String contentType() {
        if (item != null && item.getContentType() != null)
            return item.getContentType();
        else
            return itemType;
    }

    public void bindItem(SonItem item, String type) {
        this.item = item;
        this.itemType = type;

        GeneralUtil.setThumbType(thumb, contentType());
        LazyPicture drawable = thumb.getLazyPicture();
        if (drawable == null)
            drawable = new LazyPicture();
        drawable.loadByName(item.getUuid(), contentType(), item.getVersionCode());
        thumb.setImageDrawable(drawable);

        titleText.setText(item.getTitle());

        // The author, date, rating and type-icon views are null-checked, so layouts without them
        // can use this holder. The author shows only when the content type has flag 4.
        if (authorText != null)
            if (ContentTypeFlags.hasFlag(contentType(), 4)) {
                authorText.setText(item.getAuthor());
                authorText.setVisibility(View.VISIBLE);
            } else {
                authorText.setVisibility(View.GONE);
            }

        // This check reads the item's own content type, not the list fallback. INVISIBLE keeps the
        // price's space in the row, unlike GONE.
        if (ContentCatalog.isAuthorType(item.getContentType()) || ContentCatalog.isPostType(item.getContentType())) {
            priceText.setVisibility(View.INVISIBLE);
        } else {
            priceText.setText(GeneralUtil.formatItemPriceAlt(context, item));
            priceText.setVisibility(View.VISIBLE);
        }

        if (dateText != null)
            if (ContentTypeFlags.hasFlag(contentType(), 8)) {
                // The item's time value is formatted as yyyy/MM/dd and passed through
                // toPersianDigits before display.
                SimpleDateFormat sdf = new SafeDateFormat("yyyy/MM/dd");
                dateText.setText(DeviceUtils.toPersianDigits(sdf.format(new Date(item.getTime()))));
                dateText.setVisibility(View.VISIBLE);
            } else {
                dateText.setVisibility(View.GONE);
            }

        if (ratingBar != null)
            if (ContentTypeFlags.hasFlag(contentType(), 16)) {
                ratingBar.setRating(GeneralUtil.halve(item.getFrate()));
                // When the halved rate is 0 the bar is hidden rather than shown empty.
                ratingBar.setVisibility(GeneralUtil.halve(item.getFrate()) != 0 ? View.VISIBLE : View.GONE);
            } else {
                ratingBar.setVisibility(View.GONE);
            }

        if (typeIcon != null)
            if (!contentType().equals(itemType)) {
                typeIcon.setImageResource(GeneralUtil.getDashboardIcon(contentType()));
                typeIcon.setVisibility(View.VISIBLE);
            } else {
                typeIcon.setVisibility(View.GONE);
            }
    }

    @Override
    public void onClick(View v) {
        // A set listener takes every click and returns here, so no content screen opens.
        if (listener != null) {
            listener.onItemClick(item);
            return;
        }

        // Without a listener, only the card selector opens content. The uuid, package, ban flag,
        // count, video, title and version code are passed to createContentIntent.
        if (v.equals(selector)) {
            Intent intent = GeneralUtil.createContentIntent(context,
                    contentType(),
                    item.getUuid(),
                    null,
                    item.getPackageName(),
                    item.getBanned(),
                    item.getTcCount(),
                    item.getVideo(),
                    item.getTitle(),
                    item.getVersionCode(),
                    null,
                    null);

            GeneralUtil.startActivityWithTransition(context, intent, v);
        }

    }

}
