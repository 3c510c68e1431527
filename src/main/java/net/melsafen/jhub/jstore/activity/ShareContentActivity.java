/*
 * Shares one content item. onCreate reads it from the PARAM_CONTENT extra, or builds a market
 * entry when the launching Intent carries a URI, and every onResume calls checkAndShare. Sharing
 * the market itself goes through the AuthTokenFetcher and AccountLoadTask so the share text can
 * include the account's profile id; other content is shared at once with none. shareContent opens
 * a system chooser and finishes, and onPause also finishes unless awaitingToken is set, which
 * keeps the activity alive through sign-in.
 */
package net.melsafen.jhub.jstore.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import java.util.List;

import app.log.LoggerFactory;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonAccount;
import net.melsafen.jhub.json.SonContent;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.service.ApiService;
import net.melsafen.jhub.service.JSonService;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.DialogPal;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.util.SonSuccessTask;
import net.melsafen.jhub.views.ToastUtils;

public class ShareContentActivity extends BaseActivity implements AuthTokenListener {

    private AuthTokenFetcher shareHelper;
    private SonContent sharedContent;
    private String contentType;
    private boolean fromDeepLink;
    /**
     * At most one account load runs at a time: loadAccount cancels the previous one and onDestroy
     * cancels the last.
     */
    private SonSuccessTask<Void, Void, ? extends SonSuccess> accountTask;
    /**
     * Once set, onPause stops finishing the activity.
     */
    private boolean awaitingToken;

    public ShareContentActivity() {
        LoggerFactory.getInstance().getLogger("ShareContentActivity");
    }

    private class AccountLoadTask extends SonSuccessTask<Void, Void, SonAccount> {

        @Override
        protected SonAccount doInBackground(Void... params) {
            // Runs on a background thread. It uses the token the fetcher already holds, since the
            // task only starts from onTokenReceived.
            return ApiService.getInstance().getAccountById(shareHelper.getAuthToken(), null);
        }

        @Override
        protected void onWarnings(List<String> warnings) {
        }

        @Override
        protected void onFailure(SonAccount sonAccount) {
            // Both outcomes still share: a failure shares without a profile id, a success with the
            // account's. A finishing activity skips both.
            if (isFinishing()) {
                return;
            }
            showProgress(false);
            shareContent(contentType, sharedContent, null);
        }

        @Override
        protected void onSuccess(SonAccount sonAccount) {
            if (isFinishing()) {
                return;
            }
            showProgress(false);
            shareContent(contentType, sharedContent, sonAccount.getProfileId());
        }

        @Override
        protected void onPreExecute() {
            showProgress(true);
        }
    }

    private void abortWithError(Bundle savedInstanceState) {
        // super.onCreate must still be called before finishing, since the normal call in onCreate
        // is skipped on this path.
        super.onCreate(savedInstanceState);
        ToastUtils.makeText(ShareContentActivity.this, getString(R.string.invalid_parameters), Toast.LENGTH_SHORT)
                .show();
        finish();
    }

    private void shareContent(String type, SonContent content, Long profileId) {
        String shareText = GeneralUtil.buildShareText(this, type, content, profileId);

        Intent i = new Intent(this, ChatRoomActivity.class);
        i.putExtra("PARAM_THEME", type);
        i.putExtra("PARAM_CONTENT", JSonService.getGson().toJson(content));

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        sendIntent.setType("text/plain");

        // Comparing the content's uuid with the market id picks the chooser title and decides
        // whether the ChatRoomActivity intent, with the content as JSON, is offered as an extra
        // first target; the market entry gets no chat option.
        Intent j = Intent.createChooser(sendIntent, getString(JHubApp.getMarketId() == content.getUuid() ? R.string.propose_market : R.string.share_with));
        if (JHubApp.getMarketId() != content.getUuid()) {
            j.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{i});
        }
        startActivity(j);

        // Finishes right after launching the chooser; nothing here waits for the share result.
        finish();
    }

    private void loadAccount() {
        if (accountTask != null)
            accountTask.cancel(true);

        accountTask = new AccountLoadTask();
        accountTask.execute();
    }

    @Override
    public void onTokenReceived(String token) {
        loadAccount();
    }

    public void showProgress(final boolean status) {
        // Callable from any thread; the visibility change is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.progressOnscreen).setVisibility(status ? View.VISIBLE : View.GONE);
            }
        });
    }

    public void checkAndShare() {
        // Three cases. A deep-link market share without an account asks the user to sign in first:
        // dismissing starts authentication, cancelling finishes. A market share with an account
        // authenticates directly. Anything else shares at once with no profile id.
        if (fromDeepLink && JHubApp.getMarketId() == sharedContent.getUuid() && AccountUtil.getAccount() == null) {
            DialogPal.showAlert(this, getString(R.string.propose_market), getString(R.string.propose_to_campaign),
                    getString(R.string.sign_in), getString(R.string.cancel), new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            awaitingToken = true;
                            shareHelper.startAuthentication();
                        }
                    }, new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            ShareContentActivity.this.finish();
                        }
                    });

        } else if (JHubApp.getMarketId() == sharedContent.getUuid() && AccountUtil.getAccount() != null) {
            awaitingToken = true;
            shareHelper.startAuthentication();
        } else {
            shareContent(contentType, sharedContent, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The fetcher is always told RESULT_OK, whatever resultCode the returning activity set.
        shareHelper.onActivityResult(requestCode, RESULT_OK);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        ThemedActivityHelper.setTranslucentStatus(this);
        fromDeepLink = false;
        try {
            // When cleanUri yields a non-null URI from the launching Intent, this becomes a share
            // of the market app itself: a SonContent with the market id and app name is stored
            // back into the extras with type APP, and fromDeepLink is set.
            android.net.Uri price = GeneralUtil.cleanUri(getIntent().getData());
            if (price != null) {
                SonContent mContent = new SonContent();
                mContent.setUuid(JHubApp.getMarketId());
                mContent.setTitle(getString(R.string.app_name));
                getIntent().putExtra("PARAM_CONTENT", mContent);
                getIntent().putExtra("PARAM_CONTENT_TYPE", "APP");
                fromDeepLink = true;
            }
        } catch (Exception ex) {
            // A failure while reading the URI aborts before the theme and layout are set.
            abortWithError(savedInstanceState);
            return;
        }

    setTheme(R.style.global_dialog);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.shortener_activity);
        // Created after super.onCreate; checkAndShare and onActivityResult both call it.
        shareHelper = new AuthTokenFetcher(this);
        try {
            sharedContent = (SonContent) getIntent().getSerializableExtra("PARAM_CONTENT");
            contentType = getIntent().getStringExtra("PARAM_CONTENT_TYPE");
            // Missing content is handled like any other bad extra: the catch shows a toast and
            // finishes.
            if (sharedContent == null) {
                throw new IllegalArgumentException("PARAM_CONTENT");
            }
        } catch (Throwable throwable) {
            ToastUtils.makeText(ShareContentActivity.this, getString(R.string.invalid_parameters), Toast.LENGTH_SHORT)
                    .show();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (accountTask != null) {
            // Cancels any pending account load when the activity goes away.
            accountTask.cancel(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen, for example when the chooser opens, ends this activity unless
        // authentication is in progress.
        if (!awaitingToken) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sharing starts on every resume, after onCreate has read the extras; coming back from
        // sign-in, it runs again with the new account.
        checkAndShare();
    }
}
