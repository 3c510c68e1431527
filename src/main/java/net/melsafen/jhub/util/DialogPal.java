/*
 * Static helpers that build and show themed Android dialogs: alerts, two-button prompts, progress,
 * HTML and multi-line hints, player and download-schedule choices, and text input. Every method
 * that builds or changes a dialog, except createInputTextDialog, posts its work through getHandler
 * to the main looper, so callers may use it from any thread. Each posted runnable follows the same
 * order: create a Dialog with dialogTheme, request no title, set a transparent background, show
 * it, then set the layout and wire the buttons. Three dialogs are held in static fields so later
 * calls can update or dismiss them, and getHandler also records the last context for setProgress
 * and dismissProgress. The HTML and multi-line hints are built by Runnable classes in this package
 * that read the theme, the hint layouts and the logger from here.
 */
package net.melsafen.jhub.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatCheckedTextView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.calendar.PersianCalendar;
import app.log.LoggerFactory;
import app.util.ArabicGlyphs;
import app.util.DeviceUtils;
import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonCampaign;
import net.melsafen.jhub.listeners.DialogCallback;
import net.melsafen.jhub.listeners.PairCallback;
import net.melsafen.jhub.listeners.StringCallback;
import net.melsafen.jhub.views.CustomTextView;
import net.melsafen.jhub.views.ToastUtils;
import net.melsafen.ui.TimeInput;

public class DialogPal {

	/**
	 * Package-visible so HtmlHintRunnable and MultiLineHintRunnable log under the same tag as this
	 * class.
	 */
	static LoggerFactory.TagLogger logger = LoggerFactory.getInstance()
			.getLogger("DialogPal");

	/**
	 * Theme given to every Dialog built here and by the hint runnables, which read it directly
	 * because it is visible in the package.
	 */
	protected static int dialogTheme = R.style.dialogpal_theme;
	/**
	 * Shared single instances: showAsk and showForceUpdate dismiss the stored dialog before
	 * building a new one, and dismissAsk, dismissForceUpdate, setForceUpdateProgress and
	 * isForceUpdateShowing act on whatever is stored here.
	 */
	private static Dialog askDialog, forceUpdateDialog;
	/**
	 * Dialog built by the latest showProgress; setProgress and dismissProgress act on it, and it
	 * returns to null after a successful dismiss or a cancel-button press.
	 */
	private static Dialog progressDialog = null;
	/**
	 * Written on the caller's thread by showProgress and read by its posted runnable when that
	 * runnable builds the dialog.
	 */
	private static String progressTitle;
	private static String progressMessage;
	/**
	 * Last context passed to getHandler. setProgress and dismissProgress take no context and post
	 * through this one, so another method of this class must have run first.
	 */
	private static Context appContext;
	private static int alertLayout = R.layout.dialogpal_alert;
	private static int wikiAlertLayout = R.layout.dialogpal_wiki_alert;
	private static int multiLineAlertLayout = R.layout.dialogpal_multi_line_alert;
	/**
	 * Package-private because MultiLineHintRunnable and HtmlHintRunnable set these two layouts.
	 */
	static int doYouKnowHintLayout = R.layout.dialogpal_doyouknow_hint;
	static int htmlHintLayout = R.layout.dialogpal_html_hint;
	private static int askLayout = R.layout.dialogpal_ask;
	private static int forceUpdateLayout = R.layout.dialogpal_force_update;
	private static int progressHorizontalLayout = R.layout.dialogpal_progress_horizontal;
	private static int progressCircularLayout = R.layout.dialogpal_progress_circular;
	private static int inputTextLayout = R.layout.dialog_input_text;

	/**
	 * Ids of campaigns shown by showCampaignAlert, held only in this static list for the life of
	 * the process; addShownId keeps out nulls and duplicates.
	 */
	private static List<Long> shownIds = new ArrayList<>();

