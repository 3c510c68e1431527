package net.melsafen.jhub.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import net.melsafen.jhub.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The SMS code form of the operator billing screen: read from its input, checked, and shown back. */
@RunWith(RobolectricTestRunner.class)
public class FormBindingTest {

	private EditText input;
	private MtnVerifyForm form;

	private void open() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		input = new EditText(activity);
		input.setId(R.id.editInputText);
		activity.setContentView(input);
		form = new MtnVerifyForm(activity);
	}

	@Test
	public void aShortCodeIsRefusedWithItsMessage() {
		open();
		input.setText("12");
		form.populateToBean();
		assertNull(form.getMtnCode());
		assertEquals(1, form.getErrors().size());
		assertTrue(form.getErrors().get(0).contains("4"));
	}

	@Test
	public void aCodeTypedInPersianDigitsIsReadAsDigitsAndShownBack() {
		open();
		input.setText("\u06F1\u06F2\u06F3\u06F4\u06F5");
		form.populateToBean();
		assertEquals("12345", form.getMtnCode());
		assertTrue(form.getErrors().isEmpty());

		form.setMtnCode("9876");
		form.populateToView();
		assertEquals("9876", input.getText().toString());
	}
}
