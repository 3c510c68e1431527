/*
 * Drives a phone-number sign-in and sign-up screen as a four-step state machine: enter a phone
 * number, enter a one-time code, pick one of the account's user names, or choose a new user name.
 * The Next button dispatches on the current state, checks the visible field and starts one
 * background task. Each task's callbacks hide the progress view, show errors, move to the next
 * state and call updateViewState to swap the visible layout. Every task starter cancels
 * currentTask before replacing it, so a newer request supersedes an older one. An SMS receiver can
 * fill the code field, a two-minute countdown holds back the resend button, and a sign-in
 * broadcast or an existing account closes the screen.
 */
package net.melsafen.jhub.jstore.activity;

import app.log.LoggerFactory;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonSign;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.service.ApiService;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.CloudMessagingHelper;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.util.SonSuccessTask;
import net.melsafen.jhub.views.AutofitGridRecyclerView;
import net.melsafen.jhub.views.CustomCheckedTextView;

public class SignInUpActivity extends BaseActivity {

    /**
     * Shared by all instances; used only to log exceptions thrown inside the countdown callbacks.
     */
    static LoggerFactory.TagLogger logger = LoggerFactory.getInstance()
            .getLogger("SignInUpActivity");

    /** Steps of the sign in / sign up flow */
    private final static String STATE_PHONE_NO = "STATE_PHONE_NO";
    /**
     * Shown after the code request succeeds; the code field and resend button are visible.
     */
    private final static String STATE_OTP = "STATE_OTP";
    /**
     * Reached when code verification returns one or more user names; pendingSign must be set
     * before this state is rendered.
     */
    private final static String STATE_USERNAME_LIST= "STATE_USERNAME_LIST";
    /**
     * Reached when verification fails with error code 169; the user enters a new user name and an
     * optional email.
     */
    private final static String STATE_CHOSE_USERNAME = "STATE_CHOSE_USERNAME";

    private EditText mobileField;
    private EditText otpField;
    private EditText usernameField;
    private EditText emailField;

    private Button nextButton;
    private Button resendButton;
    private TextView agreementText;
    private TextView ugcAgreementText;

    private LinearLayout agreementLayout;
    private LinearLayout phoneLayout;
    private LinearLayout otpLayout;
    private LinearLayout usernameLayout;
    private LinearLayout chooseUsernameLayout;

    private TextView titleText;
    /**
     * The one request in flight. prefillMobileNo, signInWithUsername, signUp, requestOtp and
     * verifyOtp each cancel it before assigning a new task, and onResume cancels it before leaving
     * the screen.
     */
    private SonSuccessTask<Void, Void, ? extends SonSuccess> currentTask;
    /**
     * Holds one of the four STATE_ constants. It is set in onCreate before any switch reads it,
     * because a switch on a null String throws. Both onNextClick and updateViewState map it to
     * 0–3, and any other value maps to -1, so neither method does anything.
     */
    private String state;

    /**
     * Set by startOtpCountdown. verifyOtp and onDestroy cancel it and reset it to null, so no tick
     * touches the resend button after verification starts or after the screen is destroyed.
     */
    private CountDownTimer countDownTimer;

