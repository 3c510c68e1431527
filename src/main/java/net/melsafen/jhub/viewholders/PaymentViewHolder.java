/*
 * Binds one row of the payment history and opens the purchased content when the card is clicked.
 * The row shows the content's thumbnail, title, optional author, price, and a line with the pay
 * date and payment method. bind keeps the payment for onClick, so it must run before the card is
 * clicked. Six fixed inType strings mark in-app and subscription purchases, which are treated
 * apart from other content in both methods. They always show the author, and on click the author
 * rather than the article is passed on as the title.
 */
package net.melsafen.jhub.viewholders;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.melsafen.jhub.R;
import net.melsafen.jhub.content.model.ContentTypeFlags;
import net.melsafen.jhub.json.SonPayment;
import net.melsafen.jhub.picture.LazyPicture;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.views.StoreThumbView;

import app.calendar.SafeDateFormat;
import app.util.DeviceUtils;

public class PaymentViewHolder extends BaseHolder implements
        View.OnClickListener {

    private StoreThumbView thumbView;
    private TextView titleView;
    private TextView priceView;
    private TextView authorView;
    private TextView notifyView;
    private SonPayment payment;

    public PaymentViewHolder(View view) {
        super(view);
        // Payment rows reuse the store thumbnail layout but never show a rating.
        view.findViewById(R.id.thumbRate).setVisibility(View.GONE);
        thumbView = (StoreThumbView) view.findViewById(R.id.imgThumb);
        titleView = (TextView) view.findViewById(R.id.thumbTitle);
        titleView.setSingleLine();
        authorView = (TextView) view.findViewById(R.id.thumbAuthor);
        priceView = (TextView) view.findViewById(R.id.thumbPrice);
        notifyView = (TextView) view.findViewById(R.id.thumbNotify);
        view.findViewById(R.id.cardSelector).setOnClickListener(this);
    }

    public void bind(SonPayment payment) {
        this.payment = payment;

        GeneralUtil.setThumbType(thumbView, payment.getContentType());

        LazyPicture picture = thumbView.getLazyPicture();
        if (picture == null)
            picture = new LazyPicture();

        picture.loadByName(payment.getUuid(), payment.getContentType(),
                payment.getVersionCode());

        thumbView.setImageDrawable(picture);

        titleView.setText(payment.getArticle());

        // A null inType skips these string checks and falls to the content-type flag test. For
        // example "Subscription_Week" puts the subscription label before the article and shows the
        // author, while "InApp" keeps the plain article title but still shows the author.
        if ((payment.getInType() != null) && (payment.getInType().equals("InApp") ||
                payment.getInType().equals("Subscription_Day") ||
                payment.getInType().equals("Subscription_Week") ||
                payment.getInType().equals("Subscription_Month") ||
                payment.getInType().equals("Subscription_Year") ||
                payment.getInType().equals("Subscription_Month_DayPay")))
        {
            if (payment.getInType().equals("Subscription_Day") ||
                    payment.getInType().equals("Subscription_Week") ||
                    payment.getInType().equals("Subscription_Month") ||
                    payment.getInType().equals("Subscription_Year") ||
                    payment.getInType().equals("Subscription_Month_DayPay")){

                titleView.setText( context.getString(R.string.subscription)+ " " + payment.getArticle());
            }
            authorView.setText(payment.getAuthor());
            authorView.setVisibility(View.VISIBLE);
        }else if (!ContentTypeFlags.hasFlag(payment.getContentType(), 4)) {
            authorView.setVisibility(View.GONE);
        } else {
            authorView.setText(payment.getAuthor());
            authorView.setVisibility(View.VISIBLE);
        }
        priceView.setText(
                DeviceUtils.toPersianDigits(GeneralUtil.formatPaymentAmount(context, payment)));
        priceView.setVisibility(View.VISIBLE);
        // getPayDate is read as epoch milliseconds; the formatted date has its digits converted
        // for display and is followed by the localized payment method label.
        SimpleDateFormat simpleDateFormat = new SafeDateFormat("yyyy/MM/dd");
        notifyView.setText(DeviceUtils.toPersianDigits(
                simpleDateFormat.format(new Date(payment.getPayDate())))
                + " - " + context.getString(R.string.pay_by) + " "
                + GeneralUtil.getPaymentTypeLabel(context, payment.getMethod()));
        notifyView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        // Rows without a UUID have no content to open, so clicks on them are ignored.
        if (payment.getUuid() != null) {
            String title;
            if((payment.getInType() != null) && (payment.getInType().equals("InApp") ||
                    payment.getInType().equals("Subscription_Day") ||
                    payment.getInType().equals("Subscription_Week") ||
                    payment.getInType().equals("Subscription_Month") ||
                    payment.getInType().equals("Subscription_Year") ||
                    payment.getInType().equals("Subscription_Month_DayPay")))
                title = payment.getAuthor();
            else
                title = payment.getArticle();
            Intent intent = GeneralUtil.createContentIntent(context,
                    payment.getContentType(), payment.getUuid(), null, null,
                    payment.getBanned(), null, null, title, payment.getVersionCode(), null, null);

            GeneralUtil.startActivityWithTransition(context, intent, view);
        }
    }
}
