/*
 * Connects the system's account framework to an Authenticator that is created on the first bind
 * and reused after that. Three paths need the user: adding an account, updating credentials, and
 * asking for a token when none is stored. All three return the same bundle, an intent for
 * SignInUpActivity that carries the framework's response object for the caller to start. A token
 * request with a stored ticket is answered straight from peekAuthToken, with no screen.
 */
package net.melsafen.jhub.service;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import net.melsafen.jhub.jstore.activity.SignInUpActivity;

/**
 * The authenticator of the store's account type (R.string.account, res/xml/authenticator.xml),
 * which AccountManager needs before AccountUtil.addAccount may add an account of that type. New
 * accounts come from SignInUpActivity, which hands the result to the response it gets in its
 * extras; the token is the ticket that AccountUtil stored ("net.melsafen.account.token").
 */
public class AccountAuthenticatorService extends Service {

    /**
     * Created once per service instance and shared by every later binding.
     */
    private Authenticator authenticator;

    @Override
    public IBinder onBind(Intent intent) {
        if (authenticator == null)
            authenticator = new Authenticator(this);
        return authenticator.getIBinder();
    }

    private static class Authenticator extends AbstractAccountAuthenticator {

        private final Context context;

        Authenticator(Context context) {
            super(context);
            this.context = context;
        }

        /**
         * Returning KEY_INTENT instead of a result tells AccountManager that the user must act.
         * The response is passed in the extras so the activity can report the outcome.
         */
        private Bundle signIn(AccountAuthenticatorResponse response) {
            Intent intent = new Intent(context, SignInUpActivity.class);
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
            Bundle result = new Bundle();
            result.putParcelable(AccountManager.KEY_INTENT, intent);
            return result;
        }

        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                String[] requiredFeatures, Bundle options) {
            // The account type, token type, features and options are ignored, and every add
            // request opens the sign-in screen.
            return signIn(response);
        }

        /** The stored ticket; without one, the sign-in screen. */
        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                Bundle options) {
            // peekAuthToken reads only the token cached for this account and token type and does
            // not call back into this authenticator, so it cannot recurse. A null value means
            // nothing is stored for that type.
            String ticket = AccountManager.get(context).peekAuthToken(account, authTokenType);
            if (ticket == null)
                return signIn(response);
            // The success bundle carries name, type and token, and no intent. For example, an
            // account with a stored ticket gets exactly these three keys back.
            Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            result.putString(AccountManager.KEY_AUTHTOKEN, ticket);
            return result;
        }

        @Override
        public String getAuthTokenLabel(String authTokenType) {
            // The token type string is also used as its label.
            return authTokenType;
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            // Editing properties is refused by throwing.
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
            return null;
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                Bundle options) {
            // Updating credentials opens the same sign-in screen as adding an account.
            return signIn(response);
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
            Bundle result = new Bundle();
            // Answers false for any list of features, including an empty one.
            result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
            return result;
        }
    }
}
