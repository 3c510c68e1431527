/*
 * Reads a mobile number and an optional error text from the intent and shows them in a dimmed,
 * dialog-like window. Confirming runs RecoverTask, which sends the number to
 * ApiService.getSignStatus in the background. On success an alert shows the server's error detail,
 * and dismissing it closes the screen; on failure an error line appears and the user can confirm
 * again. If an account exists when the screen resumes, any running task is cancelled and the
 * screen closes.
 */
package net.melsafen.jhub.jstore.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.service.ApiService;
import app.track.ViewTracker;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.util.SonSuccessTask;
import net.melsafen.jhub.util.DialogPal;
import net.melsafen.jhub.util.AccountUtil;
import app.log.LoggerFactory;
/**
 * Dialog-style screen that asks the server to text a sign-in code (ws/account/reqOTP) to the mobile number
 * passed in the intent.
 */
public class RecoverByTelActivity extends Activity implements View.OnClickListener {

    LoggerFactory.TagLogger logger = LoggerFactory.getInstance().getLogger("RecoverByTelActivity");
    private String mobileNumber;

    private RecoverTask recoverTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window behind is dimmed to 0.7 before super.onCreate, so the previous screen shows
        // darkened under this one.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().getAttributes().dimAmount = 0.7f;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.recover_by_tel_activity);
        ViewTracker.trackView(this, this.getClass().getSimpleName());
        // The launching intent must carry extras, or getExtras returns null and this line throws.
        mobileNumber = getIntent().getExtras().getString("mobileNumber");
        String errorMsg = getIntent().getExtras().getString("error");
        if (errorMsg == null || errorMsg.length()==0)
            errorMsg = getString(R.string.error_mobile_number_in_user_conform_recover);

        ((TextView) findViewById(R.id.dialogpal_title)).setText(R.string.recovery);
        // The message is built in code around the number, so it stays in that one language
        // whatever the device locale.
        String messageText =
            "لینک بازنشانی گذرواژه به شماره تلفن " + mobileNumber + " ارسال خواهد شد.";
        showError(errorMsg);
        ((TextView) findViewById(R.id.dialogpal_message)).setText(messageText);

        ((Button) findViewById(R.id.btnSave)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startRecovery();
            }
        });
        ((Button) findViewById(R.id.btnCancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onBackPressed() {
        // Cancels the task before super.onBackPressed finishes the activity, so no result arrives
        // for a closing screen.
        if (recoverTask != null) recoverTask.cancel(true);

        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A logged-in user no longer needs recovery
        if (AccountUtil.getAccount() != null) {
            // Cancels the pending request before closing, since its result is no longer needed.
            if (recoverTask != null) recoverTask.cancel(true);
            finish();
        }

    }

    private void startRecovery() {
        showError(null);

        // Only one request runs at a time; an earlier one is cancelled before a new task is
        // started.
        if (recoverTask != null) recoverTask.cancel(true);
        recoverTask = new RecoverTask();
        recoverTask.execute();
    }

    /**
     * Disables the save button while a request runs, so repeated taps cannot send duplicates, and
     * shows the spinner meanwhile.
     */
    private void setBusy(boolean busy) {
        findViewById(R.id.btnSave).setEnabled(!busy);
        findViewById(R.id.progressOnscreen).setVisibility(busy ? View.VISIBLE : View.GONE);
    }

    private void showError(String errMsg) {
        TextView txt = (TextView) findViewById(R.id.dialogpal_message_error);
        // A null message is ignored, so the view keeps its earlier text and visibility.
        if (errMsg != null) {
            txt.setText(errMsg);
            txt.setVisibility(View.VISIBLE);
        }
    }

    private class RecoverTask extends SonSuccessTask<Void, Void, SonSuccess> {

        @Override
        protected SonSuccess doInBackground(Void... params) {
            // Runs off the main thread; the returned result is handed to onSuccess or onFailure.
            return ApiService.getInstance().getSignStatus(mobileNumber);
        }

        @Override
        protected void onSuccess(SonSuccess result) {
            if (!isFinishing()) {
                setBusy(false);
                // The server's error detail is the body of the alert, and dismissing the alert
                // closes the screen.
                DialogPal.showAlert(
                    RecoverByTelActivity.this, getString(R.string.recovery), result
                        .getErrorDetail(), new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    });
            }
        }

        @Override
        protected void onFailure(SonSuccess result) {
            if (!isFinishing()) {
                setBusy(false);
                // GeneralUtil turns the failed result into a readable message; the screen stays
                // open for another try.
                showError(GeneralUtil.getErrorMessage(RecoverByTelActivity.this, result));
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the request is sent.
            setBusy(true);
        }
    }

}