	// Builds the text input dialog without showing it
	public static Dialog createInputTextDialog(Activity activity, final DialogCallback callback, String message, String title) {
		// Nothing here is posted to the main looper, unlike the other builders; the dialog is
		// created and wired on the calling thread.
		final Dialog dialog = new Dialog(activity, R.style.dialogpal_theme);
		// The no-title feature is requested before setContentView, as Android only allows it
		// before content is added; ColorDrawable(0) makes the window background fully transparent.
		dialog.getWindow().requestFeature(
				Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(0));
		dialog.setContentView(inputTextLayout);
		dialog.findViewById(R.id.linDialogButtons).setVisibility(View.VISIBLE);
		// A null message or title leaves the text that the layout itself declares.
		if (message != null) {
			((TextView) dialog.findViewById(R.id.dialog_message)).setText(message);
		}
		if (title != null) {
			((TextView) dialog.findViewById(R.id.dialog_title)).setText(title);
		}
		Button okButton = (Button) dialog.findViewById(android.R.id.button1);
		final EditText input = (EditText) dialog.findViewById(R.id.editInputText);
		Button cancelButton = (Button) dialog.findViewById(android.R.id.button2);
		// OK does not dismiss; the callback receives the dialog together with the typed text and
		// decides whether to close it.
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (callback != null) {
					callback.onDialogResult(dialog, input.getText().toString());
				}
			}
		});
		// Cancel only dismisses; the callback is not told about it.
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		return dialog;
	}

	/**
	 * Each call creates a new Handler on the context's main looper, so runnables posted to it run
	 * on the UI thread whatever thread the caller is on. As a side effect the context is
	 * remembered in appContext.
	 */
	private static Handler getHandler(Context context) {
		appContext = context;
		return new Handler(context.getMainLooper());
	}

	/**
	 * Swaps the force-update dialog's button row for its progress row; a null or false show
	 * restores the buttons. Nothing happens when no force-update dialog is stored.
	 */
	public static void setForceUpdateProgress(Context context, final Boolean show) {
		getHandler(context).post(new Runnable() {
			@Override
			public void run() {
				if (forceUpdateDialog != null) {
					try {
						LinearLayout line = (LinearLayout) forceUpdateDialog.findViewById(R.id.btn_line);
						LinearLayout progress = (LinearLayout) forceUpdateDialog.findViewById(R.id.progress_line);
						if (show != null && show) {
							progress.setVisibility(View.VISIBLE);
							line.setVisibility(View.GONE);
						} else {
							line.setVisibility(View.VISIBLE);
							progress.setVisibility(View.GONE);
						}
					} catch (Exception e) {
						logger.error("dismissForceUpdate", e);
					}
				}
			}
		});
	}

	public static void showAlert(final Context context, String title, String message) {
		// Alert with the layout's own OK label, not cancellable, with no listeners.
		showAlert(context, title, message, (DialogInterface.OnDismissListener) null);
	}

	public static void showAlert(final Context context, String title, String message, DialogInterface.OnDismissListener dl) {
		// Null button text keeps the layout's label; null cancellable gives a dialog that back and
		// outside touches cannot close.
		showAlert(context, title, message, null, null, dl);
	}

	public static void showAlert(final Context context, String title, String message, String okButton, Boolean cancellable, final DialogInterface.OnDismissListener dismissListener) {
		showAlert(context, title, message, okButton, cancellable, dismissListener, null);
	}

	public static void showAlert(final Context context, final String title,
	                             final String message, final String okButton, final Boolean cancellable, final DialogInterface.OnDismissListener dismissListener,
	                             final DialogInterface.OnCancelListener cancelListener) {
		// Posts a one-button alert to the UI thread; the dialog is not stored, so only its OK
		// button or a cancel can close it.
		getHandler(context).post(
				new Runnable() {
					@Override
					public void run() {
						final Dialog dialog = new Dialog(context,
								dialogTheme);
						dialog.getWindow().requestFeature(
								Window.FEATURE_NO_TITLE);
						dialog.getWindow().setBackgroundDrawable(
								new ColorDrawable(0));
						try {
							// show() runs before the layout is set; if showing throws, the error
							// is logged and nothing more is built.
							dialog.show();
						} catch (Exception e) {
							logger.error("alert", e);
							return;
						}

						dialog.setContentView(alertLayout);
						// Null cancellable counts as false. The cancel listener is attached only
						// when cancellable is true, since otherwise the dialog cannot be cancelled
						// at all.
						if (cancellable != null) {
							dialog.setCancelable(cancellable);
							if (cancellable && cancelListener != null) {
								dialog.setOnCancelListener(cancelListener);
							}
						} else
							dialog.setCancelable(false);

						((TextView) dialog
								.findViewById(R.id.dialogpal_title))
								.setText(title);
						TextView tv = (TextView) dialog
								.findViewById(R.id.dialogpal_message);
						// Digits are converted for display, but the direction is detected on the
						// original message: "rtl" aligns the text right, any other result aligns
						// it left.
						tv.setText(DeviceUtils.toPersianDigits(message));
						int gravity = ArabicGlyphs.detectDirection(message).equals("rtl") ? Gravity.RIGHT : Gravity.LEFT;
						tv.setGravity(gravity);

						Button okButtonView = ((Button) dialog
								.findViewById(android.R.id.button1));
						if (okButton != null)
							okButtonView.setText(okButton);
						// The dismiss listener runs before dismiss(), so it sees the dialog still
						// showing.
						okButtonView
								.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										if (dismissListener != null)
											dismissListener.onDismiss(dialog);
										if (dialog != null)
											dialog.dismiss();
									}
								});
					}
				}
				);
	}

	public static void showAlert(final Context context, String title,
	                             String message, String okButton,
	                             String cancelButton, DialogInterface.OnDismissListener dismissListener,
	                             DialogInterface.OnCancelListener cancelListener) {
		// Despite its name, this overload shows the two-button prompt through showAsk, always with
		// cancellable set to false.
		showAsk(context, title, message, okButton, cancelButton, false,
				dismissListener, cancelListener);
	}

	public static void showAsk(final Context context, final String title,
	                           final String message, final String okButton,
	                           final String cancelButton, final Boolean cancellable,
	                           final DialogInterface.OnDismissListener dismissListener,
	                           final DialogInterface.OnCancelListener cancelListener) {
		// Shows the shared two-button prompt in askDialog; a button whose text is null is hidden.
		getHandler(context).post(
				new Runnable() {
					@Override
					public void run() {
						try {
							// Any earlier prompt is dismissed first, so askDialog holds only the
							// newest one; a failure to dismiss it is logged and the new prompt is
							// still built.
							if (askDialog != null) {
								askDialog.dismiss();
							}
						} catch (Exception e) {
							logger.error("ask", e);
						}

						askDialog = new Dialog(context,
								dialogTheme);
						askDialog.getWindow().requestFeature(
								Window.FEATURE_NO_TITLE);
						askDialog.getWindow().setBackgroundDrawable(
								new ColorDrawable(0));
						try {
							askDialog.show();
						} catch (Throwable e) {
							logger.error("ask", e);
							return;
						}
						askDialog.setContentView(askLayout);
						askDialog.setCancelable(cancellable);

						((TextView) askDialog
								.findViewById(R.id.dialogpal_title))
								.setText(title);
						((TextView) askDialog
								.findViewById(R.id.dialogpal_message))
								.setText(DeviceUtils.toPersianDigits(message));
						Button okButtonView = ((Button) askDialog
								.findViewById(android.R.id.button1));
						if (okButton != null) {
							okButtonView.setText(okButton);
							okButtonView.setVisibility(View.VISIBLE);
						} else
							okButtonView.setVisibility(View.GONE);
						// OK dismisses first and then notifies, passing the already dismissed
						// askDialog to the listener.
						okButtonView
								.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										if (askDialog != null) {
											askDialog.dismiss();
										}
										if (dismissListener != null)
											dismissListener
													.onDismiss(askDialog);
									}
								});
						// The same variable is reused for the second button. cancelListener is
						// called only from this button; it is never registered on the dialog, so a
						// back-key cancel does not reach it.
						okButtonView = ((Button) askDialog
								.findViewById(android.R.id.button2));
						if (cancelButton != null) {
							okButtonView.setText(cancelButton);
							okButtonView.setVisibility(View.VISIBLE);
						} else
							okButtonView.setVisibility(View.GONE);
						okButtonView
								.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										if (cancelListener != null) {
											cancelListener
													.onCancel(askDialog);
										}
										if (askDialog != null) {
											askDialog.cancel();
										}
									}
								});
					}
				}
				);
	}

	public static void dismissAsk(Context context) {
		getHandler(context).post(
				new Runnable() {
					@Override
					public void run() {
						// askDialog is cleared only when dismiss() succeeds; after a failure it
						// stays stored.
						if (askDialog != null) {
							try {
								askDialog.dismiss();
								askDialog = null;
							} catch (Exception e) {
								logger.error("dismissAsk", e);
							}
						}
					}
				});
	}

	public static void showProgress(final Context context, String title,
	                                String message, final boolean horizontal, boolean cancellable,
	                                final DialogInterface.OnCancelListener cancelListener) {
		// Shows a horizontal-bar or circular progress dialog. The dialog itself is never
		// cancellable by back or outside touch; when cancellable is true a cancel button is shown
		// instead.
		Handler handler = getHandler(context);

		// Stored statically before posting; the runnable reads these fields when it runs on the UI
		// thread.
		progressTitle = title;
		progressMessage = message;

		handler.post(new Runnable() {
			@Override
			public void run() {
				progressDialog = new Dialog(context,
						dialogTheme);
				progressDialog.getWindow().requestFeature(
						Window.FEATURE_NO_TITLE);
				progressDialog.getWindow().setBackgroundDrawable(
						new ColorDrawable(0));
				try {
					progressDialog.show();
				} catch (Exception e) {
					logger.error("startProgress", e);
					return;
				}

				progressDialog
						.setContentView(horizontal ? progressHorizontalLayout
								: progressCircularLayout);
				progressDialog.setCancelable(false);
				progressDialog.setOnCancelListener(cancelListener);

				((TextView) progressDialog
						.findViewById(R.id.dialogpal_title))
						.setText(progressTitle);
				((TextView) progressDialog
						.findViewById(R.id.dialogpal_message))
						.setText(progressMessage);

				Button cancelButtonView = ((Button) progressDialog
						.findViewById(android.R.id.button2));
				// The cancel button dismisses, calls the listener with the dialog, then clears
				// progressDialog so later setProgress and dismissProgress calls find nothing to
				// act on.
				if (cancellable) {
					cancelButtonView
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if (progressDialog != null)
										progressDialog.dismiss();
									if (cancelListener != null)
										cancelListener.onCancel(progressDialog);
									progressDialog = null;
								}
							});
					cancelButtonView.setVisibility(View.VISIBLE);
				} else
					cancelButtonView.setVisibility(View.GONE);

			}
		});
	}

	/**
	 * Shows a percentage on the horizontal progress dialog that is showing, if any.
	 */
	public static void setProgress(final int percent) {
		// Posts through appContext, normally recorded by the showProgress that built the dialog.
		// Indeterminate mode is switched off so the value is drawn, and nothing happens when there
		// is no dialog or its layout has no progressBar view.
		getHandler(appContext).post(new Runnable() {
			@Override
			public void run() {
				ProgressBar bar = progressDialog != null ? (ProgressBar) progressDialog.findViewById(R.id.progressBar) : null;
				if (bar != null) {
					bar.setIndeterminate(false);
					bar.setProgress(percent);
				}
			}
		});
	}

	public static void dismissProgress() {
		getHandler(appContext).post(new Runnable() {
			@Override
			public void run() {
				// progressDialog is cleared only when dismiss() succeeds.
				if (progressDialog != null) {
					try {
						progressDialog.dismiss();
						progressDialog = null;
					} catch (Exception e) {
						logger.error("dismissProgress", e);
					}
				}
			}
		});
	}

	public static void showMultiLineAlert(Context context,
	                                      String title,
	                                      String message) {
		// Wraps the single message in a one-element array for the array overload.
		showMultiLineAlert(context, title, new String[]{message}, null);
	}

	public static void showMultiLineAlert(final Context context,
	                                      final String title,
	                                      final String[] messages) {
		showMultiLineAlert(context, title, messages, null);
	}

	public static void showMultiLineAlert(final Context context,
	                                      final String title,
	                                      final String[] messages,
	                                      final DialogInterface.OnDismissListener listener) {
		// Alert listing each message as its own right-aligned, 16dip text line with digits
		// converted. Back cannot close it; only OK does, calling the listener first. An empty
		// array gives just the title and the button.
		getHandler(context).post(
				new Runnable() {
					@Override
					public void run() {

						final Dialog dialog = new Dialog(
								context, dialogTheme);
						dialog.getWindow().requestFeature(
								Window.FEATURE_NO_TITLE);
						dialog.getWindow().setBackgroundDrawable(
								new ColorDrawable(0));

						try {
							dialog.show();
						} catch (Exception e) {
							logger.error("multiLineAlert", e);
							return;
						}

						dialog.setContentView(multiLineAlertLayout);
						dialog.setCancelable(false);

						TextView titleTextView = ((TextView) dialog.findViewById(R.id.dialogpal_title));
						titleTextView.setText(title);

						ViewGroup vw = (ViewGroup) dialog
								.findViewById(R.id.view_linear_layout);
						// Views are added in array order, so messages appear top to bottom as
						// given.
						for (String message : messages) {
							final CustomTextView view = new CustomTextView(context);
							view.setLayoutParams(new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.MATCH_PARENT,
									LinearLayout.LayoutParams.WRAP_CONTENT
							));
							view.setTextColor(ContextCompat.getColor(context, R.color.dialog_text_color));
							view.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
							view.setText(DeviceUtils.toPersianDigits(message));
							view.setLineSpacing(1, 1.0f);
							view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
							vw.addView(view);
						}

						Button okButtonView = ((Button) dialog
								.findViewById(android.R.id.button1));
						okButtonView
								.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										if (listener != null) {
											listener.onDismiss(dialog);
										}
										if (dialog != null)
											dialog.dismiss();
									}
								});
					}
				});
	}

	public static void showMultiLineAlert(Context context, String title, String message,
	                                      DialogInterface.OnDismissListener listener) {
		showMultiLineAlert(context, title, new String[]{message}, listener);
	}

	public static void showHint(Context context, String title, String message) {
		// Plain hint through showHtmlHint with no image, minimum height, checkbox row or
		// listeners; the message is still rendered as HTML when it contains a tag.
		showHtmlHint(context, null, null, title, message, null, null, null, null, null, null);
	}

	public static void showHint(Context context, String title, String message, String checkText, String toastText, String prefKey, DialogInterface.OnCancelListener cancelListener) {
		// With a prefKey the checkbox row appears and its state is saved under that key; with
		// toastText as well, OK only shows the toast until the box is ticked.
		showHtmlHint(context, null, null, title, message, null, checkText, toastText, prefKey, null, cancelListener);
	}

	public static void showMultiLineHint(final Context context, final String title, final String[] messages, final String prefKey, final String checkText, final View.OnClickListener okListener) {
		// The runnable's constructor takes checkText before prefKey, the reverse of this method's
		// parameter order.
		getHandler(context).post(new MultiLineHintRunnable(context, title, messages, checkText, prefKey, okListener));
	}

	public static void showCampaignAlert(final Context context, SonCampaign campaign, String okButton, String prefKey, final DialogInterface.OnDismissListener dismissListener, DialogInterface.OnCancelListener cancelListener) {
		// The campaign id is recorded before anything is posted, so isShown reports it even if
		// showing later fails. In HtmlHintRunnable, 180 becomes the minimum height in dp of the
		// message section and the asset id becomes the thumbnail. No check text or toast is given,
		// so OK always closes.
		addShownId(campaign.getId());
		showHtmlHint(
				context,
				180,
				campaign.getAssetId(),
				campaign.getName(),
				campaign.getMessage(),
				okButton,
				null,
				null,
				prefKey,
				dismissListener,
				cancelListener
		);
	}

	public static void showHtmlHint(final Context context, final Integer heightDpView, final Long thumbId, final String title, final String message, final String okButton, final String checkText, final String toastText, final String prefKey, final DialogInterface.OnDismissListener dismissListener, final DialogInterface.OnCancelListener cancelListener) {
		// Arguments follow the runnable's constructor order, which differs from this method's.
		getHandler(context).post(new HtmlHintRunnable(context, prefKey, cancelListener, thumbId, title, heightDpView, message, checkText, okButton, toastText, dismissListener));
	}

	/**
	 * Receives 0 from the btnParshub button and 1 from btnDevicePlayer, the same values saved
	 * under PREFS_MOVIE_PLAYER.
	 */
	public interface PlayerChoiceListener {
		public void onPlayerChosen(int choice);
	}

	public static void showPlayerChoice(final Context context, final PlayerChoiceListener listener) {
		// The title string is read on the caller's thread before posting.
		final String title = context.getString(R.string.play);
		getHandler(context).post(
				new Runnable() {
					@Override
					public void run() {
						final Dialog dialog = new Dialog(context, dialogTheme);
						dialog.getWindow().requestFeature(
								Window.FEATURE_NO_TITLE);
						dialog.getWindow().setBackgroundDrawable(
								new ColorDrawable(0));
						try {
							dialog.show();
						} catch (Exception e) {
							logger.error("scheduleDownload", e);
							return;
						}
						// Clearing these window flags lets the dialog window take focus and work
						// normally with the input method.
						dialog.getWindow().clearFlags(
								WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
										| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

						dialog.setContentView(R.layout.dialogpal_ask_player);

						TextView titleView = (TextView) dialog
								.findViewById(R.id.dialogpal_title);
						titleView.setText(title);

						dialog.setCancelable(true);

						final AppCompatCheckedTextView checkBox = (AppCompatCheckedTextView) dialog
								.findViewById(R.id.checkDontAskAgain);
						// The checked text view does not toggle itself on click, so the listener
						// flips its state.
						checkBox.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								checkBox.setChecked(!checkBox.isChecked());
							}
						});
						Button yesButton = (Button) dialog.findViewById(R.id.btnParshub);
						yesButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								// The preference is written only when the box is ticked; the
								// listener is called either way, and then the dialog closes.
								if (checkBox.isChecked()) {
									PrefsHelper.putStringPref(context, "PREFS_MOVIE_PLAYER", "0");
								}
								if (listener != null) {
									listener.onPlayerChosen(0);
								}
								if (dialog != null)
									dialog.dismiss();
							}
						});
						Button noButton = (Button) dialog.findViewById(R.id.btnDevicePlayer);
						noButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								if (checkBox.isChecked()) {
									PrefsHelper.putStringPref(context, "PREFS_MOVIE_PLAYER", "1");
								}
								if (listener != null) {
									listener.onPlayerChosen(1);
								}
								if (dialog != null)
									dialog.dismiss();
							}
						});
					}
				}
		);
	}

	/**
	 * dontAskNext carries the dialog's checkbox state; start and end are epoch milliseconds taken
	 * from the two time inputs.
	 */
	public interface ScheduleListener {

		void onDownloadNow(boolean dontAskNext);

		void onScheduled(long start, long end, boolean dontAskNext);
	}

	/**
	 * Two-page dialog: the first page asks whether to download now or schedule, the second holds
	 * the from and to TimeInputs. forceSchedule, or dontAskAgain equal to "1", opens straight on
	 * the second page with the box ticked.
	 */
	public static void showScheduleDownload(final Context context, final String dontAskAgain, final boolean forceSchedule, final ScheduleListener listener) {
		final String askTitle = context.getString(R.string.choose_download_now_or_schedule_title);
		final String scheduleTitle = context.getString(R.string.choose_time_range_title);
		getHandler(context).post(
				new Runnable() {
					@Override
					public void run() {
						final Dialog dialog = new Dialog(context, dialogTheme);
						dialog.getWindow().requestFeature(
								Window.FEATURE_NO_TITLE);
						dialog.getWindow().setBackgroundDrawable(
								new ColorDrawable(0));
						try {
							dialog.show();
						} catch (Exception e) {
							logger.error("scheduleDownload", e);
							return;
						}

						dialog.getWindow().clearFlags(
								WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
										| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
						dialog.getWindow().setSoftInputMode(
								WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

						dialog.setContentView(R.layout.dialogpal_schedule_download);

						final TextView titleView = (TextView) dialog
								.findViewById(R.id.dialogpal_title);
						titleView.setText(askTitle);

						final TimeInput fromTime = (TimeInput) dialog.findViewById(R.id.fromTime);
						final TimeInput toTime = (TimeInput) dialog.findViewById(R.id.toTime);

						// The last range saved by OK is restored. The preferences hold epoch
						// milliseconds as decimal strings, and the end value is parsed only when a
						// start value exists.
						String startPref = PrefsHelper.getStringPref(context, "PREFS_LAST_SCHEDULE_TIME_START");
						String endPref = PrefsHelper.getStringPref(context, "PREFS_LAST_SCHEDULE_TIME_END");
						long t1, t2;
						Calendar cal;
						Date d2;
						if (startPref != null) {
							t1 = Long.valueOf(startPref);
							t2 = Long.valueOf(endPref);
							cal = new PersianCalendar();
							cal.setTimeInMillis(t1);
							d2 = cal.getTime();
							fromTime.setDate(d2);

							cal.setTimeInMillis(t2);
							d2 = cal.getTime();
						} else {
							// Default range is today 02:00 to 07:00, built from the current time
							// with only hour and minute replaced, so seconds and milliseconds are
							// kept: at 14:35:20 the inputs get 02:00:20 and 07:00:20 of the same
							// day.
							t1 = System.currentTimeMillis();
							cal = new PersianCalendar();
							cal.setTimeInMillis(t1);
							cal.set(Calendar.HOUR_OF_DAY, 2);
							cal.set(Calendar.MINUTE, 0);
							Date d1 = cal.getTime();
							fromTime.setDate(d1);

							cal.set(Calendar.HOUR_OF_DAY, 7);
							cal.set(Calendar.MINUTE, 0);
							d2 = cal.getTime();
						}
						toTime.setDate(d2);

						dialog.setCancelable(true);

						final AppCompatCheckedTextView checkBox = (AppCompatCheckedTextView) dialog
								.findViewById(R.id.checkDontAskAgain);
						checkBox.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								checkBox.setChecked(!checkBox.isChecked());
							}
						});

						Button okButton = (Button) dialog
								.findViewById(android.R.id.button1);
						okButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Date start = fromTime.getDate();
								Date end = toTime.getDate();
								// The two times are compared in whole minutes since the epoch:
								// 02:00:10 and 02:00:50 give the same minute, so a toast is shown
								// and the dialog stays open. Any other pair, including an end
								// earlier than the start, is saved and passed on.
								long startMinutes = start.getTime() / (1000 * 60);
								long endMinutes = end.getTime() / (1000 * 60);
								if (startMinutes == endMinutes) {
									ToastUtils.makeText(v.getContext(), R.string.invalid_time_range_for_schedule, Toast.LENGTH_SHORT).show();
									return;
								}
								// Saved before the listener runs, so the next dialog opens on this
								// range.
								PrefsHelper.putStringPref(context, "PREFS_LAST_SCHEDULE_TIME_START", String.valueOf(start.getTime()));
								PrefsHelper.putStringPref(context, "PREFS_LAST_SCHEDULE_TIME_END", String.valueOf(end.getTime()));
								if (listener != null) {
									listener.onScheduled(start.getTime(), end.getTime(), checkBox.isChecked());
								}
								if (dialog != null)
									dialog.dismiss();
							}
						});
						Button cancelButton = (Button) dialog
								.findViewById(android.R.id.button2);
						// Cancel closes without notifying the listener.
						cancelButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (dialog != null)
									dialog.dismiss();
							}
						});
						Button downloadNowButton = (Button) dialog
								.findViewById(R.id.btnDownloadNow);
						downloadNowButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								if (listener != null) {
									listener.onDownloadNow(checkBox.isChecked());
								}
								if (dialog != null)
									dialog.dismiss();
							}
						});
						Button scheduleButton = (Button) dialog
								.findViewById(R.id.btnSchedule);
						// Switches to the scheduling page within the same dialog and changes the
						// title to match.
						scheduleButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								dialog.findViewById(R.id.linScheduler).setVisibility(
										View.VISIBLE);
								dialog.findViewById(
										R.id.linAskDownloadNowOrSChedule).setVisibility(
										View.GONE);
								titleView.setText(scheduleTitle);
							}
						});

						// Runs after all listeners are set, so skipping the first page does not
						// change how the buttons behave.
						if (forceSchedule || "1".equals(dontAskAgain)) {
							checkBox.setChecked(true);
							dialog.findViewById(R.id.linScheduler).setVisibility(
									View.VISIBLE);
							dialog.findViewById(R.id.linAskDownloadNowOrSChedule).setVisibility(
									View.GONE);
							titleView.setText(scheduleTitle);
						}
					}
				}
		);
	}

	public static void showForceUpdate(final Context context, String title,
	                                   String message, String okButton, String cancelButton,
	                                   final DialogInterface.OnDismissListener dismissListener,
	                                   final DialogInterface.OnCancelListener cancelListener) {
		// Shared force-update prompt that replaces any earlier one. OK only calls dismissListener
		// and leaves the dialog open; closing is left to dismissForceUpdate, and
		// setForceUpdateProgress can swap the buttons for a progress row.
		getHandler(context).post(
				new Runnable() {
					@Override
					public void run() {
						try {
							if (forceUpdateDialog != null) {
								forceUpdateDialog.dismiss();
							}
						} catch (Exception e) {
							logger.error("forceUpdate", e);
						}

						forceUpdateDialog = new Dialog(context,
								dialogTheme);
						forceUpdateDialog.getWindow().requestFeature(
								Window.FEATURE_NO_TITLE);
						forceUpdateDialog.getWindow().setBackgroundDrawable(
								new ColorDrawable(0));
						try {
							forceUpdateDialog.show();
						} catch (Throwable e) {
							logger.error("forceUpdate", e);
							return;
						}
						forceUpdateDialog.setContentView(forceUpdateLayout);
						forceUpdateDialog.setCancelable(true);
						// Back, outside touch and the cancel button all reach this wrapper, which
						// hands the caller the stored forceUpdateDialog rather than the interface
						// argument.
						forceUpdateDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								if (cancelListener != null) {
									cancelListener
											.onCancel(forceUpdateDialog);
								}
							}
						});
						((TextView) forceUpdateDialog
								.findViewById(R.id.dialogpal_title))
								.setText(title);
						((TextView) forceUpdateDialog
								.findViewById(R.id.dialogpal_message))
								.setText(DeviceUtils.toPersianDigits(message));

						Button okButtonView = ((Button) forceUpdateDialog
								.findViewById(android.R.id.button1));
						if (okButton != null) {
							okButtonView.setText(okButton);
							okButtonView.setVisibility(View.VISIBLE);
						} else
							okButtonView.setVisibility(View.GONE);
						okButtonView
								.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										if (dismissListener != null)
											dismissListener
													.onDismiss(forceUpdateDialog);
									}
								});

						okButtonView = ((Button) forceUpdateDialog
								.findViewById(android.R.id.button2));
						if (cancelButton != null) {
							okButtonView.setText(cancelButton);
							okButtonView.setVisibility(View.VISIBLE);
						} else
							okButtonView.setVisibility(View.GONE);
						okButtonView
								.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										if (forceUpdateDialog != null)
											forceUpdateDialog.cancel();
									}
								});
					}
				}
		);
	}

	public static void dismissForceUpdate(Context context) {
		getHandler(context).post(
				new Runnable() {
					@Override
					public void run() {
						// forceUpdateDialog is cleared only when dismiss() succeeds.
						if (forceUpdateDialog != null) {
							try {
								forceUpdateDialog.dismiss();
								forceUpdateDialog = null;
							} catch (Exception e) {
								logger.error("dismissForceUpdate", e);
							}
						}
					}
				});
	}

	public static void loginAsOther(Context context, final StringCallback callback) {
		// One-field text dialog. OK hides the keyboard, dismisses and passes the text, which may
		// be empty; back or an outside touch closes it without calling the callback.
		getHandler(context).post(
				new Runnable() {
					@Override
					public void run() {
						final Dialog dialog = new Dialog(context, dialogTheme);
						dialog.getWindow().requestFeature(
								Window.FEATURE_NO_TITLE);
						dialog.getWindow().setBackgroundDrawable(
								new ColorDrawable(0));
						try {
							dialog.show();
						} catch (Exception e) {
							logger.error("loginAsOther", e);
							return;
						}

						dialog.getWindow().clearFlags(
								WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
										| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
						dialog.getWindow().setSoftInputMode(
								WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

						dialog.setContentView(R.layout.dialogpal_as_other);

						dialog.setCancelable(true);

						final EditText input = (EditText) dialog
								.findViewById(R.id.edit);

						// On each focus change the keyboard request is posted to the field's
						// queue, so it runs after the focus change has finished.
						input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
							@Override
							public void onFocusChange(View v, boolean hasFocus) {
								input.post(new Runnable() {
									@Override
									public void run() {
										InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
										imm.showSoftInput(input, 0x00000002);
									}
								});
							}
						});
						// Focus is requested after the listener is set, so this first focus
						// already triggers it.
						input.requestFocus();

						Button okButton = (Button) dialog
								.findViewById(android.R.id.button1);
						okButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								GeneralUtil.hideKeyboard(input);
								if (dialog != null)
									dialog.dismiss();
								if (callback != null) {
									callback.onResult(input.getText().toString());
								}
							}
						});
					}
				}
		);
	}

	public static void showUuidVersionInput(Context context, final PairCallback callback) {
		// Two-field variant: the callback gets the first field's text and then the version field's
		// text, both untrimmed and possibly empty.
		getHandler(context).post(
				new Runnable() {
					@Override
					public void run() {
						final Dialog dialog = new Dialog(context, dialogTheme);
						dialog.getWindow().requestFeature(
								Window.FEATURE_NO_TITLE);
						dialog.getWindow().setBackgroundDrawable(
								new ColorDrawable(0));
						try {
							dialog.show();
						} catch (Exception e) {
							logger.error("gotoContentByUUIDAndVersion", e);
							return;
						}

						dialog.getWindow().clearFlags(
								WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
										| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
						dialog.getWindow().setSoftInputMode(
								WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

						dialog.setContentView(R.layout.dialogpal_god);

						dialog.setCancelable(true);

						final EditText input = (EditText) dialog
								.findViewById(R.id.edit);
						final EditText versionInput = (EditText) dialog
								.findViewById(R.id.editVersion);

						input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
							@Override
							public void onFocusChange(View v, boolean hasFocus) {
								input.post(new Runnable() {
									@Override
									public void run() {
										InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
										imm.showSoftInput(input, 0x00000002);
									}
								});
							}
						});
						input.requestFocus();

						Button okButton = (Button) dialog
								.findViewById(android.R.id.button1);
						okButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (dialog != null)
									dialog.dismiss();
								GeneralUtil.hideKeyboard(input);
								if (callback != null) {
									callback.onPair(input.getText().toString(), versionInput.getText().toString());
								}
							}
						});
					}
				}
		);
	}

	public interface InputListener {
		public void onInput(String input);
	}

	public static void readStringInput(final Context context, final String title, final String defaultValue, final InputListener listener) {
		// Titled single-line input with OK and Cancel; only OK with non-blank text calls the
		// listener.
		getHandler(context).post(
				new Runnable() {
					@Override
					public void run() {
						final Dialog dialog = new Dialog(context, dialogTheme);
						dialog.getWindow().requestFeature(
								Window.FEATURE_NO_TITLE);
						dialog.getWindow().setBackgroundDrawable(
								new ColorDrawable(0));
						try {
							dialog.show();
						} catch (Exception e) {
							logger.error("readStringInput", e);
							return;
						}

						dialog.getWindow().clearFlags(
								WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
										| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
						dialog.getWindow().setSoftInputMode(
								WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

						dialog.setContentView(R.layout.dialogpal_single_input);

						((TextView) dialog
								.findViewById(R.id.dialogpal_title))
								.setText(title);

						dialog.setCancelable(true);

						final EditText input = (EditText) dialog
								.findViewById(R.id.edit);
						// The default value is trimmed before it is shown; a null default leaves
						// the field empty.
						if (defaultValue != null) {
							input.setText(defaultValue.trim());
						}

						input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
							@Override
							public void onFocusChange(View v, final boolean hasFocus) {
								input.post(new Runnable() {
									@Override
									public void run() {
										InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
										// The flag passed to showSoftInput differs depending on
										// whether the field gained or lost focus.
										if (hasFocus) {
											imm.showSoftInput(input, 0x00000001);
										} else {
											imm.showSoftInput(input, 0x00000002);
										}
									}
								});
							}
						});
						input.requestFocus();
						// The whole text is selected, so typing replaces the default rather than
						// appending to it.
						input.setSelection(0, input.getText().toString().length());

						Button okButton = (Button) dialog
								.findViewById(android.R.id.button1);
						okButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Blank or whitespace-only input is ignored and the dialog stays
								// open; accepted text goes to the listener untrimmed, so " abc "
								// arrives as " abc ".
								if (input.getText() != null && input.getText().toString().trim().length() != 0) {
									((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
											.hideSoftInputFromWindow(input.getWindowToken(), 0);
									if (dialog != null)
										dialog.dismiss();
									if (listener != null) {
										listener.onInput(input.getText().toString());
									}
								}
							}
						});
						Button cancelButton = (Button) dialog
								.findViewById(android.R.id.button2);
						cancelButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Cancel hides the keyboard and then dismisses; the listener is
								// not called.
								if (dialog != null) {
									((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
											.hideSoftInputFromWindow(input.getWindowToken(), 0);
									dialog.dismiss();
								}
							}
						});
					}
				}
		);
	}

	/**
	 * Nulls are ignored and an id already in the list is not added again.
	 */
	private static void addShownId(Long id) {
		if (id == null)
			return;
		if (!isShown(id))
			shownIds.add(id);
	}

	/**
	 * Null is never reported as shown; contains() compares Long values by equals, not by identity.
	 */
	public static boolean isShown(Long id) {
		if (id == null)
			return false;
		return shownIds.contains(id);
	}

	public static void clearShownIds() {
		shownIds.clear();
	}

	/**
	 * When no force-update dialog is stored, the resulting exception is caught and false is
	 * returned.
	 */
	public static boolean isForceUpdateShowing() {
		try {
			return forceUpdateDialog.isShowing();
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Shows the message as the dialog title and the badge drawable resource as the image
	 * background. Back cannot close it; OK calls dismissListener and dismisses, while the second
	 * button calls cancel(), which only closes because no cancel listener is registered.
	 */
	public static void showWikiAlert(final Context context,
	                                 String message,
	                                 final int badge,
	                                 final DialogInterface.OnDismissListener dismissListener) {

		final String title = message;

		getHandler(context).post(
				new Runnable() {
					@Override
					public void run() {
						final Dialog dialog = new Dialog(context,
								dialogTheme);
						dialog.getWindow().requestFeature(
								Window.FEATURE_NO_TITLE);
						dialog.getWindow().setBackgroundDrawable(
								new ColorDrawable(0));
						try {
							dialog.show();
						} catch (Exception e) {
							logger.error("wikiAlert", e);
							return;
						}

						dialog.setContentView(wikiAlertLayout);
						dialog.setCancelable(false);

						TextView titleView = ((TextView) dialog
								.findViewById(R.id.dialogpal_title));
						titleView.setText(title);

						ImageView badgeView = (ImageView) dialog.findViewById(R.id.imgBadge);
						badgeView.setBackgroundResource(badge);

						Button okButtonView = ((Button) dialog
								.findViewById(android.R.id.button1));
						okButtonView
								.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										if (dismissListener != null)
											dismissListener.onDismiss(dialog);
										if (dialog != null)
											dialog.dismiss();
									}
								});

						okButtonView = ((Button) dialog
								.findViewById(android.R.id.button2));
						okButtonView
								.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										if (dialog != null)
											dialog.cancel();
									}
								});
					}
				}
		);
	}
}
