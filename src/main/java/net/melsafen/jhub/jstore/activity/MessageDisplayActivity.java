/*
 * Shows a title and message passed in intent extras. In dialog mode it shows an alert and finishes
 * the activity when the alert is dismissed; otherwise it shows a long toast and finishes at once.
 * createIntent builds the matching extras.
 */
package net.melsafen.jhub.jstore.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Toast;

import net.melsafen.jhub.R;
import net.melsafen.jhub.util.DialogPal;
import net.melsafen.jhub.views.ToastUtils;

public class MessageDisplayActivity extends BaseActivity {

	/**
	 * Not initialised, so it holds 0; any type other than this value is shown as a toast.
	 */
	public static int TYPE_DIALOG;
	public static int TYPE_TOAST = 1;

	/**
	 * Stays a dialog when the intent carries no PARAM_TYPE extra.
	 */
	int type = TYPE_DIALOG;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		final String title = getIntent().getStringExtra("PARAM_TITLE");
		final String message = getIntent().getStringExtra("PARAM_MESSAGE");
		
		if (getIntent().hasExtra("PARAM_TYPE"))
			type = getIntent().getIntExtra("PARAM_TYPE", TYPE_DIALOG);
		
		// Dialog mode dims what lies behind it by half; the flag is set before super.onCreate and
		// the layout are applied.
		if (type == TYPE_DIALOG) {
			getWindow()
					.addFlags(
							WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			getWindow().getAttributes().dimAmount = 0.5f;
		}

		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_display_activity);

		if (type == TYPE_DIALOG) {
			DialogPal.showMultiLineAlert(this, title, message,
					new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface dialog) {
							finish();
						}
					});
		} else {
			ToastUtils.makeText(this, message, Toast.LENGTH_LONG).show();
			finish();
		}
	}

	public static Intent createIntent(Context context, String title, String msg,
			int type) {
		Intent intent = new Intent(context, MessageDisplayActivity.class);
		intent.putExtra("PARAM_TITLE", title);
		intent.putExtra("PARAM_MESSAGE", msg);
		intent.putExtra("PARAM_TYPE", type);
		return intent;
	}

}
