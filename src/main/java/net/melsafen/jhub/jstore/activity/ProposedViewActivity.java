/*
 * Shows one proposed item, with its sender and message, and lets the user open the proposed
 * content or dismiss it. The suggestion either arrives whole as a serializable intent extra or is
 * fetched from CloudApi by a request id, using a token from ActivityResultHelper. Loading runs on
 * LoadSuggestionTask, and only the latest task is kept: starting a new one cancels the previous
 * one. A success stores the result in the shared suggestion field and renders it, and a failure
 * shows a retry strip whose tap starts loading again. OK opens the content through a content
 * intent and closes this screen.
 */
package net.melsafen.jhub.jstore.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import net.melsafen.jhub.R;
import net.melsafen.jhub.entities.DisplayContact;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.json.SonSuggestion;
import net.melsafen.jhub.jstore.holder.SuggestionHolder;
import net.melsafen.jhub.jstore.service.ContentStore;
import net.melsafen.jhub.service.CloudApi;
import app.track.ViewTracker;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.util.AsyncLoader;

public class ProposedViewActivity extends Activity
    implements
        View.OnClickListener,
        HintListener,
        LoadListener {

    ProposedViewPresenter presenter;

    private ActivityResultHelper resultHandler;

    private String requestId = null;
    private SonSuggestion suggestion = null;

    private View cancelButton;
    private View okButton;

    private AsyncLoader<Void, Void, ? extends SonSuccess> loadTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Both helpers are built first, so refresh in onResume and getToken in the load task
        // always find resultHandler non-null.
        resultHandler = new ActivityResultHelper(this);
        presenter = new ProposedViewPresenter(this);

        // The theme is set before super.onCreate and setContentView so that the inflated views
        // pick it up.
        setTheme(R.style.global_list);
        ThemedActivityHelper.apply(this);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.proposed_view_activity);

        bindViews();

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ViewTracker.trackView(this, getClass().getSimpleName());

    }

    protected void bindViews() {
        // Only one of requestId or suggestion is filled from the extras; with neither extra
        // present, suggestion stays null. getExtras must not be null here, so the launching intent
        // has to carry extras.
        if (getIntent().hasExtra("PARAM_REQUEST_ID")) {
            requestId = getIntent().getExtras().getString("PARAM_REQUEST_ID");
        } else {
            suggestion =
                (SonSuggestion) getIntent().getExtras().getSerializable("PARAM_SON_SUGGESTION");
        }

        // The content area stays hidden until showSuggestion has filled it.
        findViewById(R.id.linView).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.textTitle)).setText(getString(R.string.propose));

        okButton = findViewById(R.id.btnOk);
        okButton.setOnClickListener(this);
        cancelButton = findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        refresh();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        resultHandler.handleResult(requestCode, resultCode);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Cancels an in-flight load; the task callbacks also check isFinishing, so a late result
        // does not touch the closed screen.
        if (loadTask != null) loadTask.cancel(true);
    }

    @Override
    public void onLoadRequested(String reason) {
        // A suggestion is shown as it is if it has a reddate or there is no requestId to fetch by.
        // Otherwise it is fetched by requestId.
        if (suggestion != null && (suggestion.getReddate() != null || requestId == null)) {
            showSuggestion();
        } else {
            startLoading();
        }
    }

    private void startLoading() {
        // Hides any retry strip left from an earlier failure before the new attempt starts.
        setRetryStrip(false, null);

        // Keeps at most one load in flight by cancelling the previous task before replacing it.
        if (loadTask != null) loadTask.cancel(true);
        loadTask = new LoadSuggestionTask();
        loadTask.execute();
    }

    private void showSuggestion() {
        SuggestionHolder holder = new SuggestionHolder(this);

        // Looks up the sender's phone in local contacts. When a contact is found, its display name
        // and stored phone are shown; otherwise only the raw fromTel number is set.
        DisplayContact sender =
            ContentStore.getInstance().findContact(this, suggestion.getFromTel());
        if (sender != null) {
            holder.setSenderName(sender.getDisplayName());
            holder.setSenderNumber(sender.getPhone());
        } else {
            holder.setSenderNumber(suggestion.getFromTel());
        }

        holder.setMsg(suggestion.getText());

        // Writes the collected fields into the views, so it must run after all the setters.
        holder.populateToView();

        findViewById(R.id.linView).setVisibility(View.VISIBLE);
    }

    public void showError(Integer errCode) {
        setRetryStrip(true, errCode);
        // The listener is set again on every error. A tap hides the strip and starts a fresh load.
        findViewById(R.id.linRetryStrip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setRetryStrip(false, null);
                startLoading();
            }
        });
    }

    public void showProgress(boolean visible) {
        findViewById(R.id.progressOnscreen).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void refresh() {
        resultHandler.onResume();
    }

    @Override
    public void onClick(View v) {
        // Compares against the button references stored in bindViews.
        if (v.equals(cancelButton)) {
            finish();
        }

        else if (v.equals(okButton)) {
            sendSuggestion(suggestion);
        }

    }

    protected void sendSuggestion(SonSuggestion suggestion) {
        // Builds the content intent from the content type, uuid and name, passing null for the
        // other slots. It then starts the intent and finishes, so this screen is not left behind
        // it.
        Intent intent =
            GeneralUtil.createContentIntent(
                this,
                this.suggestion.getContentType(),
                suggestion.getUuid(),
                null,
                null,
                suggestion.getContentName(),
                null);
        GeneralUtil.startIntent(this, intent, null);

        finish();
    }

    private class LoadSuggestionTask extends AsyncLoader<Void, Void, SonSuggestion> {

        @Override
        protected SonSuggestion doInBackground(Void... params) {
            // Runs off the main thread, using the helper's token and the request id read in
            // bindViews.
            return CloudApi.getInstance().getSuggestion(resultHandler.getToken(), requestId);
        }

        @Override
        protected void onSuccess(SonSuggestion result) {
            // Views are updated only while the activity is still alive, for example not after back
            // was pressed.
            if (!isFinishing()) {
                showProgress(false);
                suggestion = result;
                showSuggestion();
            }
        }

        @Override
        protected void onFailure(SonSuggestion result) {
            if (!isFinishing()) {
                showProgress(false);
                // The error code of the failed result decides what the retry strip shows.
                showError(result.getErrorCode());
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the background call, so the spinner appears first.
            showProgress(true);
        }
    }

    private void setRetryStrip(boolean visible, Integer errCode) {
        GeneralUtil.showRetryStrip(this, findViewById(R.id.linRetryStrip), visible, errCode);
    }

    @Override
    public void ensureLoaded() {
        // Fetches only when no suggestion is held yet, whether it came from an extra or from an
        // earlier load.
        if (suggestion == null) startLoading();
    }

}
