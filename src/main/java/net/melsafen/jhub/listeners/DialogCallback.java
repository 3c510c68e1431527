/*
 * Callback receiving a dialog together with a string result from it.
 */
package net.melsafen.jhub.listeners;

import android.app.Dialog;

public interface DialogCallback {

	public void onDialogResult(Dialog dialog, String result);
	
}
