/*
 * Runs a dialog that collects a mobile number, verifies a code sent back for it, then checks
 * whether the content is already owned and, if not, requests a payment factor and completes the
 * purchase. Each step is a SonSuccessTask kept in the shared task field, and every success
 * callback starts the next step: submitMobile, the account tasks, showCodeInput, submitVerifyCode,
 * the sign tasks, ContentListTask, FactorTask, then PurchaseTask. Whether AccountUtil.getAccount()
 * returns an account decides which task variant runs at the account and sign steps. An SMS
 * retriever receiver fills the code input when a code arrives, and intent extras read in
 * setupViews feed the payment calls.
 */
package net.melsafen.jhub.jstore.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import app.http.HttpConnection;
import app.log.LoggerFactory;
import app.util.DeviceUtils;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.R;
import net.melsafen.jhub.forms.MtnMobileForm;
import net.melsafen.jhub.forms.MtnVerifyForm;
import net.melsafen.jhub.json.SonAccount;
import net.melsafen.jhub.json.SonContent;
import net.melsafen.jhub.json.SonFactor;
import net.melsafen.jhub.json.SonList;
import net.melsafen.jhub.json.SonSign;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.service.ApiService;
import net.melsafen.jhub.service.JSonService;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.CloudMessagingHelper;
import net.melsafen.jhub.util.DialogPal;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.util.PermissionUtil;
import net.melsafen.jhub.util.SonSuccessTask;

public class VerifyMtnActivity extends BaseActivity implements AuthTokenListener {
    LoggerFactory.TagLogger log = LoggerFactory.getInstance().getLogger("VerifyMtnActivity");

