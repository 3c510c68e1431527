/*
 * Manages the app's single account in Android's AccountManager. After sign-in it adds the account
 * with its auth token. It reads back the first account of the app's type and that account's token,
 * and removes the account on sign-out. Sign-in and sign-out each end with an in-package broadcast
 * through BroadcastHandler so other parts can react. Sign-out saves the last user name to
 * preferences before removal, and signOutThenRequest also starts a background logout call to the
 * API service.
 */
package net.melsafen.jhub.util;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.List;

import app.log.LoggerFactory;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonSign;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.service.ApiService;

public class AccountUtil {
    static LoggerFactory.TagLogger log = LoggerFactory.getInstance().getLogger("AccountUtil");

    /**
     * Background task that calls ApiService logout with the given name; all three result callbacks
     * are empty, so the outcome is discarded.
     */
    private static class RemoteCallTask extends SonSuccessTask<Void, Void, SonSuccess> {

        String name;

        RemoteCallTask(String name) {
            this.name = name;
        }

        @Override
        protected SonSuccess doInBackground(Void... params) {
            return ApiService.getInstance().logout(name);
        }

        @Override
        protected void onFailure(SonSuccess result) {
        }

        @Override
        protected void onSuccess(SonSuccess result) {
        }

        @Override
        protected void onWarnings(List<String> warnings) {
        }
    }

    /**
     * Package-private hook that the removal callback in signOut uses to send the sign-out
     * broadcast.
     */
    static void notifySignedOut() {
        broadcastSignOut();
    }

    /**
     * Runs after the account is removed; CLEAR_TOP with SINGLE_TOP brings an existing dashboard
     * forward and drops the activities above it instead of stacking a new copy.
     */
    public static void signOutAndOpenLogin(Context context) {
        signOut(context, new Runnable() {
            @Override
            public void run() {
                Intent intent = GeneralUtil.getDashboardIntent();
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                context.startActivity(intent);

            }
        });

    }

    /**
     * With no account this returns at once and the callback never runs. Otherwise the trimmed name
     * is stored as the latest user name before the removal starts. Removal is asynchronous, and
     * with a null handler its callback runs on the main thread: first the caller's callback, then
     * the sign-out broadcast.
     */
    public static void signOut(final Context context, final Runnable callback) {
        Account acc = getAccount();
        if (acc == null) {
            return;
        }

        String accName = acc.name;
        if (accName != null) {
            PrefsHelper.putStringPref(context, PrefsHelper.PREFS_LATEST_USERNAME, accName.trim());
        }

        AccountManager am = AccountManager.get(JHubApp.me);
        am.removeAccount(acc, new AccountManagerCallback<Boolean>() {

            @Override
            public void run(AccountManagerFuture<Boolean> arg0) {
                if (callback != null) {
                    callback.run();
                }
                AccountUtil.notifySignedOut();
            }

        }, null);

    }

    /**
     * signOut returns before removal finishes, so the logout task can start while the account
     * still exists. It also runs when there was no account at all; only a null or empty code skips
     * it.
     */
    public static void signOutThenRequest(Context context, Runnable callback, String nationalCode) {
        signOut(context, callback);

        if (nationalCode != null && !nationalCode.isEmpty()) {
            new RemoteCallTask(nationalCode).execute();
        }
    }

    /**
     * The account name is the sign-in user name and its type is the app's account string resource.
     * With extras (the authenticator flow), the token is stored and the result is sent back only
     * if addAccountExplicitly returned true; it returns false when, for example, that account
     * already exists. Without extras the token is stored either way, and the sign-in broadcast is
     * always sent.
     */
    public static void addAccount(SonSign sonSign, Bundle extras) {
        final Account account = new Account(sonSign.getUserName(), JHubApp.me.getString(R.string.account));
        AccountManager am = AccountManager.get(JHubApp.me);
        boolean accAdded = am.addAccountExplicitly(account, null, null);
        if (extras != null) {
            if (accAdded) {
                am.setAuthToken(account, "net.melsafen.account.token", sonSign.getTicket());
                AccountAuthenticatorResponse response = extras.getParcelable(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
                if (response != null) {
                    Bundle result = new Bundle();
                    result.putString(AccountManager.KEY_ACCOUNT_NAME, sonSign.getUserName());
                    result.putString(AccountManager.KEY_ACCOUNT_TYPE, JHubApp.me.getString(R.string.account));
                    result.putString(AccountManager.KEY_AUTHTOKEN, sonSign.getTicket());
                    response.onResult(result);
                }
            }
        } else {
            am.setAuthToken(account, "net.melsafen.account.token", sonSign.getTicket());
        }
        broadcastSignIn();
    }

    private static void broadcastSignIn() {
        BroadcastHandler.sendBroadcast("net.melsafen.jhub.SIGNIN");
    }

    private static void broadcastSignOut() {
        BroadcastHandler.sendBroadcast("net.melsafen.jhub.SIGNOUT");
    }

    /**
     * Returns the first account of the app's type, or null when there is none; any further
     * accounts of that type are ignored.
     */
    public static Account getAccount() {
        Account[] accounts = AccountManager.get(JHubApp.me).getAccountsByType(JHubApp.me.getString(R.string.account));
        if (accounts.length > 0) {
            return accounts[0];
        }
        return null;
    }

    /**
     * getResult blocks until the token is ready, so this must run off the main thread. Any
     * exception is logged and turned into null, and null is also returned when no account exists.
     */
    public static String getAuthToken() {
        AccountManager am = AccountManager.get(JHubApp.me);
        Account acc = getAccount();
        if (acc != null) {
            try {
                AccountManagerFuture<Bundle> result = am.getAuthToken(acc, "net.melsafen.account.token", null, null, null, null);
                return result.getResult().getString(AccountManager.KEY_AUTHTOKEN);
            } catch (Exception e) {
                log.error("failed getting ticket", e);
            }
            return null;
        }
        return null;
    }

    /**
     * Clears cookies only when the default handler is a java.net.CookieManager; the instanceof
     * test also rules out null, and any other handler is left alone.
     */
    public static void clearSessionCookies() {
        try {
            CookieHandler handler = CookieHandler.getDefault();
            if (handler != null && handler instanceof CookieManager) {

                ((CookieManager) handler).getCookieStore().removeAll();
            }
        } catch (Exception e) {
            log.error("unable to clear session", e);
        }

    }
}
