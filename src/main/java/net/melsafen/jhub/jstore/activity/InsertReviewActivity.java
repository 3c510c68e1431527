/*
 * Lets a signed-in user write or edit a review for the item in the PARAM_UUID extra, using the
 * question template from the PARAM_SUMMARY extra. onCreate reads the extras, lays out the screen
 * and binds a rating bar for each question the template defines. Each onResume with an account
 * starts authentication, and onTokenReceived either loads the existing review through
 * LoadReviewTask or refills the form from the review already held. Submitting checks the pros, the
 * cons and the comment length, then sends everything through SaveReviewTask, which closes the
 * screen on success.
 */
package net.melsafen.jhub.jstore.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import app.log.LoggerFactory;
import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonReview;
import net.melsafen.jhub.json.SonReviewSummary;
import net.melsafen.jhub.json.SonReviewTemplate;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.service.ApiService;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.DialogPal;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.util.PrefsHelper;
import net.melsafen.jhub.util.SonSuccessTask;
import net.melsafen.jhub.views.ReviewCompatSeekBar;
import net.melsafen.jhub.views.ToastUtils;

public class InsertReviewActivity extends BaseActivity implements ActivityFlag, AuthTokenListener, View.OnClickListener {
    {
        LoggerFactory.getInstance().getLogger("InsertReviewActivity");
    }
    /**
     * Item id from the PARAM_UUID extra, or 0 when the extra is absent; it is sent with both the
     * load request and the save request.
     */
    protected Long uuid;
    private String title;
    /**
     * Question template taken from the summary extra. Its id keys both requests, and its non-null
     * questions decide which rating bars exist; while it is null, bindViews binds nothing.
     */
    private SonReviewTemplate template;
    /**
     * Holds the one tracked request: starting a load or a save first cancels whatever task is held
     * here, and onDestroy cancels it too.
     */
    private SonSuccessTask<Void, Void, ? extends SonSuccess> task;
    /**
     * Applies the theme in onCreate before the layout is set, and binds the header buttons in
     * showHeader.
     */
    private ThemedActivityHelper presenter;

