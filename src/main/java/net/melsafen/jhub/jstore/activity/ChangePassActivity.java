/*
 * Provides a form screen for changing the password. On submit, validateForm checks the input
 * locally and shows the first error if there is one. Otherwise submitPassword builds a
 * ReqChangePassword and runs ChangePassTask, which calls StoreService with the token from
 * AccountHelper. A success shows an alert that closes the screen when dismissed, and a failure
 * shows the response's error message above the form.
 */
package net.melsafen.jhub.jstore.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

import net.melsafen.form.FormActivity;
import net.melsafen.form.FormConfig;
import net.melsafen.jhub.R;
import net.melsafen.jhub.json.ReqChangePassword;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.jstore.forms.PasswordForm;
import net.melsafen.jhub.messages.MessageCenter;
import net.melsafen.jhub.service.StoreService;
import net.melsafen.jhub.util.DialogPal;
import net.melsafen.jhub.util.ErrorUtil;
import net.melsafen.jhub.util.ServiceTask;

@FormConfig(scrollable = false, submitButton = R.id.btnCave, menu = -1, layout = R.layout.change_pass, title = -1, header = -1, footer = -1, nextButton = -1, prevButton = -1)
public class ChangePassActivity extends FormActivity implements MessageListener {

	private TextView errorView;

	private ChangePassTask changeTask;

	private PasswordForm form;

	private AccountHelper helper;

	/**
	 * Any earlier task is cancelled before the new one starts, so a repeated submit leaves only
	 * the newest task uncancelled.
	 */
	private void submitPassword(PasswordForm form) {
		ReqChangePassword req = new ReqChangePassword();
		req.setPassword(form.getNewPass());
		req.setPasswordOld(form.getOldPass());
		req.setPasswordConfirm(form.getRepeatNewPass());

		if (changeTask != null)
			changeTask.cancel(true);
		changeTask = new ChangePassTask();
		// The argument is a ReqChangePassword[], which is why doInBackground can cast its params
		// back to that type.
		changeTask.execute(new ReqChangePassword[]{req});

	}

	/**
	 * A null argument hides and empties the error view; any other text shows it and scrolls the
	 * form to the top so the message can be seen.
	 */
	private void showError(String error) {
		errorView.setVisibility(error != null ? View.VISIBLE : View.GONE);
		errorView.setText(error != null ? error : "");
		if (error != null)
			((ScrollView) findViewById(R.id.login_scroller)).scrollTo(0, 0);
	}

	@Override
	protected void initViews(Bundle savedInstanceState) {
		helper = new AccountHelper(this);
		((TextView) findViewById(R.id.textTitle)).setText(R.string.change_pass);
		findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		errorView = (TextView) findViewById(R.id.textError);
	}

	@Override
	public void onMessage(String msgText) {

	}

	/**
	 * Only the first message is shown; a null or empty list leaves the current display unchanged.
	 */
	@Override
	protected void showErrors(List<String> errors) {
		if (errors != null && errors.size() > 0) {
			showError(errors.get(0));
		}
	}

	@Override
	protected void validateForm() {
		// clear previous message
		showError(null);

		// hide soft keyboard
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if (imm != null)
			imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

		form = new PasswordForm(this);
		form.populateToBean();

		// uiErrors is the list from getErrors; the messages added below count in the second check
		// only if getErrors returns that same list each time.
		List<String> uiErrors = form.getErrors();
		if (form.getErrors().size() > 0) {
			showErrors(form.getErrors());
			return;
		}

		// Requires 8 to 20 characters, each an ASCII letter, digit or punctuation mark: "abc12345"
		// passes, "abc 1234" fails on the space, and "abc123" is too short.
		if (!form.getNewPass().matches("[a-z|A-Z|\\d|\\p{Punct}]{8,20}")) {
			uiErrors.add(getString(R.string.msg_invalid_password));
		}

		// Both checks run before returning, so a short, mismatched password adds two messages,
		// though showErrors displays only the first.
		if (!form.getNewPass().equals(form.getRepeatNewPass()))
			uiErrors.add(getString(R.string.re_newpass_error));

		if (form.getErrors().size() > 0) {
			showErrors(form.getErrors());
			return;
		}

		submitPassword(form);

	}

	@Override
	protected Class<? extends Activity> getNextActivity() {
		return null;
	}

	private class ChangePassTask extends ServiceTask {

		@Override
		protected Object doInBackground(Object[] params) {
			return requestChange((ReqChangePassword[]) params);
		}

		protected SonSuccess requestChange(ReqChangePassword... p) {
			// Only p[0] is sent; any further array elements are ignored.
			return StoreService.getInstance().changePassword(helper.getAuthToken(), p[0]);
		}

		@Override
		protected void onPreExecute() {
			DialogPal.showProgress(ChangePassActivity.this, getString(R.string.change_pass),
					getString(R.string.changing_pass), false, false, null);
		}

		@Override
		protected void onProgressUpdate(List list) {
		}

		@Override
		protected void onSuccess(SonSuccess success) {
			// When the activity is already finishing, nothing is touched, not even the progress
			// dialog.
			if (isFinishing())
				return;
			DialogPal.dismissProgress();

			DialogPal.showAlert(ChangePassActivity.this,
					getString(R.string.change_pass), getString(R.string.change_pass_success),
					new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							// Finishing only on dismissal keeps the screen open until the user
							// closes the success alert.
							finish();
						}
					});

		}

		@Override
		protected void onFailure(SonSuccess success) {
			if (isFinishing())
				return;
			DialogPal.dismissProgress();
			showError(ErrorUtil.getMessage(ChangePassActivity.this, success));
		}
	}

	/**
	 * helper is created in initViews, so refresh and onActivityResult rely on that having run
	 * first.
	 */
	public void refresh() {
		helper.update();
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		helper.onActivityResult(requestCode, resultCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set up before super.onCreate, ahead of any view the superclass may build.
		setTheme(R.style.global);
		ThemedActivityHelper.prepare(this);
		super.onCreate(savedInstanceState);
		// Registers this activity as its own listener, but onMessage has an empty body, so
		// messages have no effect.
		MessageCenter.register(this, this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to the foreground, so the account helper is updated each time.
		refresh();
	}

}
