/*
 * Runs the purchase screen for a single content item. The id comes from the launching intent or a
 * deep link, and a background task fetches the item. That result either closes the screen (item
 * already paid) or continues to the account's sign data, or to the payment methods alone when no
 * account exists. Credit checks compare the sign's wallets against the item cost, and starting a
 * purchase hands the item plus any optional extras to VerifyMtnActivity. The nested holder renders
 * the thumbnail, title, wallet and price from the loaded item.
 */
package net.melsafen.jhub.jstore.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import java.util.List;

import net.melsafen.jhub.R;
import net.melsafen.jhub.viewholders.BaseHolder;
import net.melsafen.jhub.picture.LazyPicture;
import net.melsafen.jhub.json.SonContent;
import net.melsafen.jhub.json.SonWallet;
import net.melsafen.jhub.service.ApiService;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.DialogPal;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.util.SonSuccessTask;
import net.melsafen.jhub.views.StoreThumbView;
import net.melsafen.jhub.views.ToastUtils;
import app.util.DeviceUtils;

public class BuyContentActivity extends BuyActivity {

	/**
	 * Assigned only in ContentLoadTask.onSuccess from the server response, and read by getItemId,
	 * hasCredit, payByIpg, onPurchaseStarted and the holder.
	 */
	protected SonContent content; // main content
	private Long contentUuid;

	private class ContentLoadTask extends SonSuccessTask<Object, Void, SonContent> {

		@Override
		protected void onWarnings(List<String> warnings) {

		}

		@Override
		protected SonContent doInBackground(Object... params) {
			// Sends the auth token, the id read in setupContent and delayPayment, which
			// BuyInAppActivity fills from its intent.
			return ApiService.getInstance().getContentPage(helper.getAuthToken(), contentUuid, delayPayment);
		}

		@Override
		protected void onPreExecute() {
			setLoading(true);
		}

		@Override
		protected void onFailure(SonContent p) {
			// The activity may have been closed while the request ran, so the UI is left alone.
			if (isFinishing())
				return;

			setLoading(false);
			// Error text from the server is shown as an alert; a failure without such text offers
			// a retry strip instead.
			if (p.getErrorDetail() != null) {
				DialogPal.showMultiLineAlert(BuyContentActivity.this, getString(R.string.error), new String[] { p.getErrorDetail() });
			} else {
				showRetryStrip(p);
			}
		}

		@Override
		protected void onSuccess(SonContent p) {
			if (isFinishing())
				return;

			content = p;
			// getPaid is a nullable Boolean, so null counts as unpaid; an already paid item shows
			// a toast and closes rather than offering a second purchase.
			if(content.getPaid()!=null&&content.getPaid()){
				ToastUtils.makeText(BuyContentActivity.this, getString(R.string.you_ve_already_bought_this_title), Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
			// With a signed-in account the sign data is loaded next; otherwise only the payment
			// methods are fetched.
			if (AccountUtil.getAccount() != null) {
				loadSign();
			} else {
				loadPaymentMethods();
			}
		}

	}

	@Override
	protected BaseHolder createContentHolder(View itemView) {
		return new ContentHolder(itemView);
	}

	@Override
	public void handleDeepLink(Uri appLinkData) {
		try {
			// Path segment 1 holds the theme and segment 2 the numeric content id; a missing
			// segment or a non-numeric id throws, and the activity finishes.
			getIntent().putExtra("PARAM_THEME", appLinkData.getPathSegments().get(1));
			getIntent().putExtra("PARAM_CONTENT_UUID", Long.parseLong(appLinkData.getPathSegments().get(2)));
		} catch (Exception e) {
			finish();
		}

	}

	@Override
	public boolean hasCredit(SonWallet wallet, Boolean alertUser) {
		// Only a wallet in the loaded sign that equals the given one and holds at least the cost
		// counts, e.g. credit 500 against cost 500 passes. Before the sign is loaded the result is
		// just the negation of alertUser.
		if (sign != null) {
			List<SonWallet> wallets = sign.getWallets();
			for (SonWallet sonWallet : wallets) {
				if (sonWallet.equals(wallet) && sonWallet.getCredit() >= content.getCost()) {
					return true;
				}
			}
			return false;
		}
		return !alertUser;
	}

	@Override
	public void payByIpg() {
		// The Deric credit is compared with a tenth of the cost, e.g. cost 500 needs a credit of
		// at least 50; a shortfall shows the alert, and dismissing it opens the help page.
		if (sign.getDericCredit() < content.getCost() / 10) {
			DialogPal.showAlert(BuyContentActivity.this,
					getString(R.string.buy),
					getString(R.string.current_darik_balance) + " " + DeviceUtils.toPersianDigits(String.valueOf(sign.getDericCredit())) + " " + getString(R.string.is) + "\r\n" + getString(R.string.for_buy_this_title) + " " + DeviceUtils.toPersianDigits(String.valueOf(content.getCost() / 10)) + " " + getString(R.string.darik) + " " + getString(R.string.you_need) + "\r\n" + DeviceUtils.toPersianDigits(getString(R.string.one_daric_one_toman)),
					getString(R.string.get_darik),
					getString(R.string.ok), new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface arg0) {
							Intent i = new Intent(BuyContentActivity.this, HelpActivity.class);
							i.putExtra("PARAM_TITLE", getString(R.string.darik));
							i.putExtra("PARAM_ASSET_RES", "html/about_darik.html");
							startActivity(i);
						}
					}, null
			);
		} else {
			startPayment("DARIC");

		}
	}

