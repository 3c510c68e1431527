/*
 * Turns a scanned or linked URI into a store screen. handleIntent parses the URI into host, path
 * code, content id, profile id and package query fields, and dispatch picks one network lookup
 * from those fields. Each lookup runs as a task held in currentTask, and starting a new one
 * cancels the one before it. A successful lookup opens a profile, item, comment, review or
 * publisher-contact screen and closes this one; a failure shows a retry strip or a dialog. Lookups
 * start from onResume through reload, which first fetches an auth token when an account is signed
 * in and reaches dispatch through onTokenReceived.
 */
package net.melsafen.jhub.jstore.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import app.log.LoggerFactory;
import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonAccount;
import net.melsafen.jhub.json.SonContent;
import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.jstore.service.AppService;
import net.melsafen.jhub.service.ApiService;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.DialogPal;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.util.SonSuccessTask;
import net.melsafen.jhub.views.ToastUtils;

/**
 * Implements AuthTokenListener so the token fetcher built in onCreate can call back into
 * onTokenReceived once a token is ready.
 */
public class QrActivity extends Activity implements View.OnClickListener, AuthTokenListener {
    private AuthTokenFetcher session;
    /**
     * The one lookup in flight. Every load method and onBackPressed cancel it before replacing it
     * or leaving, so an older request is cancelled before a newer one starts.
     */
    private SonSuccessTask<Void, Void, ? extends SonSuccess> currentTask;

    /**
     * Filled by handleIntent from the URI and read by dispatch and the open methods. packageQuery
     * holds the "q" or "id" parameter with every "pname:" removed.
     */
    private String host, pathCode, packageQuery = null, contentId, profileId;
    /**
     * Stays null unless the host is "search". There a missing downloadImmediately parameter gives
     * false, and the value is handed on to the item details screen.
     */
    private Boolean downloadImmediately = null;

    public QrActivity() {
        LoggerFactory.getInstance().getLogger("QrActivity");
    }

    /**
     * Looks up a content revision by numeric id and uppercase path code. Used for comment, review
     * and support links that carry no q parameter.
     */
    private void loadContent(String pathCodeParam, String contentIdParam) {
        if (currentTask != null)
            currentTask.cancel(true);

        Long id = idOrFinish(contentIdParam);
        if (id == null)
            return;
        currentTask = new ContentLookupTask(pathCodeParam, id);
        currentTask.execute();
    }

    /** The id as a long; one that is not a decimal long closes the screen as invalid and gives null. */
    private Long idOrFinish(String contentIdParam) {
        try {
            return Long.valueOf(contentIdParam);
        } catch (NumberFormatException e) {
            finishInvalid();
            return null;
        }
    }

