/*
 * Lets a signed-in user look up a coupon by the code typed into a field and then submit it. A tap
 * on the fetch button clears the held coupon and starts FetchCouponTask, which stores its result
 * in coupon for bindCoupon to draw. A tap on the consume button starts ConsumeCouponTask with the
 * same typed code, and dismissing its success alert closes the screen. Both tasks share the single
 * fetchTask slot, so starting one cancels whichever was running. Each resume and each restored
 * connection calls reloadData, which asks the token fetcher for a token; onTokenReceived then
 * redraws the screen from the current coupon.
 */
package net.melsafen.jhub.jstore.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import app.log.LoggerFactory;
import app.util.DeviceUtils;
import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonCoupon;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.service.ApiService;
import net.melsafen.jhub.service.JhubApi;
import net.melsafen.jhub.util.DialogPal;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.util.SonSuccessTask;
import net.melsafen.jhub.views.ToastUtils;

public class RegisterCouponActivity extends BaseActivity implements AuthTokenListener, View.OnClickListener,
        ConnectionListener {

    /**
     * Supplies the auth token that both tasks read in doInBackground, and its token callback is
     * what drives bindCoupon.
     */
    protected AuthTokenFetcher accountManager;
    ConnectivityWatcher listenerRegistry;
    /**
     * Holds the one running request of either kind; each new request cancels the one stored here
     * first, and onBackPressed cancels it too.
     */
    private SonSuccessTask<Void, Void, ? extends SonSuccess> fetchTask;
    protected PlayerBarDecorator viewTracker;

    private EditText couponCodeInput;
    private TextView amountView, descriptionView, typeView, statusView;
    private View consumeButton, fetchButton;

    /**
     * Last coupon returned by a lookup, or null when none is held; bindCoupon draws the screen
     * from it, and a fetch tap resets it to null.
     */
    private SonCoupon coupon;

    public RegisterCouponActivity() {
        LoggerFactory.getInstance().getLogger("RegisterCouponActivity");
    }

    private void showRetryStrip(boolean visible, SonSuccess failure) {
        GeneralUtil.showRetryStrip(this, findViewById(R.id.linRetryStrip), visible, failure);
    }

    private void setConsumeProgress(boolean visible) {
        if (visible) {
            DialogPal.showProgress(this, getString(R.string.consume_coupon), getString(R.string.consume_coupon), false,
                    false, null);
        } else {
            DialogPal.dismissProgress();
        }
    }

    /**
     * Without a coupon there is nothing to submit, so the screen is only redrawn in its empty
     * state. The request sends the trimmed text of the input, not a field of the stored coupon;
     * bindCoupon disables the input while a coupon with error code 0 is shown, so that text is the
     * code that was looked up.
     */
    private void consumeCoupon() {

        if (coupon == null) {
            bindCoupon();
            return;
        }

        if (fetchTask != null) {
            fetchTask.cancel(true);
        }

        fetchTask = new ConsumeCouponTask(couponCodeInput.getText().toString().trim());
        fetchTask.execute();

    }

    private void fetchCoupon() {

        showRetryStrip(false, null);

        // Blank or whitespace-only input, such as "  ", gets a toast and sends no request.
        if (couponCodeInput.getText() == null || couponCodeInput.getText().toString().trim().length() == 0) {
            ToastUtils.makeText(this, getString(R.string.null_coupon_number), Toast.LENGTH_SHORT).show();
            return;
        }

        if (fetchTask != null) {
            fetchTask.cancel(true);
        }

        fetchTask = new FetchCouponTask(couponCodeInput.getText().toString().trim());
        fetchTask.execute();
    }

    @Override
    public void onConnectionRestored() {
        reloadData();
    }

    @Override
    public void onTokenReceived(String token) {
        bindCoupon();
    }

    /**
     * Toggles the on-screen spinner used by the lookup task; the submit task shows a progress
     * dialog instead.
     */
    public void setProgressVisible(boolean visible) {
        findViewById(R.id.progressOnscreen).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * onTokenReceived, the token callback, only redraws from the held coupon; nothing on this path
     * fetches the coupon again.
     */
    public void reloadData() {
        accountManager.startAuthentication();
    }

    protected void setupViews() {
        ((TextView) findViewById(R.id.textTitle)).setText(getString(R.string.register_coupon));
        consumeButton.setOnClickListener(this);
        fetchButton.setOnClickListener(this);

        findViewById(R.id.linTitleAndAccountInfo).setBackgroundResource(R.drawable.transaparent);
    }

    /**
     * Draws every coupon row from the coupon field. A coupon with error code 0 shows its amount
     * and the consume button, with the code field locked. Any other code shows the invalid status
     * in red and unlocks the field and fetch button for another try. With no coupon, the status,
     * amount and description rows are hidden and the texts cleared.
     */
    protected void bindCoupon() {

        findViewById(R.id.linContent).setVisibility(View.VISIBLE);

        if (coupon != null) {
            couponCodeInput.setEnabled(false);
            fetchButton.setVisibility(View.GONE);

            findViewById(R.id.linStatus).setVisibility(View.VISIBLE);

            // A description that is null or only spaces hides its row instead of showing an empty
            // one.
            if (coupon.getDescription() == null || coupon.getDescription().trim().length() <= 0) {
                findViewById(R.id.linDescription).setVisibility(View.GONE);
                descriptionView.setText("");
            } else {
                findViewById(R.id.linDescription).setVisibility(View.VISIBLE);
                descriptionView.setText(coupon.getDescription());
            }

            if (coupon.getWallet() == null) {
                findViewById(R.id.linType).setVisibility(View.GONE);
                typeView.setText("");
            } else {
                findViewById(R.id.linType).setVisibility(View.VISIBLE);
                typeView.setText(coupon.getWallet().getName());
            }

            if (coupon.getErrorCode() == 0) {
                findViewById(R.id.linAmount).setVisibility(View.VISIBLE);

                statusView.setText(R.string.coupon_ready);
                statusView.setTextColor(Color.parseColor("#58a101"));
                // The raw value goes through formatTenthPrice and then has its digits converted by
                // toPersianDigits before display.
                amountView.setText(DeviceUtils.toPersianDigits(GeneralUtil.formatTenthPrice(coupon.getValue())));

                consumeButton.setVisibility(View.VISIBLE);
            } else {

                findViewById(R.id.linAmount).setVisibility(View.GONE);

                fetchButton.setVisibility(View.VISIBLE);
                couponCodeInput.setEnabled(true);
                couponCodeInput.setBackgroundResource(R.drawable.edit_text_bg);

                statusView.setText(getString(R.string.invalid_coupon));
                statusView.setTextColor(Color.RED);
                amountView.setText("");

                consumeButton.setVisibility(View.GONE);

            }
        } else {
            findViewById(R.id.linStatus).setVisibility(View.GONE);
            findViewById(R.id.linAmount).setVisibility(View.GONE);
            findViewById(R.id.linDescription).setVisibility(View.GONE);

            fetchButton.setVisibility(View.VISIBLE);
            couponCodeInput.setEnabled(true);
            couponCodeInput.setBackgroundResource(R.drawable.edit_text_bg);

            statusView.setText("");
            amountView.setText("");
            descriptionView.setText("");
            typeView.setText("");
            consumeButton.setVisibility(View.GONE);
        }
        // Setting a background drawable can replace a view's padding, so the padding is applied
        // again after the branches above.
        couponCodeInput.setPadding(5, 5, 5, 5);
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
        super.onActivityResult(requestCode, responseCode, intent);
        // Every result is passed to the token fetcher, whatever its request code.
        accountManager.onActivityResult(requestCode, responseCode);
    }

    @Override
    public void onBackPressed() {
        // Cancelling here keeps a pending request's callbacks from running against a closing
        // screen; the callbacks also check isFinishing.
        if (fetchTask != null)
            fetchTask.cancel(true);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // A new lookup first drops the held coupon and redraws, so stale details vanish while the
        // request runs.
        if (v.equals(fetchButton)) {
            coupon = null;
            bindCoupon();
            fetchCoupon();
        } else if (v.equals(consumeButton)) {
            // The redraw happens before the submit starts; if no coupon is held, consumeCoupon
            // only redraws and sends nothing.
            bindCoupon();
            consumeCoupon();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Both helpers are built before super.onCreate, so they already exist while the base class
        // setup runs.
        accountManager = new AuthTokenFetcher(this);
        listenerRegistry = new ConnectivityWatcher(this);

        super.onCreate(savedInstanceState);

        setTheme(R.style.global);

        ThemedActivityHelper.setTranslucentStatus(this);

        setContentView(R.layout.register_coupon_activity);

        viewTracker = new PlayerBarDecorator(this);

        amountView = (TextView) findViewById(R.id.textAmount);
        descriptionView = (TextView) findViewById(R.id.textDescription);
        typeView = (TextView) findViewById(R.id.textType);
        statusView = (TextView) findViewById(R.id.textStatus);
        couponCodeInput = (EditText) findViewById(R.id.editCouponCode);
        consumeButton = findViewById(R.id.btnConsumeCoupon);
        fetchButton = findViewById(R.id.btnFetchCouponDetails);

        findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        setupViews();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        viewTracker = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Mirrors onResume, so the connectivity callback and the tracker's receivers are only
        // active while the screen is in front.
        listenerRegistry.unregister(this);
        this.viewTracker.unregisterReceivers();
    }

    @Override
    protected void onResume() {
        super.onResume();
        listenerRegistry.register(this);
        this.viewTracker.registerReceivers();
        // Each return to the screen requests a token again, which leads to the coupon rows being
        // redrawn.
        reloadData();
    }

    /**
     * Sends the typed code through deleteSetting and reports the outcome in an alert; after the
     * success alert is dismissed, the screen finishes.
     */
    private class ConsumeCouponTask extends SonSuccessTask<Void, Void, SonSuccess> {
        private String couponCode;

        public ConsumeCouponTask(String couponCode) {
            this.couponCode = couponCode;
        }

        @Override
        protected SonSuccess doInBackground(Void... param) {
            JhubApi jhubApi = ApiService.getInstance();
            return jhubApi.deleteSetting(accountManager.getAuthToken(), couponCode);
        }

        @Override
        protected void onWarnings(List<String> warnings) {

        }

        @Override
        protected void onFailure(SonSuccess sonFailure) {
            // A finishing screen gets no dialog updates.
            if (isFinishing()) {
                return;
            }

            setConsumeProgress(false);

            DialogPal.showAlert(RegisterCouponActivity.this, getString(R.string.register_coupon),
                    GeneralUtil.getErrorMessage(RegisterCouponActivity.this, sonFailure));
        }

        @Override
        protected void onSuccess(SonSuccess body) {
            if (isFinishing()) {
                return;
            }

            setConsumeProgress(false);
            DialogPal.showAlert(RegisterCouponActivity.this, getString(R.string.register_coupon),
                    getString(R.string.coupon_consumed_succesfully), new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface arg) {
                            finish();
                        }
                    });
        }

        @Override
        protected void onPreExecute() {
            setConsumeProgress(true);
        }
    }

    /**
     * Looks up the coupon for the given code; a successful body becomes the held coupon and is
     * drawn.
     */
    private class FetchCouponTask extends SonSuccessTask<Void, Void, SonCoupon> {
        private String couponCode;

        public FetchCouponTask(String couponCode) {
            this.couponCode = couponCode;
        }

        @Override
        protected SonCoupon doInBackground(Void... param) {
            JhubApi jhubApi = ApiService.getInstance();
            return jhubApi.getCoupon(accountManager.getAuthToken(), couponCode);
        }

        @Override
        protected void onWarnings(List<String> warnings) {

        }

        @Override
        protected void onFailure(SonCoupon sonFailure) {
            if (isFinishing()) {
                return;
            }

            setProgressVisible(false);

            // these error codes are shown as coupon details instead of an alert
            int errorCode = sonFailure.getErrorCode();
            // Example: error code 151 stores the failure as the coupon. Since 151 is not 0,
            // bindCoupon takes its invalid branch, showing the red status and re-enabling the
            // field. Any other error leaves coupon as it was (null after a fetch tap) and only
            // shows an alert.
            if (errorCode == 150 || errorCode == 151) {
                coupon = sonFailure;
                bindCoupon();
            } else {
                DialogPal.showAlert(RegisterCouponActivity.this, getString(R.string.fetch_coupon),
                        GeneralUtil.getErrorMessage(RegisterCouponActivity.this, sonFailure));
            }
        }

        @Override
        protected void onSuccess(SonCoupon body) {
            if (isFinishing()) {
                return;
            }

            setProgressVisible(false);
            coupon = body;
            bindCoupon();
        }

        @Override
        protected void onPreExecute() {
            setProgressVisible(true);
        }
    }

}
