/*
 * Runs an in-app purchase for a requested item and returns its outcome to the caller. Each
 * onResume or restored connection calls checkBilling, which either fetches an auth token first,
 * continuing in onTokenReceived, or starts PurchaseTask directly. The task asks the server about
 * the item: unpaid content opens the payment URI with request code 14, while paid content, a
 * returned payment flow or a back press ends in finishWithResult. The returned payment flow clears
 * purchasedContent, so the next resume runs the task again and then finishes with whatever the
 * server reports.
 */
package net.melsafen.jhub.jstore.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;

import java.util.List;

import app.log.LoggerFactory;
import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonContent;
import net.melsafen.jhub.service.ApiService;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.DialogPal;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.util.SonSuccessTask;

/**
 * InApp activity 2
 */
public class InAppActivity2 extends BaseActivity implements AuthTokenListener, ConnectionListener {

    static {
        LoggerFactory.getInstance().getLogger("InAppActivity2");
    }

    private String sku;
    private String type;

    private String packageName;
    private String developerPayload;

    /**
     * Stays null when the launching intent has no "delayPayment" extra, and is passed on as it is
     * to the server request and the payment URI.
     */
    private Integer delayPayment;

    // task
    private PurchaseTask purchaseTask;

    /**
     * Fetches the auth token when an account exists and also receives every activity result in
     * onActivityResult.
     */
    private AuthTokenFetcher billing;

    // the purchasedContent
    private SonContent purchasedContent;

    private ConnectivityWatcher lifecycle;

