/*
 * Shows one store item in a card: thumbnail, title, author and price, plus date, rating, debit,
 * status notice or un-renewal button as the item requires. bind handles in-app and subscription
 * types in one branch. Regular content goes to another branch, where content-type flags choose the
 * optional fields. The bound item is kept in currentItem so that a card tap opens its content
 * screen. The un-renewal button instead reports its item and position to the OnItemClickListener
 * passed to the constructor.
 */
package net.melsafen.jhub.viewholders;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import app.calendar.SafeDateFormat;
import app.util.DeviceUtils;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.R;
import net.melsafen.jhub.content.model.ContentTypeFlags;
import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.picture.LazyPicture;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.views.StoreThumbView;

public class StoreItemHolder extends BaseHolder implements View.OnClickListener {
    /**
     * Receives only un-renewal button taps, through ItemClickHandler.
     */
    private OnItemClickListener listener4;
    private StoreThumbView thumb;
    private TextView titleView;
    private TextView authorView;
    private TextView priceView;
    private TextView dateView;
    private TextView notifyView;
    private TextView debitView;
    private RatingBar ratingBar;
    private Button unRenewalButton;
    /**
     * Set by bind and read by onClick, so a click before the first bind would find it null.
     */
    private SonItem currentItem;


    public StoreItemHolder(View itemView, OnItemClickListener l) {
        super(itemView);
        this.listener4 = l;
        thumb = (StoreThumbView) itemView.findViewById(R.id.imgThumb);
        titleView = (TextView) itemView.findViewById(R.id.thumbTitle);
        authorView = (TextView) itemView.findViewById(R.id.thumbAuthor);
        priceView = (TextView) itemView.findViewById(R.id.thumbPrice);
        dateView = (TextView) itemView.findViewById(R.id.thumbDate);
        notifyView = (TextView) itemView.findViewById(R.id.thumbNotify);
        debitView = (TextView) itemView.findViewById(R.id.textDebitFinance);
        ratingBar = (RatingBar) itemView.findViewById(R.id.thumbRate);
        unRenewalButton = (Button) itemView.findViewById(R.id.btnUnRenewal);

        itemView.findViewById(R.id.cardSelector).setOnClickListener(this);
    }