    private void finishInvalid() {
        ToastUtils.makeText(this, getString(R.string.invalid_parameters), Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Passing false with null hides the strip; showRetryAction passes true with the failed
     * response so the strip can show its error.
     */
    private void showRetryStrip(boolean visible, SonSuccess sonSuccess) {
        GeneralUtil.showRetryStrip(this, findViewById(R.id.linRetryStrip), visible, sonSuccess);
    }

    /**
     * Looks the app up by package name. Used for store-style links, search links, and comment,
     * review or support links that carry a q parameter.
     */
    private void loadApp(String packageQueryParam) {
        showRetryStrip(false, null);
        if (currentTask != null)
            currentTask.cancel(true);

        currentTask = new AppLookupTask(packageQueryParam);
        currentTask.execute();
    }

    /**
     * Sends packageQuery as a registration request. Reached from the missing-app dialog when
     * signed in, and from the retry choice in showError.
     */
    private void startRegistration() {
        if (currentTask != null)
            currentTask.cancel(true);

        currentTask = new SupportTask();
        currentTask.execute();
    }

    private void loadItem(String contentIdParam) {
        if (currentTask != null) {
            currentTask.cancel(true);
        }

        Long id = idOrFinish(contentIdParam);
        if (id == null)
            return;
        currentTask = new ItemLookupTask(id);
        currentTask.execute();
    }

    /**
     * Picks the lookup in priority order: a profile on the app's own host; then a content id on
     * the jhub or own host; then a path-coded revision on comment, review or support with no q;
     * otherwise the app lookup. Example: a review link with path /x/42 (x a known content type)
     * and no q runs loadContent("X", "42"). The same link with q=pname:a.b runs loadApp("a.b").
     */
    private void dispatch() {

        // Reached when handleIntent found no URI, since host is only set once a URI has been
        // parsed.
        if (host == null) {
            finishInvalid();
            return;
        }

        showProgress(true);
        showRetryStrip(false, null);

        // Only the app's own host can yield a profile id, so this branch needs both conditions.
        if(host.equals(getString(R.string.hostName)) && profileId != null){
            loadAccount(profileId);
        } else {
            if (host.equals("jhub") || host.equals(getString(R.string.hostName))) {
                if (contentId != null) {
                    loadItem(contentId);
                    return;
                }
            }

            // Comment, review and support links with a q parameter skip this and fall through to
            // the app lookup, whose result openItem routes by host.
            if (host.equals("support") || host.equals("comment") || host.equals("review")) {
                if (packageQuery == null) {
                    loadContent(pathCode, contentId);
                    return;
                }
            }

            loadApp(packageQuery);
        }
    }

    private void loadAccount(String profileIdParam) {
        if (currentTask != null)
            currentTask.cancel(true);

        currentTask = new AccountLookupTask(profileIdParam);
        currentTask.execute();
    }

    /**
     * Fetches the account for the link's profile id and opens the matching profile screen on
     * success.
     */
    private class AccountLookupTask extends SonSuccessTask<Void, Void, SonAccount> {
        private String profileId;

        public AccountLookupTask(String profileId) {
            this.profileId = profileId;
        }

        @Override
        protected void onWarnings(List<String> warnings) {
        }

        @Override
        protected SonAccount doInBackground(Void... params) {
            // The auth token is sent only when an account is signed in; otherwise the request goes
            // out with null. The content and registration tasks follow the same rule.
            return ApiService.getInstance().getAccountByLogin(AccountUtil.getAccount() != null ? session.getAuthToken() : null, profileId);
        }

        @Override
        protected void onFailure(SonAccount sonSuccess) {
            // Results that arrive after the screen has started closing are dropped, so no retry
            // strip or new screen follows a finish.
            if (isFinishing())
                return;

            showProgress(false);
            showRetryAction(sonSuccess);
        }

        @Override
        protected void onSuccess(SonAccount sonItem) {
            if (isFinishing())
                return;

            showProgress(false);
            openAccount(sonItem);
        }

        @Override
        protected void onPreExecute() {
            // Shows the progress view, which dispatch has already shown, so a task started on its
            // own still shows it.
            showProgress(true);
        }
    }

    private class ContentLookupTask extends SonSuccessTask<Void, Void, SonContent> {
        private String pathCode;
        private Long contentId;

        public ContentLookupTask(String pathCode, Long contentId) {
            this.pathCode = pathCode;
            this.contentId = contentId;
        }

        @Override
        protected void onWarnings(List<String> warnings) {
        }

        @Override
        protected SonContent doInBackground(Void... params) {
            return ApiService.getInstance().getContentRevision(AccountUtil
                    .getAccount() != null ? session.getAuthToken() : null, contentId, pathCode, null, null, null);
        }

        @Override
        protected void onFailure(SonContent sonSuccess) {
            if (isFinishing())
                return;

            showProgress(false);
            showRetryAction(sonSuccess);
        }

        @Override
        protected void onSuccess(SonContent sonItem) {
            if (isFinishing())
                return;

            showProgress(false);
            openContent(sonItem);
        }

        @Override
        protected void onPreExecute() {
            showProgress(true);
        }
    }

    /**
     * Turns an item id into its content type and opens the content screen for it. No auth token is
     * sent, and there is no onPreExecute, so the progress shown by dispatch stays up.
     */
    private class ItemLookupTask extends SonSuccessTask<Void, Void, SonItem> {
        private Long contentId;

        public ItemLookupTask(Long item) {
            this.contentId = item;
        }

        @Override
        protected void onWarnings(List<String> warnings) {
        }

        @Override
        protected SonItem doInBackground(Void... params) {
            return ApiService.getInstance().getItemById(contentId, null);
        }

        @Override
        protected void onFailure(SonItem sonSuccess) {
            if (isFinishing())
                return;

            showProgress(false);
            showRetryAction(sonSuccess);
        }

        @Override
        protected void onSuccess(SonItem sonItem) {
            // Unlike the other tasks' success handlers, this one has no isFinishing check and
            // leaves progress visible. The screen finishes right after starting the content
            // screen.
            Intent intent = GeneralUtil.createContentIntent(QrActivity.this, sonItem.getContentType(), contentId, null, null,
                    null, null, null, null, null, null, null);
            GeneralUtil.startActivityWithTransition(QrActivity.this, intent, null);
            finish();
        }
    }

    private class AppLookupTask extends SonSuccessTask<Void, Void, SonItem> {
        private String packageQuery;

        public AppLookupTask(String packageQuery) {
            this.packageQuery = packageQuery;
        }

        @Override
        protected void onWarnings(List<String> warnings) {
        }

        @Override
        protected SonItem doInBackground(Void... params) {
            return ApiService.getInstance().getItemByName(packageQuery);
        }

        @Override
        protected void onFailure(SonItem sonSuccess) {
            if (isFinishing())
                return;

            showProgress(false);

            // For error code 120 the dialog asks about registering the app. Its dismiss listener
            // registers the package when signed in, or starts authentication otherwise. Its cancel
            // listener closes the screen. Any other code gets the retry strip.
            if (sonSuccess.getErrorCode() == 120) {
                DialogPal.showAlert(QrActivity.this, getString(R.string.serach_qr), getString(R.string.app_not_exists) + "\r\n" + getString(R.string.ask_register_app_or_game), getString(R.string.yes), getString(R.string.no), new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (AccountUtil.getAccount() != null) {
                            startRegistration();
                        } else
                            session.startAuthentication();
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });
            } else {
                showRetryAction(sonSuccess);
            }
        }

        @Override
        protected void onSuccess(SonItem sonItem) {
            if (isFinishing())
                return;

            showProgress(false);
            openItem(sonItem);
        }

        @Override
        protected void onPreExecute() {
            showProgress(true);
        }
    }

    /**
     * Registers the activity's packageQuery field through setAccountState; the task keeps no copy
     * of its own.
     */
    private class SupportTask extends SonSuccessTask<Void, Void, SonSuccess> {
        @Override
        protected void onWarnings(List<String> warnings) {
        }

        @Override
        protected SonSuccess doInBackground(Void... params) {
            return ApiService.getInstance().setAccountState(AccountUtil.getAccount() != null ? session.getAuthToken() : null, packageQuery);
        }

        @Override
        protected void onFailure(net.melsafen.jhub.json.SonSuccess sonSuccess) {

            if (isFinishing())
                return;

            showProgress(false);
            // An error detail from the server becomes the dialog text, and dismissing it closes
            // the screen. Without a detail, showError offers a retry that sends the request again.
            if (sonSuccess.getErrorDetail() != null) {
                DialogPal.showAlert(QrActivity.this, getString(R.string.success), sonSuccess.getErrorDetail(), new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });
            } else {
                showError(sonSuccess);
            }
        }

        @Override
        protected void onSuccess(net.melsafen.jhub.json.SonSuccess t) {

            if (isFinishing())
                return;

            showProgress(false);
            // On success the confirmation dialog closes the screen when dismissed.
            DialogPal.showAlert(QrActivity.this, getString(R.string.success), getString(R.string.req_registered), new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            });

        }

