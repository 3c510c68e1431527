/*
 * Runs the registration screen. initView starts a MobileNoPrefetchTask that fills the mobile
 * field. onSubmit validates the username, mobile number and email, and then runs a SignUpTask. A
 * success shows the server's message and moves to SignInActivity. Error code 161 offers a
 * RecoverPasswordTask for the mobile number that was submitted. All three tasks share the single
 * field task, and starting any of them cancels the previous one, so submitting before the prefetch
 * ends cancels the prefetch.
 */
package net.melsafen.jhub.jstore.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

import com.htmltext.core.HtmlText;

import net.melsafen.jhub.R;
import net.melsafen.jhub.jstore.form.SignUpForm;
import net.melsafen.jhub.json.SonSign;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.screen.ScreenConfig;
import net.melsafen.jhub.service.JHubService;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.DialogPal;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.util.SonTask;
import app.log.LoggerFactory;
import net.melsafen.text.TextUtil;
import net.melsafen.ui.FormActivity;
import net.melsafen.ui.FormLayout;

import org.apache.commons.validator.routines.EmailValidator;

@FormLayout(title = -1, layout = R.layout.signup_activity, menu = -1, header = -1, footer = -1, backButton = -1, cancelButton = -1, submitButton = R.id.btnSave, fullScreen = false)
public class SignUpActivity extends FormActivity {

	private SonTask<Void, Void, ? extends SonSuccess> task;

	private TextView errorView;
	private TextView agreementView;

	private String mobileNo;
	