    public void bind(final SonItem item, int position) {
        currentItem = item;
        GeneralUtil.setThumbType(thumb, item.getContentType());
        // The thumb's existing picture is reused when present; a new one is created only on first
        // bind.
        LazyPicture picture = thumb.getLazyPicture();
        if (picture == null) {
            picture = new LazyPicture();
        }
        picture.loadByName(item.getUuid(), item.getContentType(), item.getVersionCode());
        thumb.setImageDrawable(picture);

        // Types are matched as exact strings. A null or unknown type goes to the regular content
        // branch.
        if (item.getType() != null && (item.getType().equals("InApp") || item.getType().equals("Subscription_Day")
                || item.getType().equals("Subscription_Week")
                || item.getType().equals("Subscription_Month")
                || item.getType().equals("Subscription_Year")
                || item.getType().equals("Subscription_Month_DayPay"))) {
            titleView.setText(item.getTitle());
            authorView.setText(item.getAuthor());
            // Every optional view is shown or hidden on each bind, so a recycled card never keeps
            // views from a previous item.
            authorView.setVisibility(View.VISIBLE);
            priceView.setText(GeneralUtil.formatItemPriceAlt(context, item));
            priceView.setVisibility(View.VISIBLE);
            dateView.setVisibility(View.GONE);
            ratingBar.setVisibility(View.GONE);
            notifyView.setVisibility(View.GONE);
            unRenewalButton.setVisibility(View.GONE);
            // Only in-app items show "consumed"; subscriptions set their own notice below.
            if (item.getType().equals("InApp") && item.getConsumed()) {
                notifyView.setText(R.string.consumed);
                notifyView.setVisibility(View.VISIBLE);
            }
            if(item.getType().equals("Subscription_Day")
                    || item.getType().equals("Subscription_Week")
                    || item.getType().equals("Subscription_Month")
                    || item.getType().equals("Subscription_Year")
                    || item.getType().equals("Subscription_Month_DayPay")) {
                // The title becomes the subscription label, a space, then the item title.
                titleView.setText(context.getString(R.string.subscription).concat(" ").concat(item.getTitle()));
                notifyView.setVisibility(View.VISIBLE);
                // A consumed subscription shows "expired" and keeps the plain price set above.
                if(item.getConsumed()) {
                    notifyView.setText(R.string.expired);
                }
                else {
                    // An active subscription's price is prefixed with its period label from
                    // getSubscriptionLabel.
                    priceView.setText(GeneralUtil.getSubscriptionLabel(context, item.getType()).concat(" ").concat(GeneralUtil.formatItemPriceAlt(context, item) + ""));
                    if(item.getExpireDate()!= null) {
                        SimpleDateFormat sdf = new SafeDateFormat ("yyyy/MM/dd");
                        // The expiry is a millisecond timestamp shown as year/month/day in Persian
                        // digits. " - renewable" is appended only when getRenewable is exactly
                        // true. With no expiry date the notice is hidden.
                        notifyView.setText(context.getString(R.string.valid).concat(" ")
                                .concat(DeviceUtils.toPersianDigits(sdf.format(new Date(item.getExpireDate()))))
                                .concat(item.getRenewable()!= null && item.getRenewable() ?
                                        " - " + context.getString(R.string.renewable) : ""));
                        notifyView.setVisibility(View.VISIBLE);
                    }
                    else
                        notifyView.setVisibility(View.GONE);
                }
                // A new handler is made on each bind, so the callback carries this item and
                // position. Non-renewable items keep the button hidden from the reset above.
                if(item.getRenewable()!= null && item.getRenewable()) {
                    unRenewalButton.setOnClickListener(new ItemClickHandler(item, position));
                    unRenewalButton.setVisibility(View.VISIBLE);
                }

            }
            debitView.setVisibility(View.GONE);
        } else {
            titleView.setText(item.getTitle());
            // content types that show an author
            if (ContentTypeFlags.hasFlag(item.getContentType(), 4)) {
                authorView.setText(item.getAuthor());
                authorView.setVisibility(View.VISIBLE);
            } else
                authorView.setVisibility(View.GONE);
            debitView.setVisibility(View.GONE);
            // Debit appears only outside the main market when a paid cost exists. A cost of 5000
            // with 3000 paid shows 2000, while equal amounts give 0 and stay hidden.
            if (!JHubApp.isMainMarket() && item.getPaidCost() != null) {
                Long debit = item.getCost() - item.getPaidCost();
                if (debit != 0) {
                    debitView.setVisibility(View.VISIBLE);
                    debitView.setText(context.getString(R.string.debait).concat(" ").concat(GeneralUtil.formatItemPriceAlt(context, debit) + ""));
                }
            }

            priceView.setText(GeneralUtil.formatItemPriceAlt(context, item));
            priceView.setVisibility(View.VISIBLE);
            // content types that show a date
            if (ContentTypeFlags.hasFlag(item.getContentType(), 8)) {
                SimpleDateFormat sdf = new SafeDateFormat("yyyy/MM/dd");
                // getTime is read as a millisecond timestamp and shown as year/month/day in
                // Persian digits.
                dateView.setText(DeviceUtils.toPersianDigits(sdf.format(new Date(item.getTime()))));
                dateView.setVisibility(View.VISIBLE);
            } else
                dateView.setVisibility(View.GONE);
            // content types that show a rating
            if (ContentTypeFlags.hasFlag(item.getContentType(), 16)) {
                // The bar shows half of getFrate, so a value of 8 shows 4. A halved value of 0
                // hides the bar instead of showing empty stars.
                ratingBar.setRating(GeneralUtil.halve(item.getFrate()));
                ratingBar.setVisibility(GeneralUtil.halve(item.getFrate()) == 0 ? View.GONE : View.VISIBLE);
            } else
                ratingBar.setVisibility(View.GONE);
            notifyView.setVisibility(View.GONE);
            unRenewalButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // An item with no id has no content screen to open, so the tap is ignored.
        if (currentItem.getUuid() == null) {
            return;
        }

        String title = currentItem.getTitle();

        // For in-app and subscription items, the content screen gets the author in place of the
        // title.
        if (currentItem.getType() != null && (currentItem.getType().equals("InApp") || currentItem.getType().equals("Subscription_Day")
                || currentItem.getType().equals("Subscription_Week")
                || currentItem.getType().equals("Subscription_Month")
                || currentItem.getType().equals("Subscription_Year")
                || currentItem.getType().equals("Subscription_Month_DayPay")
        ))
            title = currentItem.getAuthor();

        // The nulls fill content-intent arguments this card has no value for.
        Intent intent = GeneralUtil.createContentIntent(context, currentItem.getContentType(),
                currentItem.getUuid(), null, currentItem.getPackageName(), currentItem.getBanned(),
                currentItem.getTcCount(), currentItem.getVideo(),
                title, currentItem.getVersionCode(), null, null);
        GeneralUtil.startActivityWithTransition(context, intent, v);
    }

    /**
     * Implemented by the list owner to handle un-renewal requests for an item at a given position.
     */
    public interface OnItemClickListener {
        void onItemClick(SonItem item, int position);
    }

    /**
     * Holds the item and position from the bind that created it, separate from currentItem, and
     * passes them to listener4.
     */
    private class ItemClickHandler implements View.OnClickListener {
        private int position;
        private SonItem item;

        public ItemClickHandler(SonItem item, int position) {
            this.position = position;
            this.item = item;
        }

        public void onClick(View view) {
            listener4.onItemClick(item, position);
        }
    }
}