	@Override
	public Long getItemId() {
		return content.getArticleId();
	}

	@Override
	public void onPaymentRequested() {
		showStatus(false, null);

		// Until both the sign and the payment methods are present, any running load is cancelled
		// and a fresh ContentLoadTask restarts the whole chain; otherwise the screen is shown
		// directly.
		if (sign == null || paymentMethods == null) {
			if (currentTask != null) {
				currentTask.cancel(true);
			}
			currentTask = new BuyContentActivity.ContentLoadTask();
			((ContentLoadTask) currentTask).execute();
		} else {
			showContent();
		}
	}

	@Override
	public String getItemType() {
		return "CONTENT";
	}
	@Override
	public void onPurchaseStarted(){
		Intent inprogress=new Intent(this,VerifyMtnActivity.class);
		if(sign!=null) inprogress.putExtra("accountInfo",sign);		
		// Optional values are only attached when set, so the receiver can tell absent from empty.
		inprogress.putExtra("content",content);
		if(developerPayload!=null) inprogress.putExtra("developerPayload",developerPayload);
		if(delayPayment!=null) inprogress.putExtra("delayPayment",delayPayment);
		if(sellerAppPackageName!=null) inprogress.putExtra("sellerAppPackageName",sellerAppPackageName);
		startActivityForResult(inprogress,22);
	}	
	@Override
	public void setupContent() {
		if (getIntent().hasExtra("PARAM_CONTENT_UUID")) {
			contentUuid = getIntent().getLongExtra("PARAM_CONTENT_UUID", -1);
		}
		// A missing extra leaves contentUuid null and a present but unreadable one yields the -1
		// default; either case closes the screen.
		if (contentUuid == null || contentUuid == -1) {
			finish();
		}
	}

	public class ContentHolder extends BuyActivity.ContentHolder {

		public ContentHolder(View itemView) {
			super(itemView);
		}

		@Override
		public void bind() {

			rootView.findViewById(R.id.thumb).setVisibility(View.VISIBLE);
			StoreThumbView imgThumb = (StoreThumbView) rootView
					.findViewById(R.id.imgThumb);
			// Reuses the drawable already attached to the view when there is one, so a rebind
			// reloads into the same object.
			LazyPicture lp = imgThumb.getLazyPicture();
			if (lp == null) {
				lp = new LazyPicture();
			}
			lp.loadByName(content.getUuid(), controller.getThemeName(),
					content.getVersionCode());
			imgThumb.setImageDrawable(lp);
			imgThumb.postInvalidate();

			contentTitleView.setText(content.getTitle());
			bindWallet(contentTypeView);
			amountView.setText(GeneralUtil.formatContentPrice(context, content));
			amountTitleView.setText(getAmountLabel());

		}
	}



}
