/*
 * Fetches an account auth token on a worker thread and hands it to the activity, which must
 * implement AuthTokenListener because run casts it. startAuthentication starts the worker. run
 * waits up to five seconds on AccountManager, then posts the token, or null on failure, back to
 * the UI thread. With no account, run launches SignInUpActivity with request code 9800.
 * onActivityResult reads that result, and a cancelled sign-in makes the next startAuthentication
 * finish the activity.
 */
package net.melsafen.jhub.jstore.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.util.concurrent.TimeUnit;

import app.log.LoggerFactory;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.R;
import net.melsafen.jhub.util.AccountUtil;

public class AuthTokenFetcher implements Runnable {

    private LoggerFactory.TagLogger log = LoggerFactory.getInstance().getLogger("TicketAwareActivityDecorator");
    private Activity activity;
    /**
     * Volatile because run works on a worker thread while the other methods are called from the
     * activity. It becomes true only when sign-in returns RESULT_CANCELED.
     */
    private volatile boolean accountAdded = false;
    private String authToken;
    private Thread worker;

    public AuthTokenFetcher(Activity activity) {
        this.activity = activity;
    }

    public void startAuthentication() {
        if (!accountAdded) {
            accountAdded = false;
            // The updates counter is hidden while the token is fetched; the null check allows
            // layouts without that view.
            View updatesCount = activity.findViewById(R.id.textTitleUpdatesAvailableCount);
            if (updatesCount != null) {
                updatesCount.setVisibility(View.GONE);
            }
            worker = new Thread(this);
            worker.start();
        } else {
            activity.finish();
        }
    }

    public void onActivityResult(int requestCode, int resultCode) {
        // 9800 matches the request code run uses to start SignInUpActivity.
        if (requestCode == 9800) {
            boolean finished = false;
            // RESULT_CANCELED stores true and RESULT_OK stores false; any other result code
            // returns early and leaves the flag unchanged.
            if (resultCode == Activity.RESULT_CANCELED) {
                finished = true;
            } else if (resultCode != Activity.RESULT_OK) {
                return;
            }
            accountAdded = finished;
        }
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public String getAuthToken() {
        return authToken;
    }

    @Override
    public void run() {
        AccountManager am = AccountManager.get(activity);
        Account account = AccountUtil.getAccount();
        if (account != null) {
            try {
                // getResult blocks for up to 5 seconds, so run must stay off the UI thread.
                Bundle bnd = am.getAuthToken(account,
                        "net.melsafen.account.token", null, null, null, null)
                        .getResult(5, TimeUnit.SECONDS);
                authToken = bnd.getString(AccountManager.KEY_AUTHTOKEN);
                // The callback is posted to the UI thread. A null result bundle throws here and
                // ends in the Throwable branch, which reports null.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((AuthTokenListener) activity).onTokenReceived(authToken);
                    }
                });
            } catch (OperationCanceledException e) {
                log.error("Timeout while getting AuthToken, forcing user out!", e);
                // This branch only signs the user out and makes no listener callback.
                AccountUtil.signOutThenRequest(JHubApp.me, null, authToken);
            } catch (Throwable e) {
                log.error("Unable to get AuthToken", e);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((AuthTokenListener) activity).onTokenReceived(null);
                    }
                });
            }

        } else {
            // No account exists, so the user is sent to sign in; the outcome comes back through
            // onActivityResult.
            Intent intent = new Intent(activity, SignInUpActivity.class);
            activity.startActivityForResult(intent, 9800);
        }
    }

}
