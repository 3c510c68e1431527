/*
 * Collects a name, family name and email before a clip upload. onCreate builds the form and calls
 * retryLoad, which asks AuthTokenFetcher for a token; onTokenReceived then loads the account's
 * permissions. A non-empty permission list goes straight to UploadClipActivity with the CLIP
 * theme. An empty list reveals the profile section and fills the inputs from the sign info. Next
 * validates and submits the update, which also opens UploadClipActivity on success. All three
 * requests share loadTask, so starting one cancels the previous, and any failure shows the retry
 * strip.
 */
package net.melsafen.jhub.jstore.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.log.LoggerFactory;
import app.html.Html2;
import org.apache.commons.validator.routines.EmailValidator;
import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonPermissionList;
import net.melsafen.jhub.json.SonSign;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.service.ApiService;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.util.SonSuccessTask;

public class UGCSignUpActivity extends BaseActivity implements ActivityFlag, AuthTokenListener {
	static {
		LoggerFactory.getInstance().getLogger("SignInUpActivity");
	}

	private EditText nameInput;
    private EditText familyInput;
	private EditText emailInput;

	/**
	 * Theme helper whose applyTheme runs through refreshState before super.onCreate.
	 */
	private ThemedActivityHelper dialogHelper;
	/**
	 * Supplies the auth token for every request and starts authentication in retryLoad;
	 * onActivityResult forwards results to it.
	 */
	private AuthTokenFetcher sessionHelper;

	/**
	 * Single slot for the running request; each loader cancels the previous task before storing
	 * its own, and onDestroy cancels whatever remains.
	 */
	private SonSuccessTask<Void, Void, ? extends SonSuccess> loadTask;

	/**
	 * Joins messages with " \n " between them and nothing after the last, so two errors become "a
	 * \n b". A null or empty list gives "".
	 */
	private void showErrors(List<String> errors) {
		String message = "";
		if (errors != null && errors.size() > 0) {
			for (int i = 0; i < errors.size(); i++) {
				if (i == errors.size() - 1)
					message += errors.get(i);
				else
					message += errors.get(i) + " \n ";
			}
		}
		showError(message);
	}

	/**
	 * null hides the error view and clears its text; any other string, even an empty one, shows it
	 * and scrolls the form to the top so the message is seen.
	 */
	private void showError(String message) {
		TextView error = (TextView) findViewById(R.id.textError);
		error.setVisibility(message != null ? View.VISIBLE : View.GONE);
		error.setText(message != null ? message : "");
		if (message != null) {
			((NestedScrollView) findViewById(R.id.login_scroller)).scrollTo(0, 0);
		}
	}

	private void loadProfile() {
		showRetryStrip(false, null);
		if (loadTask != null) {
			loadTask.cancel(true);
		}
		loadTask = new ProfileLoadTask();
		loadTask.execute();
	}

	private void loadPermissions() {
		showRetryStrip(false, null);
		if (loadTask != null) {
			loadTask.cancel(true);
		}
		loadTask = new PermissionLoadTask();
		loadTask.execute();
	}

	/**
	 * Clears earlier errors, then collects new ones. The name is required; the email is optional
	 * but must pass EmailValidator when filled in. Any error stops submission.
	 */
	private void validateForm() {
		showError(null);
		showRetryStrip(false, null);

		List<String> errors = new ArrayList<>();

		if (TextUtils.isEmpty(nameInput.getText())) {
			errors.add(getString(R.string.name_required));
		}
        if (!TextUtils.isEmpty(emailInput.getText())) {
            if(!EmailValidator.getInstance().isValid(emailInput.getText().toString()) &&
                    emailInput.getText() != null && emailInput.getText().length() > 0){
                errors.add(getString(R.string.msg_invalid_email));
            }
        }

		if (errors.size() > 0) {
			showErrors(errors);
			return;
		}

		submitForm();
	}