        @Override
        protected void onPreExecute() {
            showProgress(true);
        }
    }

    /**
     * Signed-in users go through authentication first and reach dispatch from onTokenReceived;
     * anonymous users dispatch at once. It is called from onResume, onConfigurationChanged and the
     * retry strip, so every resume repeats the lookup.
     */
    public void reload() {
        if (AccountUtil.getAccount() != null)
            session.startAuthentication();
        else
            dispatch();
    }

    /**
     * The token is not kept here; each task reads it again from session.getAuthToken().
     */
    @Override
    public void onTokenReceived(String authToken) {
        dispatch();
    }

    /**
     * Opens the own-profile screen when the profile's user name matches the signed-in account
     * name, ignoring case and trimming only the account name. Any other profile, or no signed-in
     * account, opens the other-profile screen by profile id.
     */
    public void openAccount(SonAccount sonItem) {
        Intent intent ;
        if(AccountUtil.getAccount() != null && sonItem.getUserName().equalsIgnoreCase(AccountUtil.getAccount().name.trim())) {
          intent = new Intent(QrActivity.this, ProfileSlidingTabsActivity.class);
        }else{
         // open Other Profile Activity
            intent = GeneralUtil.createOtherProfileIntent(QrActivity.this,sonItem.getProfileId());
        }
        startActivity(intent);
        finish();
    }

    /**
     * Routes a content revision by host and passes the link's path code as the content type. The
     * screen finishes in every branch; this is only reached for the three hosts dispatch sends to
     * loadContent.
     */
    public void openContent(SonContent sonItem) {

        if (host.equals("comment")) {

            GeneralUtil.openComments(QrActivity.this, sonItem.getUuid(), sonItem.getTitle(), sonItem.getPackageName(),
                    pathCode, sonItem.getVersionCode());

        } else if (host.equals("review")) {
            GeneralUtil.openReviews(this, sonItem.getUuid(), sonItem.getTitle(), sonItem.getPackageName(),
                    pathCode, sonItem.getVersionCode());
        } else if (host.equals("support")) {
            openContentDetails(sonItem);
        }


        finish();
    }

    protected void openContentDetails(SonContent sonContent) {
        GeneralUtil.openContactPublisher(this,sonContent.getUuid(),sonContent.getTitle(),pathCode,sonContent.getVersionCode());
    }

    /**
     * Same host routing as openContent, but it uses the item's own content type. Any other host
     * opens the item details, which carry downloadImmediately.
     */
    public void openItem(SonItem sonItem) {
        if (host.equals("comment")) {

            GeneralUtil.openComments(QrActivity.this, sonItem.getUuid(), sonItem.getTitle(), sonItem.getPackageName(),
                    sonItem.getContentType(), sonItem.getVersionCode());

        } else if (host.equals("review")) {
            GeneralUtil.openReviews(this, sonItem.getUuid(), sonItem.getTitle(), sonItem.getPackageName(),
                    sonItem.getContentType(), sonItem.getVersionCode());
        } else if (host.equals("support")) {
            openSupportItem(sonItem);
        }
        else
            openItemDetails(sonItem);

        finish();
    }

    protected void openItemDetails(SonItem sonItem) {
        Intent intent = GeneralUtil.createContentIntent(QrActivity.this, sonItem.getContentType(), sonItem.getUuid(), null,
                sonItem.getPackageName(), sonItem.getBanned(), sonItem.getTcCount(), sonItem.getVideo(), sonItem.getTitle(),
                sonItem.getVersionCode(), downloadImmediately, null);

        GeneralUtil.startActivityWithTransition(QrActivity.this, intent, null);
    }

    protected void openSupportItem(SonItem sonItem){
        GeneralUtil.openContactPublisher(this, sonItem.getUuid(), sonItem.getTitle(),
                sonItem.getContentType(), sonItem.getVersionCode());

    }

    /**
     * Only SupportTask calls this, so the retry choice (the dismiss listener) always resends the
     * registration, and cancel closes the screen.
     */
    public void showError(SonSuccess sonSuccess) {
        DialogPal.showAlert(this, getString(R.string.error), GeneralUtil.getErrorMessage(this, sonSuccess),
                getString(R.string.retry), getString(R.string.cancel), new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        startRegistration();
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });
    }

    public void showProgress(boolean visible) {
        findViewById(R.id.progressOnscreen).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void showRetryAction(final SonSuccess success) {

        showRetryStrip(true, success);

        // With error code 120 a tap on the strip closes the screen. With any other code a tap
        // hides the strip and runs reload.
        if(success.getErrorCode() != 120){
            findViewById(R.id.linRetryStrip).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showRetryStrip(false, null);
                    reload();
                }
            });
        } else {
            findViewById(R.id.linRetryStrip).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }


    /**
     * Inflates the layout and reads the URI from the intent data, falling back to a "data" string
     * extra. Any exception while parsing, including an index error from missing path segments,
     * shows the invalid-parameters toast and finishes. With no URI it returns without finishing,
     * and dispatch then rejects the null host.
     */
    protected void handleIntent() {
        setContentView(R.layout.qr_activity);
        findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView textTitle = (TextView) findViewById(R.id.textTitle);
        textTitle.setText(R.string.search);

        Uri uri;
        try {
            uri = GeneralUtil.cleanUri(getIntent().getData());
            if(uri == null  && getIntent().hasExtra("data")){
                uri = Uri.parse(getIntent().getStringExtra("data"));
            }
            if(uri == null){
                return;
            }
            String packageQuery = null;

            host = uri.getHost();
            // Clears the per-link fields so a re-parse does not keep an earlier link's path code,
            // id or download flag.
            pathCode = null;
            contentId = null;
            downloadImmediately = null;

            if (host != null) {
                // Matching uses the lowercased host, while the stored host keeps its original case
                // for dispatch and the open methods.
                switch (host.toLowerCase()) {
                    case "play.google.com":
                    case "details":
                        packageQuery = uri.getQueryParameter("id");
                        if (packageQuery == null) {
                            ToastUtils.makeText(this, getString(R.string.invalid_parameters), Toast.LENGTH_SHORT).show();
                            finish();
                            return;
                        }
                        break;
                    case "market.android.com":
                        packageQuery = uri.getQueryParameter("id");
                        if (packageQuery == null) {
                            ToastUtils.makeText(this, getString(R.string.invalid_parameters), Toast.LENGTH_SHORT).show();
                            finish();
                            return;
                        }
                        break;
                    case "search":
                        boolean shortcut;
                        packageQuery = uri.getQueryParameter("q");
                        downloadImmediately = Boolean.valueOf(uri.getQueryParameter("downloadImmediately"));
                        if (packageQuery == null) {
                            ToastUtils.makeText(this, getString(R.string.invalid_parameters), Toast.LENGTH_SHORT).show();
                            finish();
                            return;
                        }
                        // With shortcut=true and the package installed (version code not -1), the
                        // app is launched and this screen finishes. packageQuery is still stored,
                        // and if an app lookup still starts, its callbacks return early once the
                        // screen is finishing.
                        if ((shortcut = Boolean.valueOf(uri.getQueryParameter("shortcut"))) &&
                                AppService.getInstance().getInstalledVersionCode(packageQuery) != -1) {
                            Intent intent = getPackageManager().getLaunchIntentForPackage(packageQuery);
                            startActivity(intent);
                            finish();
                        }
                        break;
                    case "jhub":
                        contentId = uri.getQueryParameter("uuid");
                        if (contentId == null){
                            ToastUtils.makeText(this, getString(R.string.invalid_parameters), Toast.LENGTH_SHORT).show();
                            finish();
                            return;
                        }
                        break;
                    case "comment":
                    case "review":
                    case "support":

                        packageQuery = uri.getQueryParameter("q");
                        List<String> splitPath = uri.getPathSegments();

                        // Path /x/42 gives pathCode "X" and contentId "42". A single segment makes
                        // get(1) throw, which the outer catch reports as invalid parameters.
                        if(splitPath.size() > 0) {
                            pathCode = splitPath.get(0).toUpperCase();
                            contentId = splitPath.get(1);
                        }

                        // Needs either a q parameter or both path parts.
                        if(packageQuery == null && (pathCode == null || contentId == null)){
                            ToastUtils.makeText(QrActivity.this, getString(R.string.invalid_parameters), Toast.LENGTH_SHORT).show();
                            QrActivity.this.finish();
                            return;
                        }

                        // The path code must be a known content type even when q is also given.
                        if(pathCode != null && !GeneralUtil.isKnownContentType(pathCode)) {
                            ToastUtils.makeText(QrActivity.this, getString(R.string.invalid_parameters), Toast.LENGTH_SHORT).show();
                            QrActivity.this.finish();
                            return;
                        }


                        break;
                    default:
                        // On the app's own host the first segment selects a profile or a content
                        // link. An empty path makes get(0) throw into the outer catch. Any other
                        // first segment sets neither id, so dispatch falls through to the app
                        // lookup.
                        if (host.toLowerCase().equals(getString(R.string.hostName))) {
                            splitPath = uri.getPathSegments();
                            switch (splitPath.get(0)) {
                                case "profile":
                                    profileId = splitPath.get(1);
                                    if(profileId == null){
                                        ToastUtils.makeText(this, getString(R.string.invalid_parameters), Toast.LENGTH_SHORT).show();
                                        finish();
                                        return;
                                    }
                                    break;
                                case "content":
                                    contentId = splitPath.get(1);
                                    if (contentId == null){
                                        ToastUtils.makeText(this, getString(R.string.invalid_parameters), Toast.LENGTH_SHORT).show();
                                        finish();
                                        return;
                                    }
                                    break;
                            }
                        }


                }
            }
            // Removes every "pname:" occurrence; for example "pname:a.b" becomes "a.b".
            if (packageQuery != null)
                this.packageQuery = packageQuery.replaceAll("pname:", "");

            textTitle.setText(R.string.search);
        } catch (Exception e) {
            ToastUtils.makeText(this, getString(R.string.invalid_parameters), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
    }

    @Override
    public void onBackPressed() {
        // Cancels the running lookup before the default back handling closes the screen.
        if (currentTask != null)
            currentTask.cancel(true);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-inflates the layout and re-parses the intent, then restarts the lookup. The new task
        // cancels the one in flight.
        handleIntent();
        reload();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The token fetcher is created before anything can call reload. setTheme runs before
        // handleIntent calls setContentView, as Android needs for the theme to apply. The first
        // lookup starts from onResume, not here.
        session = new AuthTokenFetcher(this);
        ThemedActivityHelper.setTranslucentStatus(this);
        setTheme(R.style.global);
        super.onCreate(savedInstanceState);

        handleIntent();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        reload();
    }
}
