/*
 * Sets a new password from a reset link that opens this screen. onCreate takes the reset token
 * from the link and closes at once if none is found; onResume then loads the account for that
 * token and shows its name, avatar and level badge. On submit the form is checked and a change
 * request carrying the token is sent; if no account is signed in, the screen then signs in with
 * the new password before confirming. Tasks share the currentTask field, each new one cancelling
 * the last, and the changeRequest and account fields carry data from one task to the next.
 */
package net.melsafen.jhub.jstore.activity;


import net.melsafen.jhub.views.ToastUtils;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import net.melsafen.form.FormActivity;
import net.melsafen.form.FormConfig;
import net.melsafen.jhub.R;
import net.melsafen.jhub.font.FontHelper;
import net.melsafen.jhub.jstore.forms.ResetPassForm;
import net.melsafen.jhub.json.ReqChangePassword;
import net.melsafen.jhub.json.SonAccount;
import net.melsafen.jhub.json.SonSign;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.service.ServiceClient;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.util.DialogPal;
import net.melsafen.jhub.util.ServiceTask;
import net.melsafen.jhub.views.StoreThumbView;

@FormConfig(themeId = -1, layoutId = R.layout.reset_pass, titleId = -1, headerId = -1, cancelButtonId = -1, resetButtonId = -1, progressId = -1, submitButtonId = R.id.btnCave, closeOnSubmit = false)
public class ResetPassActivity extends FormActivity
{

    /**
     * One task at a time: each new task cancels the one held here.
     */
    private ServiceTask<Void, Void, ? extends SonSuccess> currentTask;

    /**
     * Null until LoadAccountTask succeeds; onResume reloads while it is null, and SignInTask reads
     * the user name from it.
     */
    private SonAccount account;

    private ResetPassForm form;
    private TextView errorView;
    /**
     * Taken from the link's second path segment; used to look up the account and sent in the
     * request's old-password field.
     */
    private String resetToken;
    /**
     * Built on submit, then read by ChangePasswordTask and, for the new password, by SignInTask.
     */
    private ReqChangePassword changeRequest;

    private void showError(String errorMsg)
    {
        errorView.setVisibility(errorMsg != null ? View.VISIBLE : View.GONE);
        errorView.setText(errorMsg != null ? errorMsg : "");
        // Scrolls back to the top whenever an error is shown.
        if (errorMsg != null)
            ((ScrollView) findViewById(R.id.login_scroller)).scrollTo(0, 0);
    }

    private void showInvalidParameters(Bundle savedInstanceState)
    {
        // super.onCreate must still run before finishing, because onCreate returns early on this
        // path and never reaches its own super call.
        super.onCreate(savedInstanceState);
        ToastUtils.makeText(this, getString(R.string.invalid_parameters), Toast.LENGTH_SHORT).show();
        this.finish();
    }

    private void populateAccount()
    {
        ((EditText) findViewById(R.id.textUsername)).setText(account.getUserName());
        ((TextView) findViewById(R.id.profileUserName)).setText(account.getUserName());

        StoreThumbView imgUserThumb = (StoreThumbView) findViewById(R.id.imgUserThumb);
        GeneralUtil.loadAvatar(account.getProfileId(), imgUserThumb);

        ((ImageView) findViewById(R.id.imgBadge)).setBackgroundResource(GeneralUtil.getLevelBadge(account.getXp()));

        // The content area appears only after an account has loaded.
        findViewById(R.id.linear_content).setVisibility(View.VISIBLE);
    }

    private void loadAccount()
    {
        showError(null);

        if (currentTask != null)
            currentTask.cancel(true);
        currentTask = new LoadAccountTask();
        currentTask.execute();
    }

    private void submitNewPassword(ResetPassForm form2)
    {
        changeRequest = new ReqChangePassword();
        // The reset token is sent in the old-password field.
        changeRequest.setPasswordOld(resetToken);
        changeRequest.setPassword(form2.getNewPass());
        changeRequest.setPasswordConfirm(form2.getRepeatNewPass());

        if (currentTask != null)
            currentTask.cancel(true);
        currentTask = new ChangePasswordTask();
        currentTask.execute();
    }

