/*
 * Runs the purchase screen for a redeemable credit coupon, following the same flow as content
 * purchases. The coupon id comes from the intent or a deep link, and CouponLoadTask fetches it.
 * Success then moves on to the sign data or the payment methods, depending on whether an account
 * exists. Credit is checked against the coupon cost, and the holder shows the coupon thumbnail
 * together with the name of the wallet the coupon credits.
 */
package net.melsafen.jhub.jstore.activity;

import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import net.melsafen.jhub.R;
import net.melsafen.jhub.viewholders.BaseHolder;
import net.melsafen.jhub.picture.LazyPicture;
import net.melsafen.jhub.json.SonRedeem;
import net.melsafen.jhub.json.SonWallet;
import net.melsafen.jhub.service.ApiService;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.DialogPal;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.util.SonSuccessTask;
import net.melsafen.jhub.views.StoreThumbView;

public class BuyCouponActivity extends BuyActivity {

	/**
	 * Assigned only in CouponLoadTask.onSuccess; getItemId, hasCredit and the holder read it.
	 */
	protected SonRedeem redeem; // main content
	private Long couponUuid;

	private class CouponLoadTask extends SonSuccessTask<Object, Void, SonRedeem> {

		@Override
		protected void onWarnings(List<String> warnings) {

		}

		@Override
		protected SonRedeem doInBackground(Object... params) {
			// Unlike the content task, only the auth token and the coupon id are sent.
			return ApiService.getInstance().getRedeem(helper.getAuthToken(), couponUuid);
		}

		@Override
		protected void onPreExecute() {
			setLoading(true);
		}

		@Override
		protected void onFailure(SonRedeem p) {
			// Skips all UI work when the activity is already closing.
			if (isFinishing())
				return;

			setLoading(false);
			// A server error text is shown in an alert; without one a retry strip is offered.
			if (p.getErrorDetail() != null) {
				DialogPal.showMultiLineAlert(BuyCouponActivity.this,
						getString(R.string.error),
						new String[]{p.getErrorDetail()});
			} else {
				showRetryStrip(p);
			}
		}

		@Override
		protected void onSuccess(SonRedeem p) {
			if (isFinishing())
				return;

			// No paid check here, unlike content: the flow goes straight to loading the sign or
			// the payment methods.
			redeem = p;
			if (AccountUtil.getAccount() != null) {
				loadSign();
			} else {
				loadPaymentMethods();
			}
		}

	}

	@Override
	protected BaseHolder createContentHolder(View itemView) {
		return new CouponHolder(itemView);
	}

	@Override
	public void handleDeepLink(Uri appLinkData) {
		try {
			// Only path segment 1 is used, as the numeric coupon id; a bad or missing segment
			// finishes the activity.
			getIntent().putExtra("PARAM_CONTENT_ID", Long.parseLong(appLinkData.getPathSegments().get(1)));
		} catch (Exception e) {
			finish();
		}

	}

	@Override
	public boolean hasCredit(SonWallet wallet, Boolean alertUser) {
		// Returns true only for the matching wallet in the loaded sign holding at least the coupon
		// cost. Before the sign loads, it returns the negation of alertUser.
		if (sign != null) {
			List<SonWallet> wallets = sign.getWallets();
			for (SonWallet sonWallet : wallets) {
				if (sonWallet.equals(wallet) && sonWallet.getCredit() >= redeem.getCost()) {
					return true;
				}
			}
			return false;
		}
		return !alertUser;
	}

	@Override
	public void payByIpg() {


	}

	@Override
	public Long getItemId() {
		return redeem.getArticleId();
	}

	@Override
	public void onPaymentRequested() {
		showStatus(false, null);

		// Reloads the coupon, cancelling any running task, until both the sign and the payment
		// methods are present.
		if (sign == null || paymentMethods == null) {
			if (currentTask != null) {
				currentTask.cancel(true);
			}
			currentTask = new BuyCouponActivity.CouponLoadTask();
			((CouponLoadTask) currentTask).execute();
		} else {
			showContent();
		}
	}

	@Override
	public String getItemType() {
		return "REDEEM";
	}

	@Override
	protected String getTitleText() {
		return getString(R.string.buy_credit);
	}

	@Override
	public void setupContent() {
		if (getIntent().hasExtra("PARAM_CONTENT_ID")) {
			couponUuid = getIntent().getLongExtra("PARAM_CONTENT_ID", -1);
		}
		// The -1 default marks an extra that could not be read as a long; a null id means no extra
		// was given.
		if (couponUuid == null || couponUuid == -1) {
			finish();
		}
	}

	private class CouponHolder extends ContentHolder {

		public CouponHolder(View itemView) {
			super(itemView);
		}

		@Override
		public void bind() {

			// Hides the generic thumb and shows the coupon-specific thumb container instead.
			rootView.findViewById(R.id.thumb).setVisibility(View.GONE);
			StoreThumbView imgThumbCoupon = (StoreThumbView) rootView
					.findViewById(R.id.imgThumbCoupon);
			rootView.findViewById(R.id.thumbCoupon).setVisibility(View.VISIBLE);
			LazyPicture lp = imgThumbCoupon.getLazyPicture();
			if (lp == null) {
				lp = new LazyPicture();
			}
			lp.loadImage(redeem.getAssetId(), 4);
			imgThumbCoupon.setImageDrawable(lp);
			imgThumbCoupon.postInvalidate();

			contentTitleView.setText(redeem.getTitle());
			bindWallet(contentTypeView);
			amountView.setText(GeneralUtil.formatRedeemPrice(context, redeem));
			amountTitleView.setText(getAmountLabel());
		}

		@Override
		protected void bindWallet(TextView detailStoreText) {
			detailStoreText.setVisibility(View.VISIBLE);
			detailStoreText.setText(redeem.getWallet().getName());
		}
	}



}
