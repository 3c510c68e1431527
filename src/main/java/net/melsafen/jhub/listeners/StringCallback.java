/*
 * Callback delivering a single string response once it is available.
 */
package net.melsafen.jhub.listeners;

public interface StringCallback {

	void onResult(String response);
	
}
