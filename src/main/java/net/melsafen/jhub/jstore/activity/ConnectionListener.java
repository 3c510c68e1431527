/*
 * Callback through which a connectivity watcher reports that a network connection is available
 * again.
 */
package net.melsafen.jhub.jstore.activity;

public interface ConnectionListener {

	void onConnectionRestored();

}