    /**
     * Toggles the on-screen spinner shown while the review loads; GONE, not INVISIBLE, so the
     * hidden spinner takes no space.
     */
    private void showProgress(boolean show) {
        findViewById(R.id.progressOnscreen).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Cancels any request still held in task before starting the fetch, so only one task is
     * tracked at a time.
     */
    private void loadReview() {
        if (task != null)
            task.cancel(true);
        task = new LoadReviewTask();
        task.execute();
    }

    /**
     * Each of the six question rows shows its text and gets its rating bar only when the template
     * has that question. Otherwise the row is hidden and its bar field stays null, which makes
     * submitReview send null for that mark and fillReview skip it. With no template the method
     * returns before binding anything, the inputs and buttons included.
     */
    private void bindViews() {
        if (template == null)
            return;
        View q1 = findViewById(R.id.q1);
        if (template.getQuestion1() != null) {
            ratingBar1 = (ReviewCompatSeekBar) q1.findViewById(R.id.reviewProgress);
            ((TextView) q1.findViewById(R.id.reviewQuestion)).setText(template.getQuestion1());
        } else {
            q1.setVisibility(View.GONE);
        }

        View q2 = findViewById(R.id.q2);
        if (template.getQuestion2() != null) {
            ratingBar2 = (ReviewCompatSeekBar) q2.findViewById(R.id.reviewProgress);
            ((TextView) q2.findViewById(R.id.reviewQuestion)).setText(template.getQuestion2());
        } else {
            q2.setVisibility(View.GONE);
        }

        View q3 = findViewById(R.id.q3);
        if (template.getQuestion3() != null) {
            ratingBar3 = (ReviewCompatSeekBar) q3.findViewById(R.id.reviewProgress);
            ((TextView) q3.findViewById(R.id.reviewQuestion)).setText(template.getQuestion3());
        } else {
            q3.setVisibility(View.GONE);
        }

        View q4 = findViewById(R.id.q4);
        if (template.getQuestion4() != null) {
            ratingBar4 = (ReviewCompatSeekBar) q4.findViewById(R.id.reviewProgress);
            ((TextView) q4.findViewById(R.id.reviewQuestion)).setText(template.getQuestion4());
        } else {
            q4.setVisibility(View.GONE);
        }

        View q5 = findViewById(R.id.q5);
        if (template.getQuestion5() != null) {
            ratingBar5 = (ReviewCompatSeekBar) q5.findViewById(R.id.reviewProgress);
            ((TextView) q5.findViewById(R.id.reviewQuestion)).setText(template.getQuestion5());
        } else {
            q5.setVisibility(View.GONE);
        }

        View q6 = findViewById(R.id.q6);
        if (template.getQuestion6() != null) {
            ratingBar6 = (ReviewCompatSeekBar) q6.findViewById(R.id.reviewProgress);
            ((TextView) q6.findViewById(R.id.reviewQuestion)).setText(template.getQuestion6());
        } else {
            q6.setVisibility(View.GONE);
        }

        commentInput = (EditText) findViewById(R.id.reviewContent);

        consInput = (EditText) findViewById(R.id.textCons);
        // Pressing Enter or the keyboard's Done action adds the trimmed text to the front of cons,
        // so the newest entry is listed first; blank input only shows a toast. Returning false
        // leaves the action to the keyboard's default handling.
        consInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // && binds tighter than ||, so a Done action counts even when event is null, while
                // an Enter key counts only when event is non-null.
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {
                    if (consInput.getText() == null || consInput.getText().toString().trim().isEmpty()) {
                        ToastUtils.makeText(InsertReviewActivity.this, R.string.no_cons, Toast.LENGTH_SHORT).show();
                    } else {
                        cons.add(0, consInput.getText().toString().trim());
                        consInput.setText("");
                        renderCons();
                    }

                }
                return false;
            }
        });
        prosInput = (EditText) findViewById(R.id.textPros);
        // Same handling as the cons field above, feeding the pros list and its renderer instead.
        prosInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {
                    if (prosInput.getText() == null || prosInput.getText().toString().trim().isEmpty()) {
                        ToastUtils.makeText(InsertReviewActivity.this, R.string.no_pros, Toast.LENGTH_SHORT).show();
                    } else {
                        pros.add(0, prosInput.getText().toString().trim());
                        prosInput.setText("");
                        renderPros();
                    }

                }
                return false;
            }
        });
        // Both add buttons and the submit button share onClick, which tells them apart by
        // comparing the clicked view.
        addProsButton = (ImageButton) findViewById(R.id.imgAddPros);
        addProsButton.setOnClickListener(this);
        addConsButton = (ImageButton) findViewById(R.id.imgAddCons);
        addConsButton.setOnClickListener(this);

        submitButton = (Button) findViewById(R.id.btnOk);
        submitButton.setOnClickListener(this);
    }

    /**
     * The rating bars hold progress in tens, so integer division turns progress 47 into mark 4,
     * and any progress from 0 to 9 into mark 0. A question with no bar sends null. The comment is
     * trimmed before it is sent.
     */
    private void submitReview() {
        if (task != null) {
            task.cancel(true);
        }
        task = new SaveReviewTask(commentInput.getText().toString().trim(),
                ratingBar1 != null ? ratingBar1.getProgress() / 10 : null,
                ratingBar2 != null ? ratingBar2.getProgress() / 10 : null,
                ratingBar3 != null ? ratingBar3.getProgress() / 10 : null,
                ratingBar4 != null ? ratingBar4.getProgress() / 10 : null,
                ratingBar5 != null ? ratingBar5.getProgress() / 10 : null,
                ratingBar6 != null ? ratingBar6.getProgress() / 10 : null);
        task.execute();
    }

    /**
     * Sends the review in the background together with the template id and the pros and cons
     * lists, and shows a progress dialog while it runs. If the activity is already finishing, the
     * result callbacks return at once.
     */
    private class SaveReviewTask extends SonSuccessTask<Void, Void, SonSuccess> {

        String comment;
        Integer mark1;
        Integer mark2;
        Integer mark3;
        Integer mark4;
        Integer mark5;
        Integer mark6;

        public SaveReviewTask(String comment, Integer mark1, Integer mark2, Integer mark3, Integer mark4, Integer mark5,
                              Integer mark6) {
            this.comment = comment;
            this.mark1 = mark1;
            this.mark2 = mark2;
            this.mark3 = mark3;
            this.mark4 = mark4;
            this.mark5 = mark5;
            this.mark6 = mark6;
        }

        @Override
        protected SonSuccess doInBackground(Void... params) {
            // pros and cons are read from the activity fields here, on the background thread when
            // the request is sent, not captured when the task was built.
            return ApiService.getInstance().updateContentSettings(uuid, session.getAuthToken(), comment,
                    template.getId(), mark1, mark2, mark3, mark4, mark5, mark6, pros, cons);
        }

        @Override
        protected void onPreExecute() {
            DialogPal.showProgress(InsertReviewActivity.this, getString(R.string.register),
                    getString(R.string.adding_review), false, false, null);
        }

        @Override
        protected void onWarnings(List<String> warnings) {
        }

        @Override
        protected void onFailure(SonSuccess result) {
            if (isFinishing()) {
                return;
            }

            DialogPal.dismissProgress();
            // The error text comes from GeneralUtil.getErrorMessage for the failed result, and the
            // screen stays open so the user can try again.
            ToastUtils.makeText(InsertReviewActivity.this, GeneralUtil.getErrorMessage(InsertReviewActivity.this, result),
                    Toast.LENGTH_SHORT).show();
        }

        @Override
        protected void onSuccess(SonSuccess result) {
            if (isFinishing()) {
                return;
            }

            DialogPal.dismissProgress();
            // The server's detail text is shown as the confirmation before the screen closes.
            ToastUtils.makeText(InsertReviewActivity.this, result.getErrorDetail(), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Fetches any review the user already wrote for this item and template. Success and failure
     * finish the same way, except that only success stores the result: the form is filled and
     * revealed, the terms dialog is offered and the spinner is hidden.
     */
    private class LoadReviewTask extends SonSuccessTask<Void, Void, SonReview> {
        @Override
        protected SonReview doInBackground(Void... params) {
            return ApiService.getInstance().getReview(uuid, template.getId(), session.getAuthToken());
        }

        @Override
        protected void onPreExecute() {
            showProgress(true);
        }

        @Override
        protected void onWarnings(List<String> warnings) {
        }

        @Override
        protected void onFailure(SonReview result) {
            if (isFinishing()) {
                return;
            }
            // Here review stays null, so fillReview only reveals the form, and the next token
            // received starts another load.
            fillReview();
            showTermsDialog();
            showProgress(false);

        }

        @Override
        protected void onSuccess(SonReview result) {
            if (isFinishing()) {
                return;
            }
            review = result;
            fillReview();
            showTermsDialog();
            showProgress(false);
        }
    }


    /**
     * Limits the terms dialog to one showing per activity instance, even when the form is filled
     * again after a later token.
     */
    private boolean termsShown = false;

    /**
     * Shows the review rules read from html/review_role.html. Until the PREFS_ROLE_REVIEW
     * preference is true, the dialog also gets the acceptance label, a required-acceptance
     * message, that preference key and a cancel listener that closes the screen. Once the
     * preference is true, all four are passed as null.
     */
    private void showTermsDialog() {
        if (!termsShown) {
            DialogInterface.OnCancelListener cancelListener = null;
            String title = null;
            String roleContent = null;
            String termsFileName = null;
            String requiredMessage = null;
            String key = null;

            boolean isTermsVerify = PrefsHelper.getBooleanPref(this,
                    "PREFS_ROLE_REVIEW", false);

            title = getString(R.string.term);
            roleContent = GeneralUtil.readAssetText(this,
                    "html/review_role.html");

            if (!isTermsVerify) {
                termsFileName = getString(R.string.accepted_term);
                requiredMessage = getString(R.string.accept_term_required);

                key = "PREFS_ROLE_REVIEW";

                cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                };

            }
            DialogPal.showHint(this, title, roleContent, termsFileName, requiredMessage, key, cancelListener);
            termsShown = true;

        }
    }

    /**
     * Pros in display order, newest first when added by hand; fillReview appends the stored ones
     * after them. Submission requires at least two.
     */
    private List<String> pros = new ArrayList<>();
    private EditText prosInput;

    private ImageButton addProsButton;
    private List<String> cons = new ArrayList<>();
    private EditText consInput;
    private ImageButton addConsButton;
    Button submitButton;


    /**
     * Rebuilds the cons rows from scratch on every change. Empty strings are removed from the list
     * during the loop, and i steps back so the element that shifts into the freed slot is not
     * skipped. Each row's delete button removes its own string and renders the list again; with
     * duplicate texts, remove drops the first equal entry, which leaves the same rows on screen.
     */
    private void renderCons() {
        LinearLayout consWrapper = (LinearLayout) findViewById(R.id.cons);
        consWrapper.removeAllViews();
        for (int i = 0; i < cons.size(); i++) {
            final String item = cons.get(i);
            if (item.isEmpty()) {
                cons.remove(item);
                i--;
                continue;
            }
            View v = getLayoutInflater().inflate(R.layout.insert_review_pros_wrap, consWrapper, false);
            ((TextView) v.findViewById(R.id.prosText)).setText(item);
            ((ImageButton) v.findViewById(R.id.delete)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cons.remove(item);
                    renderCons();
                }
            });
            consWrapper.addView(v);
        }
    }

    /**
     * Same as renderCons, applied to the pros list and its container.
     */
    private void renderPros() {
        LinearLayout prosWrapper = (LinearLayout) findViewById(R.id.pros);
        prosWrapper.removeAllViews();
        for (int i = 0; i < pros.size(); i++) {
            final String item = pros.get(i);
            if (item.isEmpty()) {
                pros.remove(item);
                i--;
                continue;
            }
            View v = getLayoutInflater().inflate(R.layout.insert_review_pros_wrap, prosWrapper, false);
            ((TextView) v.findViewById(R.id.prosText)).setText(item);
            ((ImageButton) v.findViewById(R.id.delete)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pros.remove(item);
                    renderPros();
                }
            });
            prosWrapper.addView(v);
        }
    }

    /**
     * A bar exists only for a question the template defines and stays null otherwise; its progress
     * is ten times the mark.
     */
    private ReviewCompatSeekBar ratingBar1;

    private ReviewCompatSeekBar ratingBar2;

    private ReviewCompatSeekBar ratingBar3;

    private ReviewCompatSeekBar ratingBar4;

    private ReviewCompatSeekBar ratingBar5;
    private ReviewCompatSeekBar ratingBar6;

    private EditText commentInput;
    /**
     * The user's existing review once LoadReviewTask succeeds. While it is null, each token
     * received starts a load instead of a refill.
     */
    private SonReview review;

    /**
     * With no review, only the root is revealed. Otherwise marks are scaled back by 10 (mark 4
     * gives progress 40), and only for shown questions that have a stored mark. Stored pros and
     * cons replace any copies of themselves already in the lists and are appended to what else the
     * lists hold, and then both lists are rendered again.
     */
    private void fillReview() {
        if (review != null) {
            if (ratingBar1 != null && review.getMark1() != null) {
                ratingBar1.setProgress(review.getMark1() * 10);
            }
            if (ratingBar2 != null && review.getMark2() != null) {
                ratingBar2.setProgress(review.getMark2() * 10);
            }
            if (ratingBar3 != null && review.getMark3() != null) {
                ratingBar3.setProgress(review.getMark3() * 10);
            }
            if (ratingBar4 != null && review.getMark4() != null) {
                ratingBar4.setProgress(review.getMark4() * 10);
            }
            if (ratingBar5 != null && review.getMark5() != null) {
                ratingBar5.setProgress(review.getMark5() * 10);
            }
            if (ratingBar6 != null && review.getMark6() != null) {
                ratingBar6.setProgress(review.getMark6() * 10);
            }
            if (review.getPros() != null) {
                pros.removeAll(review.getPros());
                pros.addAll(review.getPros());
            }
            if (review.getCons() != null) {
                cons.removeAll(review.getCons());
                cons.addAll(review.getCons());
            }
            if (review.getComment() != null) {
                commentInput.setText(review.getComment());
                // Puts the cursor after the restored comment so typing continues at its end.
                commentInput.setSelection(review.getComment().length());
            }
            renderPros();
            renderCons();

        }
        findViewById(R.id.root).setVisibility(View.VISIBLE);
    }


    /**
     * onResume starts authentication on every resume, so this can run many times. After the first
     * successful load, later tokens only apply the held review to the form again and make no new
     * request.
     */
    @Override
    public void onTokenReceived(String token) {
        if (review == null)
            loadReview();
        else
            fillReview();
    }

    public void initSession() {
        session.startAuthentication();
    }

    public void showHeader() {
        findViewById(R.id.btnBack).setVisibility(View.VISIBLE);

        presenter.bindButtons();
    }

    @Override
    public void onClick(View v) {
        if (v.equals(addProsButton)) {
            if (prosInput.getText() == null || prosInput.getText().toString().trim().isEmpty()) {
                ToastUtils.makeText(this, R.string.no_pros, Toast.LENGTH_SHORT).show();
            } else {
                // The keyboard is hidden only when an item is actually added, not when the input
                // is blank.
                GeneralUtil.hideKeyboard(v);
                pros.add(0, prosInput.getText().toString().trim());
                prosInput.setText("");
                renderPros();
            }
        } else if (v.equals(addConsButton)) {
            if (consInput.getText() == null || consInput.getText().toString().trim().isEmpty()) {
                ToastUtils.makeText(this, R.string.no_cons, Toast.LENGTH_SHORT).show();
            } else {
                GeneralUtil.hideKeyboard(v);
                cons.add(0, consInput.getText().toString().trim());
                consInput.setText("");
                renderCons();
            }
        } else if (v.equals(submitButton)) {
            // Every failed check shows its own toast before submission is refused. The checks are
            // fewer than two pros, fewer than two cons, and a trimmed comment under 300
            // characters; for example, 299 characters fail and 300 pass.
            boolean validate = true;
            if (pros == null || pros.size() < 2) {
                ToastUtils.makeText(this, R.string.pros_required, Toast.LENGTH_SHORT).show();
                validate = false;
            }
            if (cons == null || cons.size() < 2) {
                ToastUtils.makeText(this, R.string.cons_required, Toast.LENGTH_SHORT).show();
                validate = false;
            }
            if (commentInput.getText() == null || commentInput.getText().toString().trim().isEmpty()
                    || commentInput.getText().toString().trim().length() < 300) {
                ToastUtils.makeText(this, R.string.review_required, Toast.LENGTH_SHORT).show();
                validate = false;
            }
            if (validate) {
                GeneralUtil.hideKeyboard(v);
                submitReview();
            }
        }
    }

    public void resetPresenter() {
        presenter.applyTheme();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme helper and the token fetcher are created, and the theme applied, before
        // super.onCreate runs.
        presenter = new ThemedActivityHelper(this);
        session = new AuthTokenFetcher(this);
        resetPresenter();
        // A missing PARAM_UUID extra gives 0.
        uuid = getIntent().getLongExtra("PARAM_UUID", 0L);
        title = getIntent().getStringExtra("PARAM_TITLE");

        SonReviewSummary sonReviewSummary = (SonReviewSummary) getIntent().getSerializableExtra("PARAM_SUMMARY");

        if (sonReviewSummary != null && sonReviewSummary.getTemplate() != null) {
            template = sonReviewSummary.getTemplate();
        } else {
            // finish() does not end this method: the layout is still set, and bindViews returns
            // early because template stays null.
            finish();
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.insert_review_activity);
        TextView textTitle = (TextView) findViewById(R.id.textTitle);
        textTitle.setText(title);

        showHeader();

        bindViews();
    }

    @Override
    protected void onDestroy() {
        // Cancelling here stops a load or save from being followed after the screen is gone.
        if (task != null) {
            task.cancel(true);
        }
        super.onDestroy();
    }

    private AuthTokenFetcher session;

    @Override
    protected void onResume() {
        super.onResume();

        // Authentication starts only when an account exists; without one, nothing here loads the
        // review.
        if (AccountUtil.getAccount() != null)
            initSession();
    }

}
