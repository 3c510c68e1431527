/*
 * Drives the path from a book's content record to a readable, DRM-unlocked book for subclasses.
 * loadContent runs FetchContentTask to ask the API for the content revision. If the revision is
 * paid, loadKey runs FetchKeyTask, which requests the DRM key, imports the book with it and calls
 * onBookReady; if not, buyContent opens the purchase screen. The sign-in and purchase screens
 * return through onActivityResult, which restarts the matching step. Both tasks share the single
 * task field, so starting one cancels whichever was running, and both switch the subclass's
 * showProgress on and off around their work.
 */
package net.melsafen.jhub.jbook.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import app.http.DownloadException;
import app.log.LoggerFactory;

import java.util.List;

import net.melsafen.jhub.R;
import net.melsafen.jhub.content.model.Content;
import net.melsafen.jhub.json.SonContent;
import net.melsafen.jhub.json.SonKey;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.jstore.activity.BaseActivity;
import net.melsafen.jhub.jstore.activity.SignInUpActivity;
import net.melsafen.jhub.jstore.service.BaseDownloadService;
import net.melsafen.jhub.service.ApiService;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.BookImporter;
import net.melsafen.jhub.util.DialogPal;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.util.SonSuccessTask;

public abstract class BaseBookReadWithPurchaseActivity extends BaseActivity {

    static LoggerFactory.TagLogger log = LoggerFactory.getInstance().getLogger(
            "BaseBookReadWithPurchaseActivity");

    /**
     * Holds the one background fetch in flight; loadKey, loadContent and onBackPressed cancel it
     * through this field.
     */
    protected SonSuccessTask<Void, Void, ? extends SonSuccess> task;
    /**
     * The subclass must set this before either task runs, since both read its UUID on the
     * background thread.
     */
    protected Content content;

    /**
     * Requests the book's DRM key and installs the book with it; refresh is kept only so a retry
     * from the error dialog repeats the same call.
     */
    protected class FetchKeyTask extends SonSuccessTask<Void, Void, SonKey> {

        private boolean refresh;

        public FetchKeyTask(boolean refresh) {
            super();
            this.refresh = refresh;
        }

        @Override
        protected SonKey doInBackground(Void... params) {
            String authToken = AccountUtil.getAuthToken();
            SonKey result;
            try {
                // A DownloadException is turned into a SonKey carrying its error code, so the
                // failure reaches onFailure as the same result type instead of escaping the
                // background thread.
                result = BaseDownloadService.requestDrmKey(
                        "book", authToken,
                        content.getUuid());
            } catch (DownloadException e) {
                result = new SonKey();
                result.setErrorCode(e.code);
            }
            return result;
        }

        @Override
        protected void onWarnings(List<String> warnings) {
        }

        @Override
        protected void onFailure(SonKey result) {
            // Skips UI work once the activity is closing, so no dialog is raised over a finishing
            // activity.
            if (isFinishing())
                return;

            showProgress(false);
            showError(result);
        }

        @Override
        protected void onSuccess(SonKey result) {
            if (isFinishing())
                return;

            showProgress(false);

            try {
                BookImporter bi = new BookImporter(getAssets());
                // The key arrives as Base64 text and is decoded with flags 0 before import; any
                // exception here, bad Base64 included, shows an install error instead of calling
                // onBookReady.
                bi.importDrm(content.getUuid(), Base64.decode(result.getKeyBase64(), 0));
                onBookReady();
            } catch (Exception e) {
                log.error("importDrmBook", e);
                DialogPal.showAlert(BaseBookReadWithPurchaseActivity.this,
                        getString(R.string.error),
                        getString(R.string.error_installing_book_drm));
            }
        }

        @Override
        protected void onPreExecute() {
            showProgress(true);
        }

