/*
 * Callback that receives the auth token from AuthTokenFetcher, or null when fetching failed.
 */
package net.melsafen.jhub.jstore.activity;

public interface AuthTokenListener {

    void onTokenReceived(String token);

}
