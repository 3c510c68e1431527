/*
 * Callback with one no-argument method, signalling that an action happened.
 */
package net.melsafen.jhub.listeners;

public interface ActionCallback {

	void onAction();
	
}