        /**
         * The listener given to DialogPal re-runs loadKey with this task's original refresh flag.
         */
        public void showError(SonSuccess result) {
            DialogPal.showAlert(BaseBookReadWithPurchaseActivity.this,
                    getString(R.string.error),
                    GeneralUtil.getErrorMessage(
                            BaseBookReadWithPurchaseActivity.this, result),
                    getString(R.string.retry),
                    getString(R.string.cancel),
                    new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            loadKey(refresh);
                        }
                    }, null);
        }
    }

    /*
     * Check content before importing
     */
    protected class FetchContentTask extends
            SonSuccessTask<Void, Void, SonContent> {

        private boolean refresh;

        public FetchContentTask(boolean refresh) {
            super();
            this.refresh = refresh;
        }

        @Override
        protected SonContent doInBackground(Void... params) {
            String authToken = AccountUtil.getAuthToken();
            // The token is sent only when an account exists, so a signed-out request goes without
            // one.
            return ApiService.getInstance().getContentRevision(
                    AccountUtil.getAccount() == null ? null : authToken,
                    content.getUuid(), "BOOK", null, null, null);
        }

        @Override
        protected void onWarnings(List<String> warnings) {
        }

        @Override
        protected void onFailure(SonContent result) {
            if (isFinishing())
                return;

            showProgress(false);
            showError(result);
        }

        @Override
        protected void onSuccess(SonContent result) {
            if (isFinishing())
                return;

            showProgress(false);
            // A paid result moves straight on to fetching the key; otherwise the purchase flow
            // starts, and its return later calls loadKey with refresh true.
            if (result.getPaid()) {
                loadKey(refresh);
            } else
                buyContent(result);
        }

        @Override
        protected void onPreExecute() {
            showProgress(true);
        }

        public void showError(SonSuccess result) {
            DialogPal.showAlert(BaseBookReadWithPurchaseActivity.this,
                    getString(R.string.error),
                    GeneralUtil.getErrorMessage(
                            BaseBookReadWithPurchaseActivity.this, result),
                    getString(R.string.retry),
                    getString(R.string.cancel),
                    new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            loadContent(refresh);
                        }
                    }, null);
        }

    }

    /**
     * Needs a signed-in user: with none, ensureSignedIn opens sign-in instead, and a successful
     * sign-in restarts at loadContent rather than here. The purchase opens as a view intent on the
     * app's own scheme, for example <scheme>://menu/buycontent/BOOK/<uuid>, with request code 9561
     * so that onActivityResult can recognise it.
     */
    private void buyContent(SonContent content) {
        if (ensureSignedIn())
            startActivityForResult(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(getString(R.string.schemeName) + "://menu/buycontent/BOOK/"
                                    + content.getUuid())),
                    9561);
    }

    protected abstract void showProgress(boolean show);

    public abstract void onBookReady();

    /**
     * Does nothing while signed out. The running task is cancelled before it is replaced, so an
     * older fetch is stopped before the new one starts.
     */
    protected void loadKey(boolean refresh) {
        if (AccountUtil.getAccount() != null) {
            if (task != null)
                task.cancel(true);
            task = new FetchKeyTask(refresh);
            task.execute();
        }
    }

    /**
     * Uses the same guard and cancel-then-replace order as loadKey, but starts with the content
     * check that decides between fetching the key and buying.
     */
    protected void loadContent(boolean refresh) {
        if (AccountUtil.getAccount() != null) {
            if (task != null)
                task.cancel(true);
            task = new FetchContentTask(refresh);
            task.execute();
        }
    }

    /**
     * Returns true when signed in; otherwise it opens SignInUpActivity with request code 9800 and
     * returns false, leaving the caller to stop.
     */
    protected boolean ensureSignedIn() {
        if (AccountUtil.getAccount() != null)
            return true;
        else {
            startActivityForResult(new Intent(this, SignInUpActivity.class),
                    9800);
            return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            // sign-in
            case 9800:
                if (resultCode == Activity.RESULT_OK) {
                    loadContent(false);
                }
                break;
            // purchase
            case 9561:
                // Runs for any result code from the purchase screen, passing refresh true.
                loadKey(true);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, intent);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Cancels the running fetch so its callbacks do not act after the user leaves.
        if (task != null) {
            task.cancel(true);
        }
        super.onBackPressed();
    }

}
