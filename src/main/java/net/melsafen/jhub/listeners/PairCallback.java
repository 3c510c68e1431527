/*
 * Callback receiving a name and value pair of strings.
 */
package net.melsafen.jhub.listeners;

public interface PairCallback {

	void onPair(String name, String value);
	
}
