/*
 * Fills a store item card with a thumbnail, title, price, an author or date line and a rating, and
 * opens the item's content screen when the card is tapped. bind stores the item and a fallback
 * theme; resolveContentType then picks the content type that drives thumbnail shape, picture
 * loading, title line count and the intent. Which layout rules apply depends on whether the type
 * is audio, magazine or other, and on the marketId resource.
 */
package net.melsafen.jhub.viewholders;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import app.calendar.SafeDateFormat;
import app.log.LoggerFactory;
import app.log.LoggerFactory.TagLogger;
import app.util.DeviceUtils;
import net.melsafen.jhub.R;
import net.melsafen.jhub.database.dao.ContentCatalog;
import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.picture.LazyPicture;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.views.StoreThumbView;

public class StoreItemViewHolder extends BaseHolder implements View.OnClickListener {

    private TagLogger logger = LoggerFactory.getInstance()
            .getLogger("VitrinItemViewHolder");
    private SonItem sonItem;
    private StoreThumbView thumbView;
    private TextView titleView;
    private TextView authorView;
    private TextView priceView;
    private View cardView;
    private TextView rateView;
    /**
     * Fallback content type, used when the bound item has none; it may itself be null.
     */
    protected String defaultTheme;


    public StoreItemViewHolder(View v) {
        super(v);

        thumbView = (StoreThumbView) v.findViewById(R.id.imgThumb);
        titleView = (TextView) v.findViewById(R.id.thumbTitle);
        authorView = (TextView) v.findViewById(R.id.thumbAuthor);
        priceView = (TextView) v.findViewById(R.id.thumbPrice);
        rateView = (TextView) v.findViewById(R.id.thumbTVRate);
        cardView = v.findViewById(R.id.cardSelector);

        cardView.setOnClickListener(this);
    }

    /**
     * Logs on every call where the item lacks a type. bind calls this several times, so one
     * untyped item produces several log lines.
     */
    protected String resolveContentType() {
        if(sonItem.getContentType() == null)
            logger.error("sonItem ".concat(String.valueOf(sonItem.getTitle())).concat(" doesn't have contentType. default theme: ")
                    .concat(defaultTheme == null ? "null" : defaultTheme));
        return (sonItem != null && sonItem.getContentType() != null) ? sonItem.getContentType() : defaultTheme;
    }

    public void bind(SonItem sonItem, String defaultTheme) {
        this.sonItem = sonItem;
        this.defaultTheme = defaultTheme;

        // Thumbnail type and margins are set before the picture loads, from the same resolved
        // type.
        GeneralUtil.setThumbType(thumbView, resolveContentType());
        GeneralUtil.setThumbMargins(context, thumbView, resolveContentType());


        // A recycled thumbnail keeps its existing LazyPicture; a new one is created only when none
        // is attached.
        LazyPicture image = thumbView.getLazyPicture() != null ? thumbView
                .getLazyPicture() : new LazyPicture();
        image.loadByName(sonItem.getUuid(), resolveContentType(),
                sonItem.getVersionCode());
        thumbView.setImageDrawable(image);

        titleView.setText(sonItem.getTitle());
        priceView.setText(GeneralUtil.formatItemPrice(context, sonItem));
        // Always made visible again, since a recycled card may have had it hidden elsewhere.
        priceView.setVisibility(View.VISIBLE);
        // Each branch sets the author view's visibility explicitly, so a previous item's author or
        // date never leaks into a recycled card.
        if (ContentCatalog.isAudioType(resolveContentType())) {
            if (context.getString(R.string.marketId).equals("1")){
                titleView.setMaxLines(1);
                titleView.setMinLines(1);
            }else {
                titleView.setMaxLines(1);
            }
            authorView.setText(sonItem.getAuthor());
            authorView.setVisibility(View.VISIBLE);
        } else if (ContentCatalog.isMagazineType(resolveContentType())) {
            titleView.setMaxLines(1);
            titleView.setMinLines(1);
            // Item time is read as epoch milliseconds and shown as a year/month/day date with
            // Persian digits, in place of an author.
            SimpleDateFormat sdf = new SafeDateFormat("yyyy/MM/dd");
            authorView.setText(DeviceUtils.toPersianDigits(sdf.format(new Date(sonItem.getTime()))));
            authorView.setVisibility(View.VISIBLE);
        }else {
            if (context.getString(R.string.marketId).equals("1")){
                titleView.setMaxLines(2);
                titleView.setMinLines(2);
            }else {
                titleView.setMaxLines(2);
            }
            authorView.setVisibility(View.GONE);
        }
        // Only market "1" shows the rating; it is hidden when halve of the rating gives 0.
        if (context.getString(R.string.marketId).equals("1")){
            rateView.setText(GeneralUtil.formatRating(sonItem.getFrate()));
            rateView.setVisibility(GeneralUtil.halve(sonItem.getFrate()) == 0 ? View.GONE : View.VISIBLE);
        }else {
            rateView.setVisibility(View.GONE);
        }

    }

    @Override
    public void onClick(View v) {
        // The intent is built from the resolved type, not the raw item field, so untyped items
        // open with the fallback theme.
        Intent intent = GeneralUtil.createContentIntent(
                context,
                resolveContentType(),
                sonItem.getUuid(),
                null, sonItem.getPackageName(), sonItem.getBanned(),
                sonItem.getTcCount(), sonItem.getVideo(),
                sonItem.getTitle(), sonItem.getVersionCode(),
                null, null
        );

        GeneralUtil.startActivityWithTransition(context, intent, v);
    }

}
