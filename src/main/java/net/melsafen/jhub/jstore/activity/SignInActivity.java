/*
 * Runs the sign-in screen. onSubmit hides the keyboard, copies the fields into a SignInForm and,
 * if it reports no errors, starts a SignInTask. That task calls JHubService.signIn in the
 * background with the trimmed username, the encoded password and the device id. A success saves
 * the account, returns RESULT_OK and closes the screen, and a failure shows a message. The fields
 * signInTask and signInForm are shared between the view callbacks and the task. The screen also
 * closes when an account already exists on resume, or when a "net.melsafen.jhub.SIGNIN" broadcast
 * arrives.
 */
package net.melsafen.jhub.jstore.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.R;
import net.melsafen.jhub.jstore.form.SignInForm;
import net.melsafen.jhub.json.SonSign;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.screen.ScreenConfig;
import net.melsafen.jhub.service.JHubService;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.util.PrefsUtil;
import net.melsafen.jhub.util.SonTask;
import app.log.LoggerFactory;
import net.melsafen.ui.FormActivity;
import net.melsafen.ui.FormLayout;

/**
 * Activity which displays a login screen to the user, offering registration as
 * well.
 */
@FormLayout(title = -1, layout = R.layout.signin_activity, menu = -1, header = -1, footer = -1, backButton = -1, cancelButton = -1, submitButton = R.id.btnEnter, fullScreen = false)
public class SignInActivity extends FormActivity {

	static LoggerFactory.TagLogger log = LoggerFactory.getInstance().getLogger(
			"SignInActivity");

	/**
	 * Keep track of the signin task to ensure we can cancel it if requested.
	 */
	private SonTask<Void, Void, ? extends SonSuccess> signInTask;

	// Values for username and password at the time of the signOn attempt.
	private SignInForm signInForm;

	@Override
	protected void onSubmit() {
		// Clears any message left from an earlier attempt before validating again.
		showError((String) null);

		// The system service may be null, so the keyboard is hidden only when it is available. The
		// decor view's window token identifies this window.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null)
			imm.hideSoftInputFromWindow(getWindow().getDecorView()
					.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

		// Store values at the time of the login attempt.
		signInForm = new SignInForm(this);
		// Copies the view values into the form bean. The bean's error list is what decides below
		// whether the request is sent.
		signInForm.populateToBean();

		// Check for validation errors.
		if (signInForm.getErrors().size() > 0)
			showErrors(signInForm.getErrors());
		else
			startSignIn();
	}

	/**
	 * Any broadcast of "net.melsafen.jhub.SIGNIN" carrying the app's broadcast permission closes
	 * this screen.
	 */
	private BroadcastReceiver finishReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			SignInActivity.this.finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.global);
		super.onCreate(savedInstanceState);
		ActivitySetup.setup(this);

		ScreenConfig.apply(this, this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerReceiver(finishReceiver, new IntentFilter(
				"net.melsafen.jhub.SIGNIN"), JHubApp.me.getBroadcastPermission(), null);

		// An existing account means sign-in is no longer needed, for example after signing up
		// elsewhere. Any pending request is cancelled before closing.
		if (AccountUtil.getAccount() != null) {
			if (signInTask != null)
				signInTask.cancel(true);
			finish();
			return;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			// onDestroy can run without onResume having registered the receiver. The
			// IllegalArgumentException from that case is logged instead of crashing.
			unregisterReceiver(finishReceiver);
		} catch (IllegalArgumentException e) {
			SignInActivity.log.warn("Receiver not registered", e);
		}
	}

	@Override
	protected void initView(Bundle savedInstanceState) {

		findViewById(R.id.linear_recovery).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						startActivity(new Intent(SignInActivity.this,
								RecoveryActivity.class));
						// Leaving for recovery abandons the pending sign-in so its result does not
						// close this screen behind the new one.
						if (signInTask != null)
							signInTask.cancel(true);
					}
				});

		findViewById(R.id.btnSignup).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						startActivity(new Intent(SignInActivity.this,
								SignUpActivity.class));
						if (signInTask != null)
							signInTask.cancel(true);
					}
				});

		// Prefills the username from the last saved value. Without a stored value the form is not
		// touched.
		String u = PrefsUtil.getString(this, "PREFS_LATEST_USERNAME");
		if (u != null) {
			signInForm = new SignInForm(this);
			signInForm.setUsername(u.trim());
			signInForm.populateToView();
		}

		((TextView) findViewById(R.id.textTitle)).setText(R.string.sign_in);
		findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
		findViewById(R.id.btnBack).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
	}

	@Override
	protected void showErrors(List<String> errors) {
		if (errors != null && errors.size() > 0)
			showError(errors.get(0));
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		if (signInTask != null)
			signInTask.cancel(true);
	}

	private void startSignIn() {
		if (signInTask != null)
			signInTask.cancel(true);
		signInTask = new SignInTask();
		signInTask.execute();
	}

	private class SignInTask extends SonTask {

		/**
		 * The username is trimmed here and again in onSignedIn, so the saved account name matches
		 * the one sent to the service.
		 */
		protected SonSign signIn(Void... params) {
			return JHubService
					.getInstance()
					.signIn(signInForm.getUsername().trim(),
							GeneralUtil.encodePassword(signInForm.getPass()),
							GeneralUtil.getDeviceId());
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return signIn((Void[]) params);
		}

		@Override
		protected void onPreExecute() {
			showProgress(true);
			showError((String) null);
		}

		@Override
		protected void onErrorList(List errorList) {

		}

		protected void onSignedIn(SonSign signIn) {
			// A result that arrives while the screen is closing is dropped, so neither the UI nor
			// the saved account is touched.
			if (SignInActivity.this.isFinishing())
				return;

			showProgress(false);

			// Stores the account under the trimmed username, together with the response and any
			// extras this screen was started with.
			AccountUtil.saveAccount(signInForm
					.getUsername().trim(), signIn, getIntent().getExtras());

			setResult(Activity.RESULT_OK);
			finish();
		}

		protected void onSignInError(SonSign signIn) {
			if (SignInActivity.this.isFinishing())
				return;

			showProgress(false);
			showError(JHubUtil
					.getErrorMessage(SignInActivity.this, signIn));
		}

		@Override
		protected void onSuccess(SonSuccess result) {
			// The cast holds because doInBackground returns the SonSign from signIn.
			onSignedIn((SonSign) result);
		}

		@Override
		protected void onFailure(SonSuccess result) {
			onSignInError((SonSign) result);
		}
	}

	/**
	 * Behaviors for textView and Spinner
	 */

	private void showProgress(boolean show) {
		findViewById(R.id.progressOnscreen).setVisibility(
				show ? View.VISIBLE : View.GONE);
	}

	/**
	 * Passing null hides and empties the error view. Any text shows it and scrolls to the top so
	 * the message is visible.
	 */
	private void showError(String text) {
		TextView textError = (TextView) findViewById(R.id.textError);

		textError.setVisibility(text != null ? View.VISIBLE : View.GONE);
		textError.setText(text != null ? text : "");

		if (text != null)
			((ScrollView) findViewById(R.id.login_scroller)).scrollTo(0, 0);
	}

	@Override
	protected Class<? extends Activity> getParentActivityClass() {
		return null;
	}
}
