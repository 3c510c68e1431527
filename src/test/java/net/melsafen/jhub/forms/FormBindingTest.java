/*
 * Drives the operator billing screen through three typed numbers and checks each outcome. An empty
 * field shows an error naming the mobile-number field, and a four-digit number shows the
 * invalid-number message. An eleven-digit number, typed in Persian digits, is accepted, and the
 * error, the field and its section are then hidden.
 */
package net.melsafen.jhub.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import net.melsafen.jhub.AccountJobs;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonContent;
import net.melsafen.jhub.jstore.activity.VerifyMtnActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The operator billing screen, as the buy page opens it: its form reads the number typed, checks it, and shows why it refuses one. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FormBindingTest {

	@Test
	public void theNumberIsRequiredValidAndReadFromPersianDigits() throws Exception {
		// Runs before the screen is started, so whatever it prepares is in place when
		// VerifyMtnActivity is created.
		AccountJobs.server();
		SonContent content = new SonContent();
		content.setUuid(102L);
		// The content, with uuid 102, travels under the "content" extra, the same key the buy page
		// uses to pass it.
		Activity screen = AccountJobs.start(new Intent(JHubApp.me, VerifyMtnActivity.class).putExtra("content", content));
		EditText input = (EditText) screen.findViewById(R.id.editInputText);
		TextView error = (TextView) screen.findViewById(R.id.textError);
		// The error view must start hidden, so that its showing up later can only come from a tap.
		assertFalse(error.isShown());

		input.setText("");
		assertTrue(AccountJobs.tapShown(screen.findViewById(android.R.id.button1)));
		// Passing the error's text as the assertion message shows what the screen actually said if
		// the check fails.
		assertTrue(error.getText().toString(), error.isShown() && error.getText().toString().contains(screen.getString(R.string.mtn_mobile_no)));

		input.setText("\u06F0\u06F9\u06F1\u06F2");
		assertTrue(AccountJobs.tapShown(screen.findViewById(android.R.id.button1)));
		// Four digits are too few, so the whole error text must equal the invalid-number message,
		// not just contain it.
		assertEquals(screen.getString(R.string.msg_invalid_mobile_no), error.getText().toString());

		input.setText("\u06F0\u06F9\u06F3\u06F5\u06F1\u06F2\u06F3\u06F4\u06F5\u06F6\u06F7");
		assertTrue(AccountJobs.tapShown(screen.findViewById(android.R.id.button1)));
		assertFalse(error.isShown() || input.isShown());
		// INVISIBLE, not GONE: the section is hidden but still takes its space in the layout.
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.linTextSection).getVisibility());
	}
}