    /**
     * Displays or dismisses the progress dialog while the purchase request runs.
     *
     * @param visibility true for show it otherwise would dismiss
     */
    private void showProgressDialog(boolean visibility) {
        // Both branches go through runOnUiThread, so the dialog can be shown or dismissed from any
        // thread.
        if (visibility) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DialogPal.showProgress(InAppActivity2.this,
                            getString(R.string.inapp_buy_service), getString(R.string.please_wait), false, false, null);
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DialogPal.dismissProgress();
                }
            });
        }
    }

    /**
     * Clearing purchasedContent marks the purchase as unresolved, so a token or billing check
     * arriving while this task runs starts a new task and cancels this one.
     */
    private void startPurchaseTask() {
        if (purchaseTask != null) {
            purchaseTask.cancel(true);
        }
        purchasedContent = null;
        purchaseTask = new PurchaseTask();
        purchaseTask.execute();
    }

    /**
     * Opens the payment URI for the requested content.
     */
    private void launchBuyIntent() {
        // Requires purchasedContent to be set; it is only called from onSuccess right after the
        // assignment.
        Uri destination = GeneralUtil.buildPaymentUri(this,
                purchasedContent.getUuid(), packageName, developerPayload, delayPayment);

        Intent intent = new Intent(Intent.ACTION_VIEW, destination);
        startActivityForResult(intent, 14);
    }

    /**
     * result response to main caller
     */
    private void finishWithResult() {
        Intent intent = new Intent();
        // Success needs content whose paid flag is true: the purchase data comes from the short
        // description and the signature from the author field, with response code 0; otherwise
        // response code 1 and RESULT_CANCELED are returned.
        if (purchasedContent != null && purchasedContent.getPaid() != null && purchasedContent.getPaid()) {
            intent.putExtra("RESPONSE_CODE", 0);
            intent.putExtra("INAPP_PURCHASE_DATA", purchasedContent.getShortDesc());
            intent.putExtra("INAPP_DATA_SIGNATURE", purchasedContent.getAuthor());
            setResult(RESULT_OK, intent);
        } else {
            intent.putExtra("RESPONSE_CODE", 1);
            setResult(RESULT_CANCELED, intent);
        }

        finish();
    }


    @Override
    public void onConnectionRestored() {
        checkBilling();
    }

    @Override
    public void onTokenReceived(String token) {
        // A token starts the task only while no content is held.
        if (purchasedContent == null) {
            startPurchaseTask();
        }
    }

    /**
     * Set once the payment activity returns; after that, onSuccess finishes instead of opening the
     * payment URI again.
     */
    private boolean resultReceived;

    public void checkBilling() {
        // Without an account the task runs with no token.
        if (AccountUtil.getAccount() != null) {
            billing.startAuthentication();
        } else {
            if (purchasedContent == null) {
                startPurchaseTask();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result is forwarded to billing before this activity's own request codes are
        // handled.
        billing.onActivityResult(requestCode, resultCode);
        // A request 9800 result other than RESULT_OK ends the activity with the current result.
        if (requestCode == 9800) {
            if (resultCode != RESULT_OK) {
                finishWithResult();
            }
        } else if (requestCode == 14) {
            // Clearing purchasedContent lets the checkBilling of the following onResume start a
            // fresh task to read the paid state.
            purchasedContent = null;
            resultReceived = true;
        }
    }

    @Override
    public void onBackPressed() {
        // Back cancels any running task and returns the result, which is a cancellation unless
        // paid content is already held.
        if (purchaseTask != null) {
            purchaseTask.cancel(true);
        }
        finishWithResult();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        billing = new AuthTokenFetcher(this);
        lifecycle = new ConnectivityWatcher(this);
        super.onCreate(savedInstanceState);
        // The current orientation is locked so the screen does not rotate and re-create the
        // activity during the purchase.
        int orientation = this.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.inapp_activity2);


        // Extras that are missing leave their fields null.
        if (getIntent().hasExtra("sku")) {
            sku = getIntent().getStringExtra("sku");
        }
        if (getIntent().hasExtra("type")) {
            type = getIntent().getStringExtra("type");
        }
        if (getIntent().hasExtra("packageName")) {
            packageName = getIntent().getStringExtra("packageName");
        }
        if (getIntent().hasExtra("developerPayload")) {
            developerPayload = getIntent().getStringExtra("developerPayload");
        }

        if (getIntent().hasExtra("delayPayment")) {
            delayPayment = getIntent().getExtras().getInt("delayPayment");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        lifecycle.unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycle.register(this);
        // Every resume re-checks, including the one after returning from the payment flow.
        checkBilling();
    }

    // group of task used for fetching purchase data token
    private class PurchaseTask extends SonSuccessTask<Void, Void, SonContent> {

        @Override
        protected void onPreExecute() {
            showProgressDialog(true);
        }

        @Override
        protected SonContent doInBackground(Void... params) {
            // The token is sent only when an account exists; otherwise null is passed.
            return ApiService.getInstance()
                    .searchContents(
                            AccountUtil.getAccount() != null ? billing.getAuthToken() : null,
                            sku, type, packageName, delayPayment);
        }

        @Override
        protected void onFailure(SonContent response) {
            if (isFinishing()) {
                return;
            }
            showProgressDialog(false);

            // Error codes 254, 255 and 253 show a fixed message and finish when the alert is
            // dismissed; e.g. code 254 gives 254 - 250 = 4 and the invalid-buy message.
            if (response.getErrorCode().intValue() - 250 == 4) {
                DialogPal.showAlert(InAppActivity2.this, getString(R.string.error),
                        getString(R.string.invalid_buy_id),
                        new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                finishWithResult();
                            }
                        });
                return;
            } else if (response.getErrorCode().intValue() - 250 == 5) {
                DialogPal.showAlert(InAppActivity2.this, getString(R.string.error),
                        getString(R.string.developer_error),
                        new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                finishWithResult();
                            }
                        });
                return;
            } else if (response.getErrorCode().intValue() - 250 == 3) {
                DialogPal.showAlert(InAppActivity2.this, getString(R.string.error),
                        getString(R.string.billing_unavailable),
                        new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                finishWithResult();
                            }
                        });
                return;
            }

            // Any other error offers a retry: the dismiss listener restarts the task and the
            // cancel listener finishes with the result.
            DialogPal.showAlert(InAppActivity2.this, getString(R.string.inapp_buy_service),
                    GeneralUtil.getErrorMessage(InAppActivity2.this, response), getString(R.string.retry), getString(R.string.cancel),
                    // positive button feedback
                    new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            startPurchaseTask();
                        }
                    },
                    // negative button feedback
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            finishWithResult();
                        }
                    });
        }

        @Override
        protected void onWarnings(List<String> response) {
        }

        @Override
        protected void onSuccess(SonContent response) {
            if (isFinishing()) {
                return;
            }

            showProgressDialog(false);
            purchasedContent = response;
            // Unpaid content opens the payment URI only the first time; once a payment result has
            // come back, or when the content is paid, the activity finishes.
            if (!purchasedContent.getPaid() && !resultReceived) {
                launchBuyIntent();
            } else {
                finishWithResult();
            }
        }
    }
}