	private void submitForm() {
		showRetryStrip(false, null);
		if (loadTask != null) {
			loadTask.cancel(true);
		}
		loadTask = new ProfileSubmitTask();
		loadTask.execute();
	}

	/**
	 * Called once authentication yields a token; permissions are checked first, so the profile
	 * form is only filled when it is needed.
	 */
	@Override
	public void onTokenReceived(String token) {
        loadPermissions();
	}

	/**
	 * Shows the retry strip for a failed response; a tap hides it and restarts authentication,
	 * which runs the flow again from the permission check.
	 */
	public void showSuccess(SonSuccess error) {
		showRetryStrip(true, error);
		findViewById(R.id.linRetryStrip).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				findViewById(R.id.linRetryStrip).setVisibility(View.GONE);
				retryLoad();
			}
		});
	}

	public void showProgress(boolean progress) {
		findViewById(R.id.progressOnscreen)
				.setVisibility(progress ? View.VISIBLE : View.GONE);
	}

	/**
	 * Delegates drawing of the strip to GeneralUtil; each loader passes false to hide it before
	 * starting.
	 */
	protected void showRetryStrip(boolean show, SonSuccess error) {
		GeneralUtil.showRetryStrip(this, findViewById(R.id.linRetryStrip), show, error);
	}

	/**
	 * A new token leads through onTokenReceived to loadPermissions.
	 */
	public void retryLoad() {
		sessionHelper.startAuthentication();
	}

	/**
	 * Sends the edited fields with the current token; on success it opens UploadClipActivity with
	 * theme CLIP and finishes.
	 */
	private class ProfileSubmitTask extends SonSuccessTask<Void, Void, SonSuccess> {

		@Override
		protected SonSuccess doInBackground(Void... arg0) {
			return ApiService.getInstance().updateAccount(sessionHelper.getAuthToken(),
					nameInput.getText().toString(),
					familyInput.getText().toString(),
					emailInput.getText().toString());
		}

		@Override
		protected void onWarnings(List<String> warnings) {
		}

		@Override
		protected void onFailure(SonSuccess error) {
			// Results that arrive once the activity is finishing are dropped, so no views or
			// navigation are touched.
			if (isFinishing()) {
				return;
			}
			showProgress(false);
			showSuccess(error);
		}

		@Override
		protected void onSuccess(SonSuccess profile) {
			if (isFinishing()) {
				return;
			}

			showProgress(false);

			Intent intent = new Intent(UGCSignUpActivity.this, UploadClipActivity.class);
			intent.putExtra("PARAM_THEME", "CLIP");
			startActivity(intent);
			finish();
		}

		@Override
		protected void onPreExecute() {
			showProgress(true);
		}
	}

	/**
	 * Permission check that decides whether the profile step is needed at all.
	 */
	private class PermissionLoadTask extends SonSuccessTask<Void, Void, SonPermissionList> {

		@Override
		protected SonPermissionList doInBackground(Void... arg0) {
			return ApiService.getInstance().getPermissions(sessionHelper.getAuthToken());
		}

		@Override
		protected void onWarnings(List<String> warnings) {
		}

		@Override
		protected void onFailure(SonPermissionList error) {
			if (isFinishing()) {
				return;
			}
			showProgress(false);
			showSuccess(error);
		}


		@Override
		protected void onSuccess(SonPermissionList permissions) {
			if (isFinishing()) {
				return;
			}
			showProgress(false);
			LinearLayout layoutComplete = (LinearLayout) findViewById(R.id.completing_profile_layout);
			// An empty list means the profile must be completed, so the form section is shown and
			// prefilled through loadProfile. Otherwise the user goes straight to the upload
			// screen.
			if (permissions.getPermissions().size() == 0) {
				layoutComplete.setVisibility(View.VISIBLE);
                loadProfile();
			} else {
                Intent intent = new Intent(UGCSignUpActivity.this, UploadClipActivity.class);
                intent.putExtra("PARAM_THEME", "CLIP");
                startActivity(intent);
                finish();
            }
		}

		@Override
		protected void onPreExecute() {
			showProgress(true);
		}
	}

	/**
	 * Loads the current sign info to prefill the form; the fields stay editable before submission.
	 */
	private class ProfileLoadTask extends SonSuccessTask<Void, Void, SonSign> {

		@Override
		protected SonSign doInBackground(Void... arg0) {
			return ApiService.getInstance().getSignInfo(sessionHelper.getAuthToken());
		}

		@Override
		protected void onWarnings(List<String> warnings) {
		}

		@Override
		protected void onFailure(SonSign error) {
			if (isFinishing()) {
				return;
			}
			showProgress(false);
			showSuccess(error);
		}

		@Override
		protected void onSuccess(SonSign profile) {
			if (isFinishing()) {
				return;
			}

			showProgress(false);
            // Fills the three inputs, replacing anything the user typed before the response
            // arrived.
            nameInput.setText(profile.getFirstName());
            familyInput.setText(profile.getLastName());
            emailInput.setText(profile.getEmail());

		}

		@Override
		protected void onPreExecute() {
			showProgress(true);
		}
	}


	public void refreshState() {
		dialogHelper.applyTheme();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		sessionHelper.onActivityResult(requestCode, resultCode);
		// Every result goes to sessionHelper first; a RESULT_CANCELED for request code 9800 also
		// closes this screen.
		if (requestCode == 9800 && resultCode == Activity.RESULT_CANCELED) {
			finish();
		}
	}

	@Override
	public void onBackPressed() {
        super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Helpers are created and the theme applied before super.onCreate, so the theme is in
		// place when the window is built.
		dialogHelper = new ThemedActivityHelper(this);
		sessionHelper = new AuthTokenFetcher(this);
		refreshState();

		super.onCreate(savedInstanceState);
		setContentView(R.layout.ugc_sign_up_activity);

		((TextView) findViewById(R.id.textTitle)).setText(R.string.completing_profile_title);

		findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		((Button) findViewById(R.id.btnNext)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				validateForm();
			}
		});

        final TextView ugcAgreement = (TextView) findViewById(R.id.ugcAgreement);

		nameInput = (EditText) findViewById(R.id.name);
        familyInput = (EditText) findViewById(R.id.family);
		emailInput = (EditText) findViewById(R.id.email);

        // The terms text appears only when the marketId string resource equals "2"; otherwise the
        // agreement view is hidden.
        if (getString(R.string.marketId).equals("2")) {
            // Builds the agreement text from the completing_profile string followed by an inline
            // link to the terms page.
            ugcAgreement.setText(Html2.fromHtml(this,
                    getString(R.string.completing_profile) +
                    "        <a href='parshub://help?title=title&html=html/ugc_terms.html'>" +
                    "            \u0634\u0631\u0627\u06cc\u0637 \u0627\u062e\u062a\u0635\u0627\u0635\u06cc \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u0627\u0632 \u062e\u062f\u0645\u0627\u062a" +
                    "        </a>        \u0627\u0633\u062a.",
                    63));
            ugcAgreement.setLinksClickable(true);
            // A tap anywhere on the text opens HelpActivity on the bundled ugc_terms.html asset,
            // titled with the signup rules string.
            ugcAgreement.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(UGCSignUpActivity.this, HelpActivity.class);
                    intent.putExtra("PARAM_TITLE", getString(R.string.parshub_signup_rules));
                    intent.putExtra("PARAM_ASSET_RES", "html/ugc_terms.html");
                    startActivity(intent);
                }
            });
        }else{
            ugcAgreement.setVisibility(View.GONE);
        }

		// Starts authentication; the rest of the flow continues from onTokenReceived.
		retryLoad();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels any request still running so its callbacks don't reach a destroyed activity.
		if (loadTask != null) {
			loadTask.cancel(true);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

}