    /**
     * Set only by AccountLookupTask on success, and read by TicketSignTask, so the path without a
     * stored account needs that lookup to succeed before a code is submitted.
     */
    private String verifiedMobile;
    private SonAccount account;
    /**
     * Holds the current step; each starter cancels the previous task before replacing it, and the
     * permission callbacks cast this field to AccountTask to resume it.
     */
    private SonSuccessTask<Object, Void, ? extends SonSuccess> task;
    /**
     * Read from the "content" extra and stays null without it; ContentListTask and FactorTask
     * dereference it.
     */
    private SonContent content;
    private String mobileNo;
    private String developerPayload;
    /**
     * An Integer so it stays null when the "delayPayment" extra is absent; it is passed through to
     * getPaymentFactor unchanged.
     */
    private Integer delayPayment;
    private String sellerPackageName;
    protected AuthTokenFetcher authFetcher;
    /**
     * Set by otpReceiver and reset in submitMobile; showCodeInput reads it so a code that has
     * already arrived is not wiped.
     */
    private boolean otpReceived = false;
    /**
     * Registered by registerOtpReceiver for "SET_OTP_CODE" broadcasts; it writes the "otpCode"
     * extra into the input and moves the cursor to the end.
     */
    private BroadcastReceiver otpReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final Bundle bundle = intent.getExtras();
            // A broadcast without extras is ignored and does not set otpReceived.
            if (null != bundle) {
                otpReceived = true;
                EditText editInput = (EditText) findViewById(R.id.editInputText);
                editInput.setText(bundle.getString("otpCode"));
                editInput.setSelection(editInput.getText().length());
            }
        }
    };

    /**
     * Calls ping and, when the result carries a non-empty error detail, writes that text into the
     * input, replacing the "09" prefix set in setupViews; failures and warnings leave the input
     * untouched.
     */
    private class PrefillTask extends SonSuccessTask<Object, Void, SonSuccess> {
        EditText input;

        PrefillTask(EditText input) {
            this.input = input;
        }

        @Override
        protected void onWarnings(List<String> warnings) {
        }

        @Override
        protected void onFailure(SonSuccess result) {
        }

        @Override
        protected void onSuccess(SonSuccess result) {
            // Callbacks run after the background call returns, when the activity may already be
            // closing, so views are not touched then.
            if (isFinishing())
                return;

            if (result != null && result.getErrorDetail() != null && !result.getErrorDetail().isEmpty() && input != null) {
                input.setText(result.getErrorDetail());
                input.setSelection(input.getText().length());
            }
        }

        @Override
        protected SonSuccess doInBackground(Object... arg0) {
            return ApiService.getInstance().ping();
        }
    }

    private void prefillInput(EditText input) {
        if (task != null)
            task.cancel(true);
        task = new PrefillTask(input);
        task.execute();
    }

    /**
     * Requests a payment factor for the content's article id, passing "CONTENT", "MTN" and the
     * intent extras, then hands the factor id to startPurchase; a failure hides the input and
     * shows an error dialog whose dismissal finishes the activity.
     */
    private class FactorTask extends SonSuccessTask<Object, Void, SonFactor> {

        @Override
        protected void onWarnings(List<String> warnings) {
        }

        @Override
        protected void onFailure(SonFactor result) {
            if (isFinishing())
                return;
            setProgressVisible(false);
            findViewById(R.id.linDialogInput).setVisibility(View.INVISIBLE);
            // Prefers the server's error detail and falls back to GeneralUtil.getErrorMessage only
            // when the detail is null.
            DialogPal.showMultiLineAlert(VerifyMtnActivity.this, getString(R.string.error),
                    (result.getErrorDetail() != null) ? result.getErrorDetail() : GeneralUtil.getErrorMessage(VerifyMtnActivity.this, result),
                    new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    });
        }

        @Override
        protected void onSuccess(SonFactor result) {
            if (isFinishing())
                return;
            startPurchase(result.getFactorId());
        }

        @Override
        protected SonFactor doInBackground(Object... args) {
            return ApiService.getInstance().getPaymentFactor(authFetcher.getAuthToken(),
                    content.getArticleId(), "CONTENT", sellerPackageName, "MTN", developerPayload, delayPayment);
        }

        @Override
        protected void onPreExecute() {
            setProgressVisible(true);
        }
    }

    /**
     * Sends the factor id with the auth token through deleteMember; success and failure both end
     * in a dialog that finishes the activity on dismiss.
     */
    private class PurchaseTask extends SonSuccessTask<Object, Void, SonSuccess> {
        private Long factorId;

        PurchaseTask(Long factorId) {
            this.factorId = factorId;
        }

        @Override
        protected void onWarnings(List<String> warnings) {
        }

        @Override
        protected void onFailure(SonSuccess result) {
            if (isFinishing())
                return;
            setProgressVisible(false);
            findViewById(R.id.linDialogInput).setVisibility(View.INVISIBLE);
            DialogPal.showMultiLineAlert(VerifyMtnActivity.this, getString(R.string.error),
                    (result.getErrorDetail() != null) ? result.getErrorDetail() : GeneralUtil.getErrorMessage(VerifyMtnActivity.this, result),
                    new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    });
        }

        @Override
        protected void onSuccess(SonSuccess result) {
            if (isFinishing())
                return;
            setProgressVisible(false);
            findViewById(R.id.linDialogInput).setVisibility(View.INVISIBLE);
            // Here an empty detail also counts as missing and shows buy_done, while the failure
            // branch falls back only on null.
            DialogPal.showAlert(VerifyMtnActivity.this, getString(R.string.success),
                    ((result.getErrorDetail() != null && result.getErrorDetail().length() > 0) ?
                            result.getErrorDetail() : getString(R.string.buy_done)),
                    new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    });
        }

        @Override
        protected SonSuccess doInBackground(Object... args) {
            return ApiService.getInstance().deleteMember(authFetcher.getAuthToken(), factorId, "CONTENT");
        }

        @Override
        protected void onPreExecute() {
            setProgressVisible(true);
        }
    }

    /**
     * Asks for the items of this content's uuid that the user owns: a null or empty list moves on
     * to startFactorRequest, and any item finishes the activity without buying.
     */
    private class ContentListTask extends SonSuccessTask<Object, Void, SonList> {

        @Override
        protected void onWarnings(List<String> warnings) {
        }

        @Override
        protected void onFailure(SonList result) {
            if (isFinishing())
                return;
            // Restores the text section and re-enables the button so the user can retry on the
            // same screen with whatever listener was last bound.
            setProgressVisible(false);
            findViewById(R.id.linTextSection).setVisibility(View.VISIBLE);
            findViewById(android.R.id.button1).setClickable(true);

            showError((result.getErrorDetail() != null)
                    ? result.getErrorDetail() : GeneralUtil.getErrorMessage(VerifyMtnActivity.this, result));
        }

        @Override
        protected void onSuccess(SonList result) {
            if (isFinishing())
                return;

            if (result.getItems() == null || result.getItems().size() <= 0) {
                // no already bought item
                startFactorRequest();
                return;
            } else {
                // has already bought item
                finish();
                return;
            }
        }

        @Override
        protected SonList doInBackground(Object... args) {
            return ApiService.getInstance().getOwnedContent(authFetcher.getAuthToken(), content.getUuid());
        }

        @Override
        protected void onPreExecute() {
            setProgressVisible(true);
        }
    }

    /**
     * Used when an account is stored: it sends the code with the current auth token and, on
     * success, moves on to the ownership check.
     */
    private class SignTask extends SonSuccessTask<Object, Void, SonSign> {
        protected String code;

        SignTask(String code) {
            this.code = code;
        }

        @Override
        protected void onWarnings(List<String> warnings) {
        }

        @Override
        protected void onFailure(SonSign result) {
            if (isFinishing())
                return;
            setProgressVisible(false);
            findViewById(R.id.linTextSection).setVisibility(View.VISIBLE);
            findViewById(android.R.id.button1).setClickable(true);

            ((TextView) findViewById(R.id.dialog_message)).setText(
                    getString(R.string.enter_irancel_verify_for) + " " +
                            DeviceUtils.toPersianDigits(mobileNo) + " " + getString(R.string.enter_irancel_verify));

            showError((result.getErrorDetail() != null)
                    ? result.getErrorDetail() : GeneralUtil.getErrorMessage(VerifyMtnActivity.this, result));
        }

        @Override
        protected void onSuccess(SonSign result) {
            if (isFinishing())
                return;
            checkContentOwned();
        }

        @Override
        protected SonSign doInBackground(Object... args) {
            return ApiService.getInstance().getSignByToken(authFetcher.getAuthToken(), code);
        }

        @Override
        protected void onPreExecute() {
            setProgressVisible(true);
        }
    }

    /**
     * Registers the mobile number against the current auth token and shows the code input on
     * success. The first execute argument picks the mode: "UpdateDeviceInfo" refreshes device info
     * first, and anything else calls registerMtn directly.
     */
    private class AccountTask extends SonSuccessTask<Object, Void, SonAccount> {
        protected String mobileNo;

        AccountTask(String mobileNo) {
            this.mobileNo = mobileNo;
        }

        /**
         * The request code 1246 matches the cases in onActivityResult and
         * onRequestPermissionsResult, which resume the task held in the field.
         */
        public void checkPermissionAndExecute() {
            // Without READ_PHONE_STATE nothing runs yet; the permission callbacks later call
            // executeUpdateDeviceInfo or ask again.
            if (!PermissionUtil.hasPermission(Manifest.permission.READ_PHONE_STATE)) {
                PermissionUtil.requestPermissionWithRationale(VerifyMtnActivity.this, Manifest.permission.READ_PHONE_STATE,
                        getString(R.string.phone_permission), 1246);
            } else {
                execute();
            }
        }

        @Override
        protected void onWarnings(List<String> warnings) {
        }

        @Override
        protected void onFailure(SonAccount result) {
            if (isFinishing())
                return;
            setProgressVisible(false);
            findViewById(R.id.linTextSection).setVisibility(View.VISIBLE);
            findViewById(android.R.id.button1).setClickable(true);

            showError((result.getErrorDetail() != null)
                    ? result.getErrorDetail() : GeneralUtil.getErrorMessage(VerifyMtnActivity.this, result));
        }

        @Override
        protected void onSuccess(SonAccount result) {
            if (isFinishing())
                return;

            showCodeInput();
        }

        public void executeUpdateDeviceInfo() {
            execute("UpdateDeviceInfo");
        }

        @Override
        protected SonAccount doInBackground(Object... args) {
            // Only the exact string "UpdateDeviceInfo" as the first argument triggers the device
            // update; checkPermissionAndExecute calls execute() with no arguments and skips it.
            if (args != null && args.length > 0 && args[0] != null && args[0].equals("UpdateDeviceInfo")) {

                SonSuccess res = ApiService.getInstance().updateDeviceInfo(authFetcher.getAuthToken());
                // A non-null, non-zero error code stops the step: the result is copied into a
                // SonAccount through a Gson round trip so this task's failure handling can show
                // it, and registerMtn is not called. A null or zero code counts as success.
                if (res.getErrorCode() != null && res.getErrorCode() != 0) {
                    log.info("update device info error code is  " + res.getErrorCode());
                    return JSonService.getGson().fromJson(JSonService.getGson().toJson(res), SonAccount.class);
                } else {
                    // After a successful update, session and HTTP cookies are cleared and cloud
                    // messaging registration starts asynchronously, before registerMtn runs.
                    AccountUtil.clearSessionCookies();
                    HttpConnection.clearCookies();
                    CloudMessagingHelper.registerAsync();
                }
            }

            return ApiService.getInstance().registerMtn(authFetcher.getAuthToken(), mobileNo);
        }

        @Override
        protected void onPreExecute() {
            // Starts listening for the SMS before the request goes out, so a code sent in reply is
            // not missed.
            registerOtpReceiver();
            setProgressVisible(true);
        }
    }

    /**
     * Used when no account is stored: it looks up the account by mobile number without an auth
     * token and keeps the result for TicketSignTask. The permission check, onPreExecute and
     * failure handling are inherited, but this doInBackground ignores the "UpdateDeviceInfo"
     * argument.
     */
    private class AccountLookupTask extends AccountTask {

        public AccountLookupTask(String mobileNo) {
            super(mobileNo);
        }

        @Override
        protected void onSuccess(SonAccount result) {
            if (isFinishing())
                return;

            // A null result leaves account, verifiedMobile and the views unchanged.
            if (result != null) {
                account = result;
                verifiedMobile = mobileNo;
                showCodeInput();
            }
        }

        @Override
        protected SonAccount doInBackground(Object... args) {
            return ApiService.getInstance().getAccountInfo(mobileNo);
        }

    }

    /**
     * Signs in with verifiedMobile, the looked-up user name and the code, without a token. On
     * success it stores the returned sign as the account and makes its ticket the auth token, so
     * the later ownership, factor and purchase calls use that token.
     */
    private class TicketSignTask extends SignTask {

        public TicketSignTask(String code) {
            super(code);
        }

        @Override
        protected void onSuccess(SonSign result) {
            if (isFinishing())
                return;
            AccountUtil.addAccount(result, null);
            authFetcher.setAuthToken(result.getTicket());
            checkContentOwned();
        }

        @Override
        protected SonSign doInBackground(Object... args) {
            return ApiService.getInstance().signInByMtnCode(verifiedMobile, account.getUserName(), code);
        }
    }

    private void setNumericInput(EditText edit) {
        edit.setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    private void requestAccount(String mobileNumber) {
        if (task != null)
            task.cancel(true);

        showError(null);

        // Both choices are AccountTask instances, so the cast on the next line holds; a stored
        // account means registration, and none means lookup.
        task = (AccountUtil.getAccount() != null) ? new AccountTask(mobileNumber) : new AccountLookupTask(mobileNumber);
        ((AccountTask) task).checkPermissionAndExecute();
    }

    private void requestOtp(String code) {
        if (task != null)
            task.cancel(true);

        showError(null);

        // A stored account means signing with the existing token; otherwise TicketSignTask signs
        // in and sets a new token.
        task = (AccountUtil.getAccount() != null) ? new SignTask(code) : new TicketSignTask(code);
        task.execute();
    }

    /**
     * Null hides the error view and clears its text; any other value, including an empty string,
     * shows it.
     */
    private void showError(String error) {
        TextView textError = (TextView) findViewById(R.id.textError);
        textError.setVisibility((error != null) ? View.VISIBLE : View.GONE);
        textError.setText((error == null) ? "" : error);
    }

    private void checkContentOwned() {
        showError(null);

        if (task != null)
            task.cancel(true);

        task = new ContentListTask();
        task.execute();
    }

    private void submitVerifyCode() {
        hideKeyboard();
        MtnVerifyForm form = new MtnVerifyForm(this);
        form.populateToBean();

        // A form error shows only the first message and leaves the input open for another try.
        if (form.getErrors().size() > 0) {
            showErrors(form.getErrors());
            return;
        }

        // Hides the input and disables the button while the request runs; the failure callbacks of
        // the sign and content tasks restore both.
        findViewById(R.id.linTextSection).setVisibility(View.INVISIBLE);
        findViewById(android.R.id.button1).setClickable(false);
        // Rebinds the button to this method, so a failed attempt can be resubmitted directly.
        findViewById(android.R.id.button1).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                submitVerifyCode();
            }
        });

        requestOtp(form.getMtnCode());
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private void startFactorRequest() {
        showError(null);

        if (task != null)
            task.cancel(true);

        task = new FactorTask();
        task.execute();
    }

    private void startPurchase(Long factorId) {
        showError(null);

        if (task != null)
            task.cancel(true);

        task = new PurchaseTask(factorId);
        task.execute();
    }

    private void submitMobile() {
        MtnMobileForm form = new MtnMobileForm(this);
        form.populateToBean();

        List<String> errors = form.getErrors();
        mobileNo = form.getMobileNo();

        // Only a non-empty number goes through GeneralUtil.isValidMobileNo; an empty field is left
        // to the form's own validation.
        if (mobileNo != null && mobileNo.length() > 0 && !GeneralUtil.isValidMobileNo(mobileNo))
            errors.add(getString(R.string.msg_invalid_mobile_no));

        if (form.getErrors().size() > 0) {
            showErrors(form.getErrors());
            return;
        }

        hideKeyboard();
        findViewById(R.id.linTextSection).setVisibility(View.INVISIBLE);
        findViewById(android.R.id.button1).setClickable(false);

        // Clears a flag left from an earlier attempt so showCodeInput empties the input for the
        // new number.
        otpReceived = false;
        requestAccount(mobileNo);
    }

    private void registerOtpReceiver() {
        // Registration happens only when the retriever starts; unregistering first means repeated
        // calls never leave two registrations of otpReceiver.
        Task<Void> startSmsRetrieverTask = SmsRetriever.getClient(this).startSmsRetriever();
        startSmsRetrieverTask.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                GeneralUtil.unregisterSafely(VerifyMtnActivity.this, otpReceiver);
                // The receiver is guarded by the application's receiver permission, so only
                // senders holding it can deliver the code.
                registerReceiver(otpReceiver, new IntentFilter("SET_OTP_CODE"),
                        JHubApp.me.getReceiverPermission(), null);
            }
        });

        startSmsRetrieverTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // If the task from startSmsRetriever() fails, no receiver stays registered from an
                // earlier attempt.
                GeneralUtil.unregisterSafely(VerifyMtnActivity.this, otpReceiver);

            }
        });
    }

    /**
     * Switches the dialog from number entry to code entry and binds the button to
     * submitVerifyCode.
     */
    private void showCodeInput() {
        findViewById(R.id.linTextSection).setVisibility(View.VISIBLE);
        findViewById(android.R.id.button1).setClickable(true);

        setProgressVisible(false);

        ((TextView) findViewById(R.id.dialog_message)).setText(
                getString(R.string.enter_irancel_verify_for) + " " +
                        DeviceUtils.toPersianDigits(mobileNo) + " " + getString(R.string.enter_irancel_verify));
        showError(null);

        // A code delivered by the receiver has already filled the input. Skipping the clear keeps a
        // late request completion from emptying it with setText("").
        if (!otpReceived)
            ((EditText) findViewById(R.id.editInputText)).setText("");

        findViewById(android.R.id.button1).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                submitVerifyCode();
            }
        });
    }

    /**
     * Only the first message of a non-empty list is shown; null or empty lists change nothing.
     */
    protected void showErrors(List<String> errors) {
        if (errors != null && errors.size() > 0)
            showError(errors.get(0));
    }

    /**
     * Changes visibility only on a switch between GONE and VISIBLE; an INVISIBLE progress view is
     * left as it is.
     */
    public void setProgressVisible(boolean b) {
        if (findViewById(R.id.dialogProgressOnscreen).getVisibility() == View.GONE && b) {
            findViewById(R.id.dialogProgressOnscreen).setVisibility(View.VISIBLE);
        } else if (findViewById(R.id.dialogProgressOnscreen).getVisibility() == View.VISIBLE && !b) {
            findViewById(R.id.dialogProgressOnscreen).setVisibility(View.GONE);
        }
    }

    @Override
    public void onTokenReceived(String tokenValue) {
    }

    public void startAuthFlow() {
        authFetcher.startAuthentication();
    }

    /**
     * Sets up the number prompt, reads the intent extras for the payment calls, binds the button
     * to submitMobile and starts the prefill request.
     */
    protected void setupViews() {
        ((TextView) findViewById(R.id.dialog_title)).setText(R.string.mtn_verify);
        ((TextView) findViewById(R.id.dialog_message)).setText(R.string.enter_irancell_number);

        findViewById(R.id.linDialogButtons).setVisibility(View.VISIBLE);
        findViewById(android.R.id.button2).setVisibility(View.GONE);

        EditText editInput = (EditText) findViewById(R.id.editInputText);
        // Starts the field with the "09" prefix and puts the cursor after it so typing continues
        // the number.
        editInput.setText("09");
        editInput.setSelection(editInput.getText().length());
        setNumericInput(editInput);

        Intent startIntent = getIntent();
        if (startIntent.hasExtra("content"))
            content = (SonContent) startIntent.getSerializableExtra("content");

        if (startIntent.hasExtra("developerPayload"))
            developerPayload = startIntent.getStringExtra("developerPayload");

        if (startIntent.hasExtra("delayPayment"))
            delayPayment = startIntent.getIntExtra("delayPayment", 0);

        if (startIntent.hasExtra("sellerAppPackageName"))
            sellerPackageName = startIntent.getStringExtra("sellerAppPackageName");

        findViewById(android.R.id.button1).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                submitMobile();
            }
        });

        prefillInput(editInput);
    }

    /**
     * For request 1246, a granted READ_PHONE_STATE resumes the held task with the device-info
     * update, and a missing one asks again.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1246:
                if (PermissionUtil.hasPermission(Manifest.permission.READ_PHONE_STATE)) {
                    if (task != null)
                        ((AccountTask) task).executeUpdateDeviceInfo();
                } else {
                    if (task != null)
                        ((AccountTask) task).checkPermissionAndExecute();
                }
                break;
            default:
        }
    }

    @Override
    public void onBackPressed() {
        // Cancels the running step and drops the receiver before the default back handling closes
        // the screen.
        if (task != null)
            task.cancel(true);
        GeneralUtil.unregisterSafely(this, otpReceiver);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Created before super.onCreate so it exists when onResume calls startAuthFlow.
        authFetcher = new AuthTokenFetcher(this);
        // The theme is set before super.onCreate and setContentView so the dialog layout is built
        // with it.
        setTheme(R.style.global_dialog);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_input_text);
        setupViews();
    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver and cancels the current task so neither outlives the activity.
        GeneralUtil.unregisterSafely(this, otpReceiver);

        if (task != null)
            task.cancel(true);
        super.onDestroy();
    }

    @TargetApi(23)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 1246:
                // A denial where no rationale may be shown goes to
                // PermissionUtil.requestPermission; a grant resumes the task with the device-info
                // update; any other result, including an empty grant array, asks again through
                // checkPermissionAndExecute.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED
                        && !shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
                    PermissionUtil.requestPermission(VerifyMtnActivity.this,
                            getString(R.string.phone_permission), 1246);
                } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (task != null)
                        ((AccountTask) task).executeUpdateDeviceInfo();
                } else {
                    if (task != null)
                        ((AccountTask) task).checkPermissionAndExecute();
                }
                break;
            default:
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Authentication starts only when an account is stored; the tasks later read the token
        // through authFetcher.getAuthToken.
        if (AccountUtil.getAccount() != null)
            startAuthFlow();
    }

}
