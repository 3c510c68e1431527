/*
 * Shows an alert through DialogPal.showAlert on a plain activity and checks the dialog's title and
 * message, with the message's digits shown in Persian. It then checks that the positive button
 * both closes the dialog and runs the dismiss listener.
 */
package net.melsafen.jhub.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import net.melsafen.jhub.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogPalTest {

	@Test
	public void anAlertShowsOnTheActivityAndOkDismissesIt() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// A one-element array lets the anonymous listener record the call, since it can only
		// capture effectively final locals.
		final boolean[] dismissed = { false };
		DialogPal.showAlert(activity, "Title", "Message 12", new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				dismissed[0] = true;
			}
		});
		// Runs whatever was posted to the main looper, so the dialog is showing before it is
		// looked up.
		shadowOf(Looper.getMainLooper()).idle();

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Title", ((TextView) dialog.findViewById(R.id.dialogpal_title)).getText().toString());
		// Digits are shown in Persian.
		assertEquals("Message \u06F1\u06F2",
				((TextView) dialog.findViewById(R.id.dialogpal_message)).getText().toString());

		// button1 is the positive button's id; clicking it must dismiss the dialog and so call the
		// listener.
		dialog.findViewById(android.R.id.button1).performClick();
		assertTrue(dismissed[0]);
		assertFalse(dialog.isShowing());
	}
}
