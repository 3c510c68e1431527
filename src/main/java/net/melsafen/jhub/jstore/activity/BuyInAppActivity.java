/*
 * Specialises the content purchase screen for in-app items sold by another app. The deep link and
 * intent carry the item id plus optional seller package, developer payload and delayPayment
 * values, which setupContent copies into fields that the inherited load and purchase steps send
 * on. The holder shows a fixed in-app icon, an optional description, and subscription wording when
 * the item type is one of the five subscription types.
 */
package net.melsafen.jhub.jstore.activity;

import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import net.melsafen.jhub.R;
import net.melsafen.jhub.viewholders.BaseHolder;
import net.melsafen.jhub.util.GeneralUtil;
import app.util.DeviceUtils;

public class BuyInAppActivity extends BuyContentActivity{
	@Override
	protected BaseHolder createContentHolder(View itemView) {
		return new InAppHolder(itemView);
	}

	@Override
	public void handleDeepLink(Uri appLinkData) {
		// Only the content id is required: its failure finishes the activity. Each optional value
		// below has its own try, so one that is missing or malformed does not prevent the others
		// from being read.
		try {
			getIntent().putExtra("PARAM_CONTENT_UUID", Long.parseLong(appLinkData.getPathSegments().get(1)));
		} catch (Exception e) {
			finish();
		}
		try {
			// Path segment 2 holds the seller package name, URL-decoded.
			getIntent().putExtra("sellerAppPackageName", Uri.decode(appLinkData.getPathSegments().get(2)));
		} catch (Exception e) {
		}
		try {
			getIntent().putExtra("developerPayload", Uri.decode(appLinkData.getQueryParameter("developerPayload")));
		} catch (Exception e) {
		}		
		try {
			// A missing or non-numeric query value makes parseInt throw, and the extra is then
			// simply not set.
			getIntent().putExtra("delayPayment", Integer.parseInt(appLinkData.getQueryParameter("delayPayment")));
		} catch (Exception e) {
		}		
	}

	@Override
	public void setupContent() {
		// The parent validates the content id first; delayPayment must be set here, before the
		// load task runs, because the content request sends it.
		super.setupContent();
		if (getIntent().hasExtra("delayPayment")) {
			delayPayment = getIntent().getIntExtra("delayPayment",0);
		}
		if (getIntent().hasExtra("sellerAppPackageName")) {
			sellerAppPackageName = getIntent().getStringExtra("sellerAppPackageName");
		}
	}

	private class InAppHolder extends ContentHolder {

		public InAppHolder(View itemView) {
			super(itemView);
		}

		@Override
		public void bind() {

			rootView.findViewById(R.id.thumb).setVisibility(View.GONE);
			ImageView imgThumbNormal =  (ImageView) rootView 
					.findViewById(R.id.imgThumbNormal);
			imgThumbNormal.setVisibility(View.VISIBLE);
			imgThumbNormal.setImageResource(R.drawable.ic_inapp_buy);
			contentTitleView.setText(content.getTitle());
			bindWallet(contentTypeView);
			amountView.setText(GeneralUtil.formatContentPrice(context, content));
			amountTitleView.setText(getAmountLabel());

			// The description view keeps its default visibility when the item has no description.
			if (content.getDescription() != null) {
				contentDescView.setText(DeviceUtils.toPersianDigits(content.getDescription()));
				contentDescView.setVisibility(View.VISIBLE);
			}

		}
		protected String getAmountLabel() {
			// For the five subscription types the amount label names the billing period, e.g.
			// Subscription_Month gives the amount text followed by the month label and a colon;
			// any other or null type uses the parent label.
			if (content.getType()!=null&&(content.getType().equals("Subscription_Day")|| content.getType().equals("Subscription_Week")||content.getType().equals("Subscription_Month")|| content.getType().equals("Subscription_Year")||content.getType().equals("Subscription_Month_DayPay"))) {
				return getString(R.string.amount) + " " + GeneralUtil.getSubscriptionLabel(context, content.getType()) + ":";
			}
			return super.getAmountLabel();
		}
		@Override
		protected void bindWallet(TextView detailStoreText) {
			// Builds the text as subscription, then the short period label, then a daily-pay
			// suffix only for Subscription_Month_DayPay, then a renewable suffix only when
			// getRenewable is true. Non-subscription items hide the view.
			if (content.getType()!=null&&(content.getType().equals("Subscription_Day")|| content.getType().equals("Subscription_Week")||content.getType().equals("Subscription_Month")|| content.getType().equals("Subscription_Year")||content.getType().equals("Subscription_Month_DayPay"))) {
				detailStoreText.setVisibility(View.VISIBLE);
				detailStoreText.setText(DeviceUtils.toPersianDigits(getString(R.string.subscription)).concat(" ")
								.concat(GeneralUtil.getSubscriptionShortLabel(context, content.getType()))
								.concat(content.getType().equals("Subscription_Month_DayPay")?" "+getString(R.string.with)+" "+getString(R.string.Subscription_Month_DayPay):"")
								.concat(content.getRenewable()!=null&&content.getRenewable()?" "+getString(R.string.and)+" "+getString(R.string.renewable):"")
				);
			} else {
				detailStoreText.setVisibility(View.GONE);
			}
		}

	}


}
