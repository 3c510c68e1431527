/*
 * Callback reporting which index was selected, as an int.
 */
package net.melsafen.jhub.listeners;

public interface IndexCallback {

	void onIndexSelected(int index);
	
}
