package net.melsafen.ui;

import android.app.Dialog;
import android.content.Context;

/**
 * Dialog shown in the given theme, the base of the date, time and item grid dialogs.
 */
public class ThemedDialog extends Dialog {

	public ThemedDialog(Context context, int themeResId) {
		super(context, themeResId);
	}
}
