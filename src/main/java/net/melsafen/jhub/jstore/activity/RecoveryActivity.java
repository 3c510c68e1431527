/*
 * Lets the user ask for password recovery by mobile number on a form screen. At start initViews
 * fills the number field from a value fetched from the server; on submit the form is checked and
 * two service calls run in turn, first checking the number and then requesting recovery, with the
 * server's reply shown in a dialog whose dismissal closes the screen. All background work goes
 * through the single currentTask field, and each new task cancels the one before it so that only
 * one runs at a time.
 */
package net.melsafen.jhub.jstore.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;

import net.melsafen.form.FormActivity;
import net.melsafen.form.FormConfig;
import net.melsafen.jhub.R;
import net.melsafen.jhub.font.FontHelper;
import net.melsafen.jhub.jstore.forms.RecoveryForm;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.service.ServiceClient;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.util.DialogPal;
import net.melsafen.jhub.util.ServiceTask;
import app.log.LoggerFactory;
@FormConfig(themeId = -1, layoutId = R.layout.recovery_activity, titleId = -1, headerId = -1, cancelButtonId = -1, resetButtonId = -1, progressId = -1, submitButtonId = R.id.btnSendGetAccountsByNumber, closeOnSubmit = false)
public class RecoveryActivity extends FormActivity
{

    private LoggerFactory.TagLogger logger = LoggerFactory.getInstance().getLogger("RecoveryActivity");
    /**
     * Running task, kept so it can be cancelled before the next starts or when the user backs out.
     */
    private ServiceTask<Void, Void, ? extends SonSuccess> currentTask;
    private EditText mobileInput;

    /**
     * Spinner and submit button change together, so the form cannot be sent again while a request
     * runs.
     */
    private void setProgressVisible(boolean visible)
    {
        this.findViewById(R.id.progressOnscreen).setVisibility(visible ? View.VISIBLE : View.GONE);
        this.findViewById(R.id.btnSendGetAccountsByNumber).setEnabled(!visible);
    }

    private void loadMobileNo(String formMobileNo)
    {
        if(currentTask != null)
            currentTask.cancel(true);
        currentTask = new LoadMobileTask(formMobileNo);
        currentTask.execute();
    }

    private void sendRecovery(String mobileNo)
    {
        // Progress is cleared here and turned back on by SendRecoveryTask's onPreExecute once the
        // task starts.
        setProgressVisible(false);
        showError(null);
        if(currentTask != null)
            currentTask.cancel(true);
        currentTask = new SendRecoveryTask(mobileNo);
        currentTask.execute();
    }

    private void confirmRecovery(String mobileNo)
    {
        if(currentTask != null)
            currentTask.cancel(true);
        currentTask = new RecoveryResultTask(mobileNo);
        currentTask.execute();
    }

    private void showError(String error)
    {
        TextView errorView = ((TextView) findViewById(R.id.textError));
        // A null error hides the view and empties its text.
        errorView.setVisibility(error == null ? View.GONE : View.VISIBLE);
        errorView.setText(error == null ? "" : error);
    }

    private void submitForm()
    {
        // Hides the soft keyboard before checking; the service may come back null, so it is
        // checked first.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if(imm != null)
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        RecoveryForm form = new RecoveryForm(this);
        form.populateToBean();
        List<String> errors = form.getErrors();
        // The number format is checked only when something was entered; an empty value adds no
        // message here.
        String mobileNo = form.getMobileNo();
        // check mobile no
        if(mobileNo != null && mobileNo.length() > 0 && !GeneralUtil.isValidMobileNo(mobileNo))
            errors.add(getString(R.string.msg_invalid_mobile_no));

        // On any error only the first message is shown (see showErrors) and no request is sent.
        if(form.getErrors().size() > 0)
        {
            showErrors(form.getErrors());
            return;
        }
        sendRecovery(mobileNo);
    }

    @Override
    protected void initViews(Bundle savedInstanceState)
    {
        ((TextView) findViewById(R.id.textTitle)).setText(R.string.recover_password);
        this.findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
        this.findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        mobileInput = (EditText) findViewById(R.id.editMobileNo);
        // Moves the cursor to the end of any text already in the field.
        mobileInput.setSelection(mobileInput.getText().length());

        // Starts fetching a saved number at once; the field changes only if the server returns
        // one.
        loadMobileNo(mobileInput.getText().toString());
    }

