/*
 * Modal dialog that asks for a bookmark title, prefilled with default text. OK validates the title
 * through BookmarkForm and hands it to the listener; Cancel just closes. Validation errors are
 * each shown as a short toast and keep the dialog open.
 */
package net.melsafen.jhub.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.List;

import net.melsafen.jhub.R;
import net.melsafen.jhub.forms.BookmarkForm;
import net.melsafen.jhub.util.GeneralUtil;

public class BookmarkDialog extends Dialog {
	public BookmarkSaveListener listener;
	public Context context;

	public interface BookmarkSaveListener {
		void onTitleEntered(String bookName);
	}

	public BookmarkDialog(Context context) {
		// The default text is empty.
		this(context, "");
	}

	public BookmarkDialog(Context context, String defaultText) {
		super(context, R.style.dialogpal_theme);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_bookmark);
		this.context = context;
		final EditText input = ((EditText) findViewById(R.id.bookmark));
		if (defaultText != null) {
			input.setText(defaultText);
			Handler handler = new Handler();
			// The cursor is moved to the end 100 ms later, after the text has been set.
			handler.postDelayed(new Runnable() {
				public void run() {
					input.setSelection(input.getText().length());
				}
			}, 100);
		}
		((Button) findViewById(R.id.button_ok))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Validation and the callback only run when a listener is set; without
						// one, OK just closes the dialog.
						if (listener != null) {
							InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
								      Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(findViewById(R.id.bookmark).getWindowToken(), 0);

							// The form reads the title from this dialog's views.
							BookmarkForm form = new BookmarkForm(BookmarkDialog.this);
							form.populateToBean();
							if(form.getErrors().size() > 0) {
								showErrors(form.getErrors());
								// The dialog stays open so the user can correct the title.
								return;
							}
							listener.onTitleEntered(form.getBookmarkTitle());
						}
						GeneralUtil.hideKeyboard(v);
						BookmarkDialog.this.dismiss();
					}
				});

		((Button) findViewById(R.id.button_cancel))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						GeneralUtil.hideKeyboard(v);
						BookmarkDialog.this.dismiss();
					}
				});
	}

	private void showErrors(List<String> errors) {
		for (String s : errors)
			ToastUtils.makeText(context, s, Toast.LENGTH_SHORT).show();
	}

	public void setListener(BookmarkSaveListener listener) {
		this.listener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WindowManager.LayoutParams params = getWindow().getAttributes();
		// Keeps the dialog only as wide as its content.
		params.width = WindowManager.LayoutParams.WRAP_CONTENT;
		getWindow().setAttributes(params);
	}
}