    private void verifyAndSignIn()
    {
        if (currentTask != null)
            currentTask.cancel(true);
        currentTask = new SignInTask();
        currentTask.execute();
    }

    public void showProgress(boolean show)
    {
        // Skips the view change once the screen is finishing.
        if (isFinishing())
            return;
        findViewById(R.id.progressOnscreen).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void initViews(Bundle savedInstanceState)
    {
        ((TextView) findViewById(R.id.textTitle)).setText(R.string.reset_pass);
        this.findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
        this.findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        errorView = ((TextView) findViewById(R.id.textError));
    }

    @Override
    protected void showErrors(List<String> messages)
    {
        if (messages != null && messages.size() > 0)
        {
            showError(messages.get(0));
        }
    }

    @Override
    protected void onSubmit()
    {

        showError(null);
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        // Checks run in two stages, the form's own errors first and then the password rules, and
        // each stage shows only its first message.
        form = new ResetPassForm(this);
        form.populateToBean();
        // Password-rule messages go into this list: the new password must be 8 to 20 characters,
        // each an ASCII letter, digit or punctuation mark, and must equal the repeated entry.
        List<String> errors = form.getErrors();

        // Form errors stop here, before the password rules are checked.
        if (form.getErrors().size() > 0)
        {
            showErrors(form.getErrors());
            return;
        }

        // check password
        if (!form.getNewPass().matches("[a-z|A-Z|\\d|\\p{Punct}]{8,20}"))
            errors.add(getString(R.string.msg_invalid_password));
        if (!form.getNewPass().equals(form.getRepeatNewPass()))
            errors.add(getString(R.string.re_newpass_error));
        // check any error happens
        if (form.getErrors().size() > 0)
        {
            showErrors(form.getErrors());
            return;
        }
        submitNewPassword(form);
    }

    @Override
    protected Class<? extends Activity> getNextActivity()
    {
        return null;
    }

    @Override
    public void onBackPressed()
    {
        if (currentTask != null)
            currentTask.cancel(true);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        try
        {
            Intent intent = getIntent();
            Uri data = intent.getData();
            // If this resolves to null, no token is parsed and the screen finishes as invalid.
            Uri senderUrl = GeneralUtil.cleanUri(data);
            if(senderUrl != null)
            {
                String scheme = senderUrl.getScheme();
                resetToken = null;
                // Only an http link yields a token, namely the second path segment, so a path
                // /reset/abc gives abc. A missing segment or a null scheme throws, and the catch
                // below treats the link as invalid too.
                if(scheme.equals("http"))
                {
                    List<String> segments = senderUrl.getPathSegments();
                    resetToken = segments.get(1);
                }

                if(resetToken == null || resetToken.isEmpty())
                {
                    showInvalidParameters(savedInstanceState);
                    return;
                }
            }
            else
            {
                showInvalidParameters(savedInstanceState);
                return;
            }
        }
        catch(Exception ex)
        {
            showInvalidParameters(savedInstanceState);
            return;
        }

        // The theme and helper are set up before super.onCreate, which this path reaches only with
        // a non-empty token.
        setTheme(R.style.global);
        ThemedActivityHelper.prepare(this);
        super.onCreate(savedInstanceState);
        FontHelper.apply(this, this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Loads again while no account is held, so a failed load is retried when the screen next
        // resumes.
        if (account == null)
        {
            loadAccount();
        }
    }

    private class ChangePasswordTask extends ServiceTask<Void, Void, SonSuccess>
    {
        protected SonSuccess changePassword(Void[] voids)
        {
            return ServiceClient.getInstance().changePassword(changeRequest);
        }

        @Override
        protected void onErrors(List<String> errorCodes)
        {
        }

        @Override
        protected void onSuccess(SonSuccess response)
        {
            if (isFinishing())
                return;

            // If nobody is signed in, the screen signs in as this account with the new password;
            // the progress dialog stays open through that call, as SignInTask opens none of its
            // own.
            if (AccountUtil.getSignedInAccount() == null)
            {
                verifyAndSignIn();
            }
            else
            {
                DialogPal.dismissProgress();
                DialogPal.showAlert(ResetPassActivity.this, getString(R.string.reset_pass), getString(R.string.reset_pass_success),
                        new DialogInterface.OnDismissListener()
                        {

                            @Override
                            public void onDismiss(DialogInterface arg0)
                            {
                                finish();

                            }
                        });
            }
        }

        @Override
        protected void onFailure(SonSuccess response)
        {
            // Closes the progress dialog and shows the server's message; the form can be sent
            // again.
            if (isFinishing())
                return;
            DialogPal.dismissProgress();
            showError(GeneralUtil.getErrorMessage(ResetPassActivity.this, response));
        }

        @Override
        protected SonSuccess doInBackground(Void... params)
        {
            return changePassword(params);
        }

        @Override
        protected void onPreExecute()
        {
            DialogPal.showProgress(ResetPassActivity.this, getString(R.string.reset_pass), getString(R.string.reseting_pass), false, false, null);
        }

    }

    private class LoadAccountTask extends ServiceTask<Void, Void, SonAccount>
    {
        protected SonAccount fetchAccount(Void[] voids)
        {
            // Looks up the account by the reset token alone.
            return ServiceClient.getInstance().getAccountByToken(resetToken);
        }

        @Override
        protected void onErrors(List<String> errorCodes)
        {

        }

        @Override
        protected void onSuccess(SonAccount response)
        {
            if (isFinishing())
                return;
            // Hides the spinner, keeps the account for SignInTask and onResume, then fills and
            // reveals the profile views.
            showProgress(false);
            account = response;
            populateAccount();
        }

        @Override
        protected void onFailure(SonAccount response)
        {
            if (isFinishing())
                return;
            showProgress(false);
            showError(GeneralUtil.getErrorMessage(ResetPassActivity.this, response));
        }

        @Override
        protected SonAccount doInBackground(Void... params)
        {
            return fetchAccount(params);
        }

        @Override
        protected void onPreExecute()
        {
            showProgress(true);
        }

    }

    private class SignInTask extends ServiceTask<Void, Void, SonSign>
    {
        protected SonSign signIn(Void[] voids)
        {
            // Signs in with the loaded user name, the new password encoded by GeneralUtil and the
            // device id.
            return ServiceClient.getInstance().signIn(account.getUserName(), GeneralUtil.encodePassword(changeRequest.getPassword()), GeneralUtil.getDeviceId());
        }

        @Override
        protected void onErrors(List<String> errorCodes)
        {

        }

        @Override
        protected void onSuccess(SonSign response)
        {
            if (isFinishing())
                return;
            // Stores the sign-in for this user name before confirming; dismissing the dialog
            // closes the screen.
            AccountUtil.saveSignIn(account.getUserName(), response, null);
            DialogPal.dismissProgress();
            DialogPal.showAlert(ResetPassActivity.this, getString(R.string.reset_pass), getString(R.string.reset_pass_success),
                    new DialogInterface.OnDismissListener()
                    {

                        @Override
                        public void onDismiss(DialogInterface arg0)
                        {
                            finish();

                        }
                    });
        }

        @Override
        protected void onFailure(SonSign response)
        {
            if (isFinishing())
                return;
            DialogPal.dismissProgress();
            showError(GeneralUtil.getErrorMessage(ResetPassActivity.this, response));
        }

        @Override
        protected SonSign doInBackground(Void... params)
        {
            return signIn(params);
        }

        /**
         * Shows nothing: ChangePasswordTask's progress dialog is still open and is closed by the
         * callbacks above.
         */
        @Override
        protected void onPreExecute()
        {
        }

    }

}