    @Override
    protected void showErrors(List<String> messages)
    {
        // Only the first message is shown; a null or empty list changes nothing.
        if(messages != null && messages.size() > 0)
        {
            showError(messages.get(0));
        }
    }

    @Override
    protected void onSubmit()
    {
        showError(null);
        submitForm();
    }

    @Override
    protected Class<? extends Activity> getNextActivity()
    {
        return null;
    }

    @Override
    public void onBackPressed()
    {
        // Cancels the pending task before leaving the screen.
        if(currentTask != null)
            currentTask.cancel(true);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ThemedActivityHelper.prepare(this);
        FontHelper.apply(this, this);
    }

    private class LoadMobileTask extends ServiceTask<Void, Void, SonSuccess>
    {
        String mobileNo;

        LoadMobileTask(String mobileNo)
        {
            this.mobileNo = mobileNo;
        }

        protected SonSuccess fetchSavedMobile(Void[] voids)
        {
            return ServiceClient.getInstance().getSavedMobileNo();
        }

        /**
         * Lookup errors are ignored and leave the field as it is.
         */
        @Override
        protected void onErrors(List<String> errorCodes)
        {

        }

        @Override
        protected void onSuccess(SonSuccess savedMobile)
        {
            // The saved number comes in the response's error-detail field, and the input is
            // overwritten only when that text is non-empty.
            if(savedMobile != null && savedMobile.getErrorDetail() != null && !savedMobile.getErrorDetail().isEmpty() && mobileInput != null)
                mobileInput.setText(savedMobile.getErrorDetail());
        }

        @Override
        protected void onFailure(SonSuccess response)
        {
        }

        @Override
        protected SonSuccess doInBackground(Void... params)
        {
            return fetchSavedMobile(params);
        }

    }

    private class SendRecoveryTask extends ServiceTask<Void, Void, SonSuccess>
    {
        protected String mobileNo;

        SendRecoveryTask(String mobileNo)
        {
            this.mobileNo = mobileNo;
        }

        protected SonSuccess fetchRecovery(Void[] voids)
        {
            return ServiceClient.getInstance().checkMobileNo(mobileNo);
        }

        @Override
        protected void onErrors(List<String> errorCodes)
        {

        }

        @Override
        protected void onSuccess(SonSuccess response)
        {
            // Nothing more runs once the screen is closing; otherwise the checked number goes on
            // to the recovery request, with the spinner still on.
            if(isFinishing())
                return;
            confirmRecovery(mobileNo);
        }

        @Override
        protected void onFailure(SonSuccess response)
        {
            // Re-enables the form and shows the server's error text; RecoveryResultTask inherits
            // this handling.
            setProgressVisible(false);
            showError(GeneralUtil.getErrorMessage(RecoveryActivity.this, response));
        }

        @Override
        protected SonSuccess doInBackground(Void... params)
        {
            return fetchRecovery(params);
        }

        @Override
        protected void onPreExecute()
        {
            setProgressVisible(true);
        }

    }

    /**
     * Second step of the chain: it keeps the parent's failure handling and replaces only the
     * service call, the start and the success handling.
     */
    private class RecoveryResultTask extends SendRecoveryTask
    {
        RecoveryResultTask(String mobileNo)
        {
            super(mobileNo);
        }

        /**
         * Left empty so the spinner and disabled button from the first step stay until this call
         * ends.
         */
        @Override
        protected void onPreExecute()
        {
        }

        @Override
        protected SonSuccess fetchRecovery(Void[] voids)
        {
            return ServiceClient.getInstance().recoverPassword(mobileNo);
        }

        @Override
        protected void onSuccess(SonSuccess response)
        {
            if(isFinishing())
                return;
            setProgressVisible(false);
            // Shows the server's reply text; dismissing the dialog closes the screen.
            DialogPal.showAlert(RecoveryActivity.this, getString(R.string.recover_password), response.getErrorDetail(), new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    finish();

                }
            });
        }

    }

}