	LoggerFactory.TagLogger log = LoggerFactory.getInstance().getLogger(
			"SignupActivity");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.global);
		super.onCreate(savedInstanceState);
		ActivitySetup.setup(this);

		agreementView = (TextView) findViewById(R.id.textAgreement);
		// Builds the agreement text from a string resource followed by an HTML link to
		// html/signup_terms.html. The flag value is passed to HtmlText.fromHtml as it stands.
		agreementView.setText(HtmlText.fromHtml(this, getString(R.string.sighUp_in_parshub) + 
				"        <a href='parshub://help?title=title&html=html/signup_terms.html'>" +
            "            شرایط عمومی استفاده از خدمات و سیاست حفظ حریم خصوصی کاربران" +
            "        </a>" + 
				"        است.", 63));
		agreementView.setLinksClickable(true);
		// A click anywhere on the text opens HelpActivity with the same terms asset and a title,
		// so the terms are reachable whether or not the link itself is hit.
		agreementView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SignUpActivity.this,
						HelpActivity.class);
				intent.putExtra("PARAM_TITLE", getString(R.string.parshub_signup_rules));
				intent.putExtra("PARAM_ASSET_RES", "html/signup_terms.html");
				startActivity(intent);
			}
		});

		ScreenConfig.apply(this, this);
	}

	@Override
	protected void initView(Bundle savedInstanceState) {
		errorView = (TextView) findViewById(R.id.textError);

		// Starts the prefetch before the form is filled. Its result later rewrites only the mobile
		// field and keeps what is on screen in the others.
		startPrefill();

		SignUpForm signUpForm = new SignUpForm(this);
		String email = AccountUtil.getDefaultEmail(this);
		// An empty default email hides the email row and leaves the form's email as null.
		if (email.isEmpty()) {
			signUpForm.setEmail(null);
			findViewById(R.id.trEmail).setVisibility(View.GONE);
		} else {
			signUpForm.setEmail(email);
		}
		signUpForm.populateToView();

		EditText mobileNoText = (EditText) findViewById(R.id.editMobileNo);
		// Puts the cursor after any prefilled mobile text.
		mobileNoText.setSelection(mobileNoText.getText().length());

		// find title text view
		((TextView) findViewById(R.id.textTitle)).setText(R.string.sign_up);
		findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
		findViewById(R.id.btnBack).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
	}

	/**
	 * Behaviors for textView and Spinner
	 */

	private void showProgress(boolean show) {
		findViewById(R.id.progressOnscreen).setVisibility(
				show ? View.VISIBLE : View.GONE);

		// Disables the save button while a request runs, so one press cannot start a second
		// request.
		findViewById(R.id.btnSave).setEnabled(!show);

	}

	private void showError(String text) {
		errorView.setVisibility(text != null ? View.VISIBLE : View.GONE);
		errorView.setText(text != null ? text : "");

		if (text != null)
			((ScrollView) findViewById(R.id.login_scroller)).scrollTo(0, 0);
	}

	private void startPrefill() {
		if (task != null)
			task.cancel(true);
		task = new MobileNoPrefetchTask();
		task.execute();
	}
	
	private void startRecovery(String identifier) {
		if (task != null)
			task.cancel(true);
		task = new RecoverPasswordTask(identifier);
		task.execute();
	}

	private void startSignUp(SignUpForm signUpForm) {

		// Keeps the submitted number in a field so the recovery dialog can reuse it after this
		// form is gone.
		mobileNo = signUpForm.getMobileNo();
		// Show a progress spinner, and kick off a background task to
		// perform the SignUp.
		if (task != null)
			task.cancel(true);
		task = new SignUpTask(signUpForm);
		task.execute();
	}

	/**
	 * Represents an asynchronous SignUp task used to register the user.
	 */
	private class SignUpTask extends SonTask {

		private SignUpForm signUpForm;

		SignUpTask(SignUpForm signUpForm) {
			this.signUpForm = signUpForm;
		}

		protected SonSign signUp(Void... params) {

			String email = signUpForm.getEmail();
			// An empty email is sent as null rather than as an empty string.
			if (email.isEmpty())
				email = null;

			return JHubService
					.getInstance()
					.signUp(signUpForm.getUsername().trim(), email,
							signUpForm.getMobileNo());
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return signUp((Void[]) params);
		}

		@Override
		protected void onPreExecute() {
			showProgress(true);
			showError(null);
		}

		@Override
		protected void onErrorList(List errorList) {

		}

		protected void onSignUpSuccess(SonSign details) {
			if (SignUpActivity.this.isFinishing())
				return;

			showProgress(false);
			// The success text comes from the response's errorDetail. On dismiss,
			// FLAG_ACTIVITY_CLEAR_TOP brings back an existing SignInActivity and closes the
			// activities above it, then this screen finishes.
			DialogPal.showAlert(SignUpActivity.this, getString(R.string.sign_up),
					details.getErrorDetail(),
					new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface dialog) {

							Intent intent = new Intent(SignUpActivity.this,
									SignInActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.putExtra("PARAM_THEME", "GLOBAL");
							startActivity(intent);
							SignUpActivity.this.finish();
						}
					});

		}

		protected void onSignUpError(SonSign details) {
			if (SignUpActivity.this.isFinishing())
				return;

			showProgress(false);
			// Only error code 161 offers recovery, through the dismiss listener of the ask dialog.
			// Every other error is shown in the error view.
			if (details.getErrorCode()==161) {
				DialogPal.showAsk(SignUpActivity.this,
						getString(R.string.sign_up), details.getErrorDetail(),
						getString(R.string.recover_password),
						getString(R.string.cancel),
						new DialogInterface.OnDismissListener() {

							@Override
							public void onDismiss(DialogInterface dialog) {
								startRecovery(mobileNo);
							}
						}, null);
			} else {
				showError(GeneralUtil.getErrorMessage(SignUpActivity.this, details));
			}
		}

		@Override
		protected void onSuccess(SonSuccess result) {
			onSignUpSuccess((SonSign) result);
		}

		@Override
		protected void onFailure(SonSuccess result) {
			onSignUpError((SonSign) result);
		}

	}

	private class MobileNoPrefetchTask extends SonTask {

		protected SonSuccess fetchMobileNo(Void... params) {
			return JHubService.getInstance().getMobileNo();
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return fetchMobileNo((Void[]) params);
		}

		@Override
		protected void onErrorList(List errorList) {

		}

		@Override
		protected void onSuccess(SonSuccess result) {
			// The mobile number arrives in errorDetail. Null, empty or missing results leave the
			// form unchanged.
			if (result != null && result.getErrorDetail() != null
					&& !result.getErrorDetail().isEmpty()) {
				SignUpForm form = new SignUpForm(
						SignUpActivity.this);
				// Reads the current field values first, so a username or email typed before the
				// prefetch ends survives populateToView.
				form.populateToBean();

				form.setEmail(form.getEmail());
				form.setUsername(form.getUsername());

				form.setMobileNo(result.getErrorDetail());
				form.populateToView();
			}
		}

		@Override
		protected void onFailure(SonSuccess result) {
		}

	}

	/**
	 * Represents an asynchronous task used to recover the user's password.
	 */
	private class RecoverPasswordTask extends SonTask {

		protected String identifier;

		RecoverPasswordTask(String identifier) {
			this.identifier = identifier;
		}

		protected SonSuccess recover(Void... params) {
			return JHubService.getInstance().recoverPassword(identifier);
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return recover((Void[]) params);
		}

		@Override
		protected void onPreExecute() {
			showProgress(true);
			showError(null);
		}

		@Override
		protected void onErrorList(List errorList) {

		}

		@Override
		protected void onSuccess(SonSuccess result) {
			if (SignUpActivity.this.isFinishing())
				return;

			showProgress(false);

			// Shows the server's recovery message as a dialog.
			DialogPal.showAlert(SignUpActivity.this,
					getString(R.string.recover_password),
					result.getErrorDetail());
		}

		@Override
		protected void onFailure(SonSuccess result) {
			showProgress(false);
			// A failed recovery ends the progress state and shows the error inline.
			showError(GeneralUtil.getErrorMessage(SignUpActivity.this, result));
		}

	}

	@Override
	protected void onSubmit() {

		SignUpForm signUpForm = new SignUpForm(this);
		signUpForm.populateToBean();
		List<String> errors = signUpForm.getErrors();

		String username = signUpForm.getUsername();
		// Accepts a letter followed by 5 to 14 letters or digits, so 6 to 15 characters in all.
		// "a12345" passes, while "1abcde" and "abc" fail. A null username is not rejected here.
		if (username == null || username.matches("^[a-zA-Z][a-zA-Z0-9]{5,14}$")) {
			// username ok
		} else {
			errors.add(TextUtil.format(getString(R.string.msg_invalid_username)));
		}

		String mobileNo = signUpForm.getMobileNo();
		// The mobile number is optional at this point. Only a non-empty value that
		// GeneralUtil.isValidMobileNo rejects adds an error.
		if (mobileNo == null || mobileNo.length() == 0
				|| GeneralUtil.isValidMobileNo(mobileNo)) {
			// mobile no ok
		} else {
			errors.add(getString(R.string.msg_invalid_mobile_no));
		}

		// A missing or empty email is accepted. A non-empty one must pass the commons-validator
		// EmailValidator.
		if (signUpForm.getEmail() == null || signUpForm.getEmail().isEmpty()
				|| EmailValidator.getInstance().isValid(
						signUpForm.getEmail())) {
			// email ok
		} else {
			if (signUpForm.getEmail() == null
					|| signUpForm.getEmail().length() == 0) {
				// email ok
			} else {
				errors.add(getString(R.string.msg_invalid_email));
			}
		}

		// Errors from the form and from the checks above share one list. Any entry blocks the
		// request, and showErrors displays only the first.
		if (errors != null && errors.size() > 0)
			showErrors(errors);
		else
			startSignUp(signUpForm);
	}

	@Override
	protected void showErrors(List<String> errors) {
		if (errors != null && errors.size() > 0)
			showError(errors.get(0));

	}

	@Override
	protected Class<? extends Activity> getParentActivityClass() {
		return null;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Closes the screen if an account already exists on return, cancelling whichever task is
		// pending.
		if (AccountUtil.getAccount() != null) {
			if (task != null)
				task.cancel(true);
			finish();
			return;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		// Going back cancels the pending task so its callbacks do not act on a closed screen.
		if (task != null)
			task.cancel(true);
	}
}