    /**
     * Any "net.melsafen.jhub.SIGNIN" broadcast closes this screen with RESULT_OK. It is registered
     * in onResume and unregistered in onDestroy.
     */
    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // RESULT_OK is set before finish so the calling activity receives it.
            SignInUpActivity.this.setResult(RESULT_OK);
            finish();
        }
    };

    /**
     * Receives "SET_OTP_CODE" broadcasts while the SMS retriever is active. It copies the
     * "otpCode" extra into the code field. Broadcasts without extras are ignored.
     */
    private BroadcastReceiver otpReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                otpField.setText(bundle.getString("otpCode"));
                // Puts the cursor after the pasted code so further typing appends to it.
                otpField.setSelection(otpField.getText().length());
            }
        }
    };

    /**
     * Starts a ping whose result may fill the phone field. onCreate calls it only when the
     * marketId string equals "2".
     */
    private void prefillMobileNo(EditText mobileField) {

        if (currentTask != null)
            currentTask.cancel(true);

        currentTask = new PrefillMobileTask(mobileField);
        currentTask.execute();
    }

    /**
     * Calls ping in the background and, on success, treats the response's error detail text as the
     * number to show in the phone field. Failures and warnings are ignored, so the field stays as
     * the user left it.
     */
    private class PrefillMobileTask extends SonSuccessTask<Void, Void, SonSuccess> {
        EditText mobileField;

        PrefillMobileTask(EditText mobileField) {
            this.mobileField = mobileField;
        }

        @Override
        protected SonSuccess doInBackground(Void ... params) {
            return ApiService.getInstance().ping();
        }

        @Override
        protected void onWarnings(List<String> result) {
        }

        @Override
        protected void onFailure(SonSuccess result) {
            //nothing  to do
        }

        @Override
        protected void onSuccess(SonSuccess result) {
            // Skips view updates once the activity is finishing, because the task can complete
            // after the user has left.
            if (isFinishing())
                return;


            // Only a non-null, non-empty detail overwrites the field. An empty string leaves any
            // typed text in place.
            if (result != null && result.getErrorDetail()!=null && !result.getErrorDetail().isEmpty()){
                if (mobileField !=null){
                    mobileField.setText(result.getErrorDetail());
                    mobileField.setSelection(mobileField.getText().length());
                }
            }

        }
    }

    /**
     * Only the first message is displayed, since the screen has a single error view. A null or
     * empty list shows nothing and does not clear an earlier error.
     */
    private void showErrors(List<String> errors) {
        if (errors != null && errors.size() > 0)
            showError(errors.get(0));
    }

    /**
     * Toggles the overlay that covers the form while a request runs. Tasks turn it on in
     * onPreExecute and off in both onSuccess and onFailure.
     */
    private void showProgress(boolean progress) {
        View progressLayout = findViewById(R.id.progressOnscreen);
        progressLayout.setVisibility(progress ? View.VISIBLE : View.GONE);
    }

    /**
     * Signs in as an existing user name. The phone number and code are read again from their
     * fields, which stay filled though hidden in the user-name step.
     */
    private void signInWithUsername(String username) {
        if (currentTask != null)
            currentTask.cancel(true);

        currentTask = new SignInWithUsernameTask(mobileField.getText().toString().trim(),
                otpField.getText().toString().trim(), username);
        currentTask.execute();
    }

    /**
     * Sends login with the chosen user name and no email. On success an account is added only when
     * the response carries both a ticket and a user name. Otherwise the progress overlay just
     * disappears and the user stays on this step.
     */
    private class SignInWithUsernameTask extends SonSuccessTask<Void, Void, SonSign> {
        String mobile;
        String otp;
        String username;

        SignInWithUsernameTask(String mobile, String otp, String username) {
            this.otp = otp;
            this.mobile = mobile;
            this.username = username;
        }

        @Override
        protected SonSign doInBackground(Void ... params) {
            // The cloud-messaging registration id is sent with every login call so the server can
            // reach this device.
            return ApiService.getInstance().login(mobile, otp, username, null,
                    CloudMessagingHelper.getRegistrationId());
        }

        @Override
        protected void onWarnings(List<String> result) {
        }

        @Override
        protected void onFailure(SonSign result) {
            if (isFinishing())
                return;
            showProgress(false);
            // GeneralUtil turns the failed response into displayable text. The same call is used
            // by every failing task here.
            showError(GeneralUtil.getErrorMessage(SignInUpActivity.this, result));
        }

        @Override
        protected void onSuccess(SonSign result) {
            if (isFinishing())
                return;

            showProgress(false);

            // Both fields are required before AccountUtil.addAccount is called. The activity's own
            // intent extras are passed with the result.
            if (result.getTicket() != null && result.getUserName() != null) {
                AccountUtil.addAccount(result, getIntent().getExtras());
            }
        }

        @Override
        protected void onPreExecute() {
            showProgress(true);
        }
    }

    /**
     * Passing null hides the error view and clears its text. Any message makes the view visible
     * and scrolls the form to the top, so the error is seen even when the user had scrolled down
     * to the buttons.
     */
    private void showError(String error) {
        TextView textError = (TextView) findViewById(R.id.textError);
        textError.setVisibility(error != null ? View.VISIBLE : View.GONE);
        textError.setText(error != null ? error : "");
        if(error != null)
            ((NestedScrollView)findViewById(R.id.login_scroller)).scrollTo(0, 0);

    }

    /**
     * Registers a new user name for the verified phone number. It is used only from the
     * choose-user-name step, after the user name has passed the pattern check in onNextClick.
     */
    private void signUp() {
        if (currentTask != null)
            currentTask.cancel(true);

        currentTask = new SignUpTask(mobileField.getText().toString().trim(),
                otpField.getText().toString().trim(),
                usernameField.getText().toString().trim(), emailField.getText().toString()
                .trim());

        currentTask.execute();
    }

    /**
     * Despite the field name, password holds the one-time code from the code field. It goes to the
     * same login endpoint as the other sign tasks, this time with the new user name and the email.
     */
    private class SignUpTask extends SonSuccessTask<Void, Void, SonSign> {
        String mobile;
        String password;
        String username;
        String email;

        SignUpTask(String mobile, String password, String username, String email) {
            this.password = password;
            this.mobile = mobile;
            this.username = username;
            this.email = email;
        }

        @Override
        protected SonSign doInBackground(Void ... params) {
            return ApiService.getInstance().login(mobile, password, username,
                    email.length() > 0 ? email : null, CloudMessagingHelper.getRegistrationId());
        }

        @Override
        protected void onFailure(SonSign result) {
            if (isFinishing())
                return;
            showProgress(false);
            showError(GeneralUtil.getErrorMessage(SignInUpActivity.this, result));
        }

        @Override
        protected void onSuccess(SonSign result) {
            if (isFinishing())
                return;

            showProgress(false);

            // As in SignInWithUsernameTask, the account is stored only when the response has both
            // a ticket and a user name.
            if (result.getTicket() != null && result.getUserName() != null) {
                AccountUtil.addAccount(result, getIntent().getExtras());
            }
        }

        @Override
        protected void onPreExecute() {
            showProgress(true);
        }

        @Override
        protected void onWarnings(List<String> result) {
        }

    }

    /**
     * Handles the Next button for the current step. It first clears any shown error, then
     * validates only the input belonging to that step, and starts the matching request only when
     * validation produced no message.
     */
    private void onNextClick() {
        showError(null);
        int stateIndex = -1;
        switch (state) {
            case STATE_PHONE_NO: stateIndex = 0; break;
            case STATE_OTP: stateIndex = 1; break;
            case STATE_USERNAME_LIST: stateIndex = 2; break;
            case STATE_CHOSE_USERNAME: stateIndex = 3; break;
        }

        List<String> errors;
        switch (stateIndex) {
            case 0:
                errors = new ArrayList<String>();
                // An empty field gets the "required" message. A non-empty value that
                // GeneralUtil.isMobileNumber rejects after trimming gets the "invalid" message
                // instead. At most one message is added.
                if (TextUtils.isEmpty(mobileField.getText())) {
                    errors.add(getString(R.string.mobile_no_required));
                } else if (!GeneralUtil.isMobileNumber(mobileField.getText().toString()
                        .trim()))
                    errors.add(getString(R.string.msg_invalid_mobile_no));

                if (errors.size() > 0) {
                    showErrors(errors);
                    return;
                }

                // Hides the soft keyboard before the request, so the progress overlay and the next
                // step are not covered.
                GeneralUtil.hideKeyboard(getWindow().getDecorView());

                requestOtp();
                break;

            case 1:
                errors = new ArrayList<String>();
                // Only emptiness is checked here. The code's length and format are left to the
                // server's login response.
                if (TextUtils.isEmpty(otpField.getText())) {
                    errors.add(getString(R.string.otp_required));
                }

                if (errors.size() > 0) {
                    showErrors(errors);
                    return;
                }

                GeneralUtil.hideKeyboard(getWindow().getDecorView());

                verifyOtp();
                break;

            case 2:
                // Finds the first selected option. The row click handler allows at most one. When
                // nothing is selected the click does nothing and shows no error.
                UserNameOption option = null;
                for (UserNameOption it : getUsernameAdapter().getItems()) {
                    if (it.isSelected()) {
                        option = it;
                        break;
                    }
                }
                if (option != null)
                    signInWithUsername(option.displayName);
                break;

            case 3:
                errors = new ArrayList<String>();

                String username = usernameField.getText().toString().trim();
                // Requires a letter followed by 5 to 14 letters or digits, 6 to 15 characters in
                // all. For example, "ali123" passes, "ali12" is too short, and "1alice" fails
                // because it starts with a digit.
                if (!username.matches("^[a-zA-Z][a-zA-Z0-9]{5,14}$"))
                    errors.add(app.util.DeviceUtils.toPersianDigits(getString(R.string.msg_invalid_username)));

                if (errors.size() > 0) {
                    showErrors(errors);
                    return;
                }

                signUp();
                break;
        }
    }

    /**
     * Repeats the phone-number checks from the first step, because the number is sent again. A
     * resend in the code step therefore still needs a valid number in the hidden phone field.
     */
    private void onResendClick() {
        List<String> errors = new ArrayList<String>();
        if (TextUtils.isEmpty(mobileField.getText())) {
            errors.add(getString(R.string.mobile_no_required));
        } else if (!GeneralUtil.isMobileNumber(mobileField.getText().toString()
                .trim())) {
            errors.add(getString(R.string.msg_invalid_mobile_no));
        }

        if (errors.size() > 0) {
            showErrors(errors);
            return;
        }

        GeneralUtil.hideKeyboard(getWindow().getDecorView());

        requestOtp();
    }

    /**
     * Requests a code for the number. The task's onPreExecute also restarts the SMS retriever, so
     * a resend re-arms automatic code entry.
     */
    private void requestOtp() {
        if (currentTask != null)
            currentTask.cancel(true);

        currentTask = new RequestOtpTask(mobileField.getText().toString().trim());
        currentTask.execute();
    }

    /**
     * Calls getSignStatus for the number. On success it moves to the code step, which disables the
     * resend button, and then starts the two-minute countdown that will re-enable it.
     */
    private class RequestOtpTask extends SonSuccessTask<Void, Void, SonSign> {
        String mobile;

        RequestOtpTask(String mobile) {
            this.mobile = mobile;
        }

        @Override
        protected SonSign doInBackground(Void ... params) {
            return ApiService.getInstance().getSignStatus(mobile);
        }

        @Override
        protected void onFailure(SonSign result) {
            if (isFinishing())
                return;
            showProgress(false);
            showError(GeneralUtil.getErrorMessage(SignInUpActivity.this, result));
        }

        @Override
        protected void onSuccess(SonSign result) {
            if (isFinishing())
                return;
            showProgress(false);
            // The state is changed before updateViewState, which reads it to choose the layout.
            state = STATE_OTP;
            updateViewState();
            startOtpCountdown();
        }

        @Override
        protected void onPreExecute() {
            registerSmsReceiver();
            showProgress(true);
        }

        @Override
        protected void onWarnings(List<String> result) {
        }

    }

    /**
     * Stops the countdown before verifying. If verification fails while the resend button is still
     * disabled, VerifyOtpTask's onFailure starts a fresh countdown.
     */
    private void verifyOtp() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }

        if (currentTask != null)
            currentTask.cancel(true);

        currentTask = new VerifyOtpTask(mobileField.getText().toString().trim(),
                otpField.getText().toString().trim());
        currentTask.execute();
    }

    /**
     * Sends login with the phone number and code but no user name. The outcome chooses the next
     * step: a list of user names, a direct sign-in, or choosing a new user name.
     */
    private class VerifyOtpTask extends SonSuccessTask<Void, Void, SonSign> {
        String mobile;
        String otp;

        VerifyOtpTask(String mobile, String otp) {
            this.otp = otp;
            this.mobile = mobile;
        }

        @Override
        protected SonSign doInBackground(Void ... params) {
            return ApiService.getInstance().login(mobile, otp, null, null,
                    CloudMessagingHelper.getRegistrationId());
        }

        @Override
        protected void onFailure(SonSign result) {
            if (isFinishing())
                return;
            showProgress(false);
            // Error code 169 is not shown as an error. It moves the flow to the step where a new
            // user name is chosen.
            if (result.getErrorCode() == 169) {
                state = STATE_CHOSE_USERNAME;
                updateViewState();
            } else {
                showError(GeneralUtil.getErrorMessage(SignInUpActivity.this, result));
                // A disabled resend button means the countdown had not finished when verifyOtp
                // cancelled it, so a new full countdown is started. If the button was already
                // enabled, it stays enabled.
                if (!resendButton.isEnabled())
                    startOtpCountdown();
            }
        }

        @Override
        protected void onSuccess(SonSign result) {
            if (isFinishing())
                return;
            showProgress(false);
            // A non-empty user-name list wins over a ticket. The response is kept in pendingSign
            // before updateViewState, because the list step builds its adapter from it.
            if (result.getUserNames() != null && result.getUserNames().size() > 0) {
                pendingSign = result;
                state = STATE_USERNAME_LIST;
                updateViewState();
            } else if (result.getTicket() != null && result.getUserName() != null) {
                AccountUtil.addAccount(result, getIntent().getExtras());
            }
        }

        @Override
        protected void onPreExecute() {
            showProgress(true);
        }

        @Override
        protected void onWarnings(List<String> result) {
        }

    }

    private void startOtpCountdown() {
        // Runs for 120000 ms with a tick every 1000 ms, so the resend button is disabled for two
        // minutes after each start. The new timer replaces the field without cancelling a previous
        // one.
        countDownTimer = new CountDownTimer(120000, 1000) { // adjust the milli
            // seconds here
            public void onTick(long millisUntilFinished) {
                try {
                    resendButton.setText(String.format(Locale.US, getString(R.string.resend_otp_time),
                            app.util.DeviceUtils.toPersianDigits(app.util.DeviceUtils.toPersianDigits(String
                                    .format(Locale.US, "%02d : %d",
                                            TimeUnit.MILLISECONDS
                                                    .toSeconds(millisUntilFinished)
                                                    - TimeUnit.MINUTES
                                                    .toSeconds(TimeUnit.MILLISECONDS
                                                            .toMinutes(millisUntilFinished)),
                                            TimeUnit.MILLISECONDS
                                                    .toMinutes(millisUntilFinished))))));
                } catch (Exception ex) {
                    logger.error("unable to notify countDown", ex);
                }
            }

            // Restores the active look and text of the resend button and enables it. The text
            // colour depends on whether the marketId string equals "2".
            public void onFinish() {
                try {
                    resendButton.setBackgroundResource(R.drawable.global_bg_btn );
                    if (getString(R.string.marketId).equals("2")) {
                        resendButton.setTextColor(ContextCompat.getColor(SignInUpActivity.this, R.color.title_color));

                    } else {
                        resendButton.setTextColor(ContextCompat.getColor(SignInUpActivity.this, R.color.global_first_color));

                    }
                    resendButton.setText(R.string.resend_otp);
                    resendButton.setEnabled(true);
                } catch (Exception ex) {
                    logger.error("unable to notify countDown", ex);
                }
            }
        }.start();
    }

    /**
     * Starts the Play services SMS retriever. Only after it starts successfully is otpReceiver
     * registered for "SET_OTP_CODE", guarded by the app's receiver permission.
     */
    private void registerSmsReceiver() {
        com.google.android.gms.tasks.Task<Void> task = com.google.android.gms.auth.api.phone.SmsRetriever.getClient(this).startSmsRetriever();

        task.addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                // Unregistering first means repeated code requests never register the same
                // receiver twice.
                GeneralUtil.unregisterSafely(SignInUpActivity.this, otpReceiver);
                registerReceiver(otpReceiver, new IntentFilter("SET_OTP_CODE"),
                        JHubApp.me.getReceiverPermission(), null);
            }
        });

        task.addOnFailureListener(new com.google.android.gms.tasks.OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // If the retriever cannot start, the receiver is removed and the user types the
                // code by hand.
                GeneralUtil.unregisterSafely(SignInUpActivity.this, otpReceiver);
            }
        });
    }

    /**
     * Shows exactly one step layout and hides the others, based on state, and adjusts the Next
     * button text. The agreement block appears only in the phone step, and the resend button only
     * in the code step.
     */
    private void updateViewState() {
        int stateIndex = -1;
        switch (state) {
            case STATE_PHONE_NO: stateIndex = 0; break;
            case STATE_OTP: stateIndex = 1; break;
            case STATE_USERNAME_LIST: stateIndex = 2; break;
            case STATE_CHOSE_USERNAME: stateIndex = 3; break;
        }

        switch (stateIndex) {
            case 0:
                phoneLayout.setVisibility(View.VISIBLE);
                agreementLayout.setVisibility(View.VISIBLE);
                otpLayout.setVisibility(View.GONE);
                resendButton.setVisibility(View.GONE);
                usernameLayout.setVisibility(View.GONE);
                chooseUsernameLayout.setVisibility(View.GONE);
                nextButton.setText(R.string.continue_);
                break;
            case 1:
                otpLayout.setVisibility(View.VISIBLE);
                resendButton.setVisibility(View.VISIBLE);
                // Each entry into the code step disables and greys the resend button. Only the
                // countdown's onFinish enables it again.
                resendButton.setEnabled(false);
                resendButton.setBackgroundResource(R.drawable.btn_diactive);
                resendButton.setTextColor(ContextCompat.getColor(this, R.color.gray_500));

                phoneLayout.setVisibility(View.GONE);
                agreementLayout.setVisibility(View.GONE);
                usernameLayout.setVisibility(View.GONE);
                chooseUsernameLayout.setVisibility(View.GONE);
                nextButton.setText(R.string.ok);

                TextView otpDecription = (TextView)findViewById(R.id.otp_sent);
                // The sent-code message includes the typed phone number with digits converted for
                // display.
                otpDecription.setText(String.format(Locale.US, getString(R.string.otp_sent),
                        app.util.DeviceUtils.toPersianDigits(mobileField.getText().toString())));
                break;
            case 2:
                titleText.setText(R.string.sign_in);
                usernameLayout.setVisibility(View.VISIBLE);
                phoneLayout.setVisibility(View.GONE);
                agreementLayout.setVisibility(View.GONE);
                otpLayout.setVisibility(View.GONE);
                resendButton.setVisibility(View.GONE);
                chooseUsernameLayout.setVisibility(View.GONE);
                nextButton.setText(R.string.ok);
                TextView chooseUsernameDescription = (TextView)findViewById(R.id.chose_username);
                chooseUsernameDescription.setText(String.format(Locale.US, getString(R.string.username_list),
                        app.util.DeviceUtils.toPersianDigits(mobileField.getText().toString())));
                // A new adapter is built from pendingSign each time, so every option starts
                // unselected. A null pendingSign here would throw, which is why VerifyOtpTask sets
                // it first.
                UserNameAdapter adapter = new UserNameAdapter(pendingSign.getUserNames());
                AutofitGridRecyclerView recyclerView = getRecyclerView();
                // The list's own vertical scrolling is disabled and nested scrolling turned off,
                // so the surrounding NestedScrollView scrolls the whole form with the list inside
                // it.
                recyclerView.setLayoutManager(new LinearLayoutManager(this) {
                    @Override
                    public boolean canScrollVertically() {
                        return false;
                    }
                });
                recyclerView.setAdapter(adapter);
                recyclerView.setNestedScrollingEnabled(false);
                // The cache size equals the number of user names, so every row's view is kept
                // rather than recycled.
                recyclerView.setItemViewCacheSize(pendingSign.getUserNames().size());
                break;
            case 3:
                titleText.setText(R.string.sign_out);
                chooseUsernameLayout.setVisibility(View.VISIBLE);
                phoneLayout.setVisibility(View.GONE);
                agreementLayout.setVisibility(View.GONE);
                otpLayout.setVisibility(View.GONE);
                resendButton.setVisibility(View.GONE);
                usernameLayout.setVisibility(View.GONE);
                nextButton.setText(R.string.ok);
                break;
        }
    }

    /** Sign response whose user names are offered for selection */
    private SonSign pendingSign;

    /**
     * One selectable row in the user-name list. name and displayName start equal, and selected
     * starts false.
     */
    private class UserNameOption {

        private String name;
        private String displayName;

        private boolean selected;

        public UserNameOption(String name) {
            this.name = name;
            this.displayName = name;
            selected = false;
        }

        public String getName() {
            return name;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        public boolean isSelected() {
            return selected;
        }
    }

    /**
     * Binds one row. A click on the row's card selector toggles its option and clears every other
     * option, so at most one option is selected.
     */
    protected class UserNameHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private CustomCheckedTextView checkView;
        private View selectorView;
        private UserNameOption item;

        private UserNameHolder(View itemView) {
            super(itemView);
            checkView = (CustomCheckedTextView) itemView.findViewById(R.id.textTitle);
            selectorView = itemView.findViewById(R.id.cardSelector);
            selectorView.setOnClickListener(this);
            // Looks up the theme's single-choice indicator. If the theme has none, getResourceId
            // returns the -1 default and the check view keeps its own check mark.
            int[] attrs = new int[]{android.R.attr.listChoiceIndicatorSingle};
            TypedArray ta = getTheme().obtainStyledAttributes(attrs);
            int checkMarkResource = ta.getResourceId(0, -1);
            if(checkMarkResource != -1) {
                checkView.setCheckMarkDrawable(android.support.v7.content.res.AppCompatResources.getDrawable(SignInUpActivity.this, checkMarkResource));
            }
            // The TypedArray must be recycled once its value has been read.
            ta.recycle();
        }

        public void setItem(UserNameOption item) {
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            // The new value is computed before all options are cleared. For example, with A
            // selected, clicking A leaves none selected. Clicking B clears A and selects B.
            boolean newValue = !item.isSelected();
            for (UserNameOption it : getUsernameAdapter().getItems()) {
                it.setSelected(false);
            }
            item.setSelected(newValue);
            checkView.setChecked(newValue);
            // Rebinds all rows so the other rows' check marks match the cleared options.
            getUsernameAdapter().notifyDataSetChanged();
        }

    }

    /**
     * Wraps each user name in an unselected UserNameOption. getItems returns the live list, which
     * the click handler and onNextClick read.
     */
    private class UserNameAdapter extends RecyclerView.Adapter<UserNameHolder> {

        protected List<UserNameOption> items = new ArrayList<>();

        public UserNameAdapter(List<String> items) {
            List<UserNameOption> options = new ArrayList<>();
            for (String it : items) {
                options.add(new UserNameOption(it));
            }
            this.items = options;
        }


        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public UserNameHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_username,
                    parent, false);
            return new UserNameHolder(itemView);
        }

        @Override
        public void onBindViewHolder(UserNameHolder holder, int position) {
            UserNameOption item = items.get(position);
            holder.setItem(item);
            holder.checkView.setText(item.getName());
            boolean checked = item.isSelected();
            holder.checkView.setChecked(checked);
        }

        public List<UserNameOption> getItems() {
            return items;
        }

    }

    /**
     * Valid only after the user-name step has set the adapter. Before that the adapter is null and
     * the cast result is null.
     */
    protected UserNameAdapter getUsernameAdapter(){
        return (UserNameAdapter) ((RecyclerView) getRecyclerView()).getAdapter();
    }

    protected AutofitGridRecyclerView getRecyclerView() {
        return (AutofitGridRecyclerView) findViewById(R.id.recycler_view);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView, so the inflated views use
        // it.
        setTheme(R.style.global);
        super.onCreate(savedInstanceState);

        ThemedActivityHelper.setTranslucentStatus(this);

        setContentView(R.layout.sign_in_up_activity);

        titleText = (TextView) findViewById(R.id.textTitle);
        titleText.setText(R.string.sign_in_up);


        findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
        findViewById(R.id.btnBack).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });

        resendButton = (Button) findViewById(R.id.btnResend);
        resendButton.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        onResendClick();
                    }
                });

        nextButton = (Button) findViewById(R.id.btnNext);
        nextButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onNextClick();
                    }
                });

        agreementText = (TextView) findViewById(R.id.textAgreement);
        ugcAgreementText = (TextView) findViewById(R.id.ugcAgreement);
        agreementLayout = (LinearLayout) findViewById(R.id.agreement);
        phoneLayout = (LinearLayout) findViewById(R.id.state_phone);
        otpLayout = (LinearLayout) findViewById(R.id.state_otp);
        usernameLayout = (LinearLayout) findViewById(R.id.state_username);
        chooseUsernameLayout = (LinearLayout) findViewById(R.id.state_chose_username);

        // The agreement text is built from a string resource plus an HTML link, and rendered with
        // Html2.fromHtml.
        agreementText
                .setText(app.html.Html2
                        .fromHtml(
                                this,
                                getString(
                                        R.string.sighUp_in_parshub)
                                        + "        <a href='parshub://help?title=title&html=html/signup_terms.html'>"
                                        + "            شرایط عمومی استفاده از خدمات و سیاست حفظ حریم خصوصی کاربران"
                                        + "        </a>        است.",
                                63));
        agreementText.setLinksClickable(true);
        // A click anywhere on the text opens HelpActivity with the signup terms asset, whatever
        // the embedded link says.
        agreementText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent helpIntent = new Intent(SignInUpActivity.this, HelpActivity.class);
                helpIntent.putExtra("PARAM_TITLE", getString(R.string.parshub_signup_rules));
                helpIntent.putExtra("PARAM_ASSET_RES", "html/signup_terms.html");

                startActivity(helpIntent);
            }
        });

        // The extra user-content agreement is shown only when the marketId string equals "2".
        // Otherwise its view is hidden.
        if (getString(R.string.marketId).equals("2")) {
            ugcAgreementText
                    .setText(app.html.Html2
                            .fromHtml(
                                    this,
                                    getString(
                                            R.string.sighUp_in_parshub)
                                            + "        <a href='parshub://help?title=title&html=html/ugc_terms.html'>"
                                            + "            شرایط اختصاصی استفاده از خدمات"
                                            + "        </a>        است.",
                                    63));
            ugcAgreementText.setLinksClickable(true);
            ugcAgreementText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent helpIntent = new Intent(SignInUpActivity.this, HelpActivity.class);
                    helpIntent.putExtra("PARAM_TITLE", getString(R.string.parshub_signup_rules));
                    helpIntent.putExtra("PARAM_ASSET_RES", "html/ugc_terms.html");
                    startActivity(helpIntent);
                }
            });
        } else {
            ugcAgreementText.setVisibility(View.GONE);
        }

        mobileField = (EditText) findViewById(R.id.mobileNo);
        // Puts the cursor at the end of any text the layout provides in the phone field.
        mobileField.setSelection(mobileField.getText().length());
        otpField = (EditText) findViewById(R.id.otpNo);
        usernameField = (EditText) findViewById(R.id.userName);
        emailField = (EditText) findViewById(R.id.email);

        // The starting step is set before updateViewState, which runs last because it needs every
        // view field found above.
        state = STATE_PHONE_NO;
        if (getString(R.string.marketId).equals("2")) {
            prefillMobileNo(mobileField);
        }

        updateViewState();
    }

    @Override
    protected void onDestroy() {
        // Cancels the countdown so no tick or finish callback touches the resend button after
        // destruction.
        super.onDestroy();
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }

        // unregisterSafely is used for both receivers, since either may never have been
        // registered.
        GeneralUtil.unregisterSafely(this, finishReceiver);
        GeneralUtil.unregisterSafely(this, otpReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The finish receiver is registered on every resume, with the app's receiver permission,
        // so only permitted senders can close this screen.
        registerReceiver(finishReceiver, new IntentFilter(
                        "net.melsafen.jhub.SIGNIN"),
                JHubApp.me.getReceiverPermission(),
                null);

        // A signed-in account skips this flow. The pending request is cancelled, the profile
        // screen is opened, and this activity finishes.
        if (AccountUtil.getAccount() != null) {
            if (currentTask != null)
                currentTask.cancel(true);
            startActivity(new Intent(this, ProfileSlidingTabsActivity.class));
            finish();
        }
    }
}
