/*
 * Shows the signed-in user's profile in a form and sends edits, a new mobile number with its
 * one-time code, a username change and notification choices back to the server through ApiService.
 * Each request is a SonSuccessTask subclass stored in the inherited loadTask field, so starting
 * one cancels whatever task ran before, and every callback returns early once the fragment is no
 * longer attached. LoadProfileTask fetches a SonSign into profileSign, and bindProfileView fills a
 * ProfileForm from it and wires the edit icons. Saving runs validateAndSave, then saveProfile,
 * then ApplyProfileTask, which clears profileSign and reloads. A number change runs
 * registerDevice, then RegisterDeviceTask (after the phone-state permission), then showOtpDialog,
 * then VerifyMtnTask, and ends with a forced reload.
 */
package net.melsafen.jhub.jstore.fragment;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import app.http.HttpConnection;
import app.track.TrackedName;
import app.util.DeviceUtils;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.R;
import net.melsafen.jhub.forms.ProfileForm;
import net.melsafen.jhub.json.ReqSign;
import net.melsafen.jhub.json.SonConfig;
import net.melsafen.jhub.json.SonConfigList;
import net.melsafen.jhub.json.SonSign;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.jstore.activity.ProfileSlidingTabsActivity;
import net.melsafen.jhub.listeners.DialogCallback;
import net.melsafen.jhub.service.ApiService;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.CloudMessagingHelper;
import net.melsafen.jhub.util.DialogPal;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.util.PermissionUtil;
import net.melsafen.jhub.util.PrefsHelper;
import net.melsafen.jhub.util.SonSuccessTask;
import net.melsafen.jhub.views.ChoiceDialog;
import net.melsafen.jhub.views.ToastUtils;
import net.melsafen.ui.DateInput;
import net.melsafen.ui.SpinnerItem;
import org.apache.commons.validator.routines.EmailValidator;

/**
 * The cached profileSign decides what is shown: while it is null, bindProfileView keeps the form's
 * scroller hidden.
 */
@TrackedName("UserProfile")
public class UserProfileFragment extends BaseFragment {
    private Button saveButton;
    private TextView errorText;
    /**
     * Set while the one-time-code dialog is open and reset to null by that dialog's dismiss
     * listener, so otpReceiver ignores codes that arrive after the dialog has closed.
     */
    private Dialog otpDialog;
    /**
     * Last profile returned by LoadProfileTask. A null value means nothing is cached, and
     * loadProfile(false) only sends a request in that case.
     */
    private SonSign profileSign;
    /**
     * Passed by reloadProfile as the force flag of loadProfile and reset to false after each use.
     */
    private boolean retryPending;
    /**
     * Registered for the "SET_OTP_CODE" action in registerOtpReceiver. It copies the "otpCode"
     * extra into the open code dialog and puts the cursor after the text.
     */
    private BroadcastReceiver otpReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            // A broadcast with no extras, or one arriving while no code dialog is open, is
            // dropped.
            if (bundle == null || otpDialog == null)
                return;
            String message = bundle.getString("otpCode");
            EditText editText = (EditText) otpDialog.findViewById(R.id.editInputText);
            editText.setText(message);
            editText.setSelection(editText.getText().length());
        }

    };

    /**
     * Sends the notification configs edited in the choice dialog through saveConfigs, then reports
     * the outcome as a toast and hides the on-screen progress bar.
     */
    private class SaveProfileTask extends SonSuccessTask<Object, Void, SonSuccess> {
        private List<SonConfig> configs;

        SaveProfileTask(List<SonConfig> configs) {
            this.configs = configs;
        }

        @Override
        protected void onFailure(SonSuccess sonSuccess) {
            // The task can finish after the fragment has left its activity, so each callback
            // checks isAttached before touching getActivity or the view.
            if (!isAttached())
                return;

            ToastUtils
                    .makeText(getActivity(), GeneralUtil.getErrorMessage(getActivity(), sonSuccess), Toast.LENGTH_SHORT)
                    .show();
            setProgressVisible(false);
        }

        @Override
        protected void onSuccess(SonSuccess sonSuccess) {
            if (!isAttached())
                return;

            // A null result returns before the toast and before the progress bar is hidden.
            if (sonSuccess == null)
                return;

            ToastUtils.makeText(getActivity(), R.string.save_profile_done, Toast.LENGTH_SHORT).show();
            setProgressVisible(false);
        }

        @Override
        protected SonSuccess doInBackground(Object... args) {
            // Runs off the main thread. getSessionToken reads the ticket from the host activity,
            // or gives null once the fragment is detached.
            return ApiService.getInstance().saveConfigs(getSessionToken(), configs);
        }

        @Override
        protected void onPreExecute() {
            if (!isAttached())
                return;
            setProgressVisible(true);
        }

        @Override
        protected void onWarnings(List<String> messages) {
        }
    }

    /**
     * Pings the server and, when the response carries a non-empty error detail, writes that text
     * into the given number field. Failures are ignored.
     */
    private class FetchOtpTask extends SonSuccessTask<Object, Void, SonSuccess> {
        EditText editText;

        FetchOtpTask(EditText editText) {
            this.editText = editText;
        }

        @Override
        protected void onFailure(SonSuccess success) {
        }

        @Override
        protected void onSuccess(SonSuccess result) {
            if (!isAttached())
                return;

            // All four conditions must hold. A missing or empty detail leaves the prefilled "09"
            // from the number dialog in place.
            if (result != null && result.getErrorDetail() != null && !result.getErrorDetail().isEmpty() && editText != null) {
                editText.setText(result.getErrorDetail());
                editText.setSelection(editText.getText().length());
            }
        }

        @Override
        protected SonSuccess doInBackground(Object... params) {
            return ApiService.getInstance().ping();
        }

        @Override
        protected void onWarnings(List<String> list) {
        }
    }

    /**
     * Fetches the configs for one notification channel key and shows them as a multi-choice dialog
     * whose confirmation saves them back.
     */
    private class NotifSettingsTask extends SonSuccessTask<Object, Void, SonConfigList> {
        private String settingKey;

        NotifSettingsTask(String key) {
            settingKey = key;
        }

        @Override
        protected void onFailure(SonConfigList sonConfigList) {
            if (!isAttached())
                return;

            ToastUtils
                    .makeText(getActivity(), GeneralUtil.getConfigErrorMessage(getActivity(), sonConfigList), Toast.LENGTH_SHORT)
                    .show();
            setProgressVisible(false);
        }

        @Override
        protected void onSuccess(final SonConfigList result) {
            if (!isAttached())
                return;

            if (result == null)
                return;

            // Builds the dialog title. For key "telegram" it is the notifSettings text, a space,
            // then the telegram text. A key other than the three listed leaves only the prefix
            // with its trailing space.
            String notifType = getString(R.string.notifSettings) + " ";

            if (settingKey.equals("cloud")) {
                notifType += getString(R.string.market);
            } else if (settingKey.equals("telegram")) {
                notifType += getString(R.string.telegram);
            } else if (settingKey.equals("email")) {
                notifType += getString(R.string.email);
            }

            // Captions and names are parallel lists matched by index, and checked holds the names
            // of configs that start out selected.
            List<String> settingItems = new ArrayList<>();
            List<String> settingKeys = new ArrayList<>();
            List<String> checked = new ArrayList<>();

            List<SonConfig> configs = result.getConfigs();
            for (SonConfig config : configs) {
                settingItems.add(config.getCaption());
                settingKeys.add(config.getName());

                // The match is exact and case sensitive, so "TRUE" or a null value starts
                // unchecked.
                if (config.getValue() != null && config.getValue().equals("true")) {
                    checked.add(config.getName());
                }
            }

            ChoiceDialog choiceDialog = new ChoiceDialog(getActivity(), notifType, result.getComment(), settingItems, settingKeys,
                    checked, new ChoiceDialog.OnSelectionConfirmedListener() {
                @Override
                public void onConfirm(List<Integer> positions, List<String> choices) {
                    // Each config value is rewritten from whether its name is among the confirmed
                    // keys, so every unchosen entry becomes "false". The same config objects then
                    // go to saveNotifSettings, which starts SaveProfileTask in loadTask.
                    List<SonConfig> configs = result.getConfigs();
                    for (SonConfig config : configs) {
                        config.setValue(choices.contains(config.getName()) ? "true" : "false");
                    }
                    saveNotifSettings(result.getConfigs());
                }
            });
            choiceDialog.show();
            // The progress bar is hidden only after the dialog is shown, so it stays visible while
            // the dialog is built.
            setProgressVisible(false);
        }

        @Override
        protected SonConfigList doInBackground(Object... args) {
            return ApiService.getInstance().getConfigs(getSessionToken(), settingKey);
        }

        @Override
        protected void onPreExecute() {
            if (!isAttached())
                return;
            setProgressVisible(true);
        }

        @Override
        protected void onWarnings(List<String> messages) {
        }
    }

    /**
     * Sends a new username. On success it signs the user out, remembers the name and shows an
     * alert whose dismissal finishes the host activity.
     */
    private class ChangeUsernameTask extends SonSuccessTask<Object, Void, SonSuccess> {
        String newUsername;
        Dialog dialog;

        ChangeUsernameTask(Dialog dialog, String newUsername) {
            this.newUsername = newUsername;
            this.dialog = dialog;
        }

        @Override
        protected void onFailure(SonSuccess sonSuccess) {
            if (!isAttached())
                return;

            // The error is shown inside the input dialog, so the user can correct the text without
            // reopening it.
            setDialogProgress(dialog, false);
            showDialogError(dialog, GeneralUtil.getErrorMessage(getContext(), sonSuccess));
        }

        @Override
        protected void onSuccess(SonSuccess sonSuccess) {
            if (!isAttached())
                return;

            setDialogProgress(dialog, false);
            dialog.dismiss();
            // Sign-out comes first. The trimmed new name is then stored under
            // "PREFS_LATEST_USERNAME", and closing the alert ends the activity.
            AccountUtil.signOutThenRequest(getActivity(), null, getSessionToken());
            PrefsHelper.putStringPref(getActivity(), "PREFS_LATEST_USERNAME", newUsername.trim());
            DialogPal.showAlert(getActivity(), getString(R.string.change) + " " + getString(R.string.username),
                    getString(R.string.usernameSuccefullyChangedNowLoggedOut), new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            getActivity().finish();
                        }
                    });
        }

        @Override
        protected SonSuccess doInBackground(Object... params) {
            ReqSign sign = new ReqSign();

            // Only the username is filled in on this request, after trimming surrounding
            // whitespace.
            sign.setUserName(newUsername.trim());

            return ApiService.getInstance().changeUsername(getSessionToken(), sign);
        }

        @Override
        protected void onPreExecute() {
            if (!isAttached())
                return;

            // Shows the dialog's own spinner and clears any error from an earlier attempt before
            // the request starts.
            setDialogProgress(dialog, true);
            showDialogError(dialog, null);
        }

        @Override
        protected void onWarnings(List<String> messages) {
        }
    }

    /**
     * Receives the text typed into the one-time-code dialog (held in mtnNumber) and sends it with
     * getSignByToken.
     */
    private class VerifyMtnTask extends SonSuccessTask<Object, Void, SonSuccess> {
        String mtnNumber;
        Dialog dialog;

        VerifyMtnTask(Dialog dialog, String mtnNumber) {
            this.mtnNumber = mtnNumber;
            this.dialog = dialog;
        }

        @Override
        protected void onFailure(SonSuccess sonSuccess) {
            if (!isAttached())
                return;

            setDialogProgress(dialog, false);
            showDialogError(dialog, GeneralUtil.getErrorMessage(getContext(), sonSuccess));
        }

        @Override
        protected void onSuccess(SonSuccess sonSuccess) {
            if (!isAttached())
                return;

            setDialogProgress(dialog, false);
            dialog.dismiss();
            ToastUtils.makeText(getActivity(), R.string.mtn_verify_done, Toast.LENGTH_SHORT).show();
            // Forces a reload so the new number replaces the cached profileSign. Without the force
            // flag, loadProfile would return early because a profile is already cached.
            loadProfile(true);
        }

        @Override
        protected SonSuccess doInBackground(Object... params) {
            return ApiService.getInstance().getSignByToken(getSessionToken(), mtnNumber);
        }

        @Override
        protected void onPreExecute() {
            if (!isAttached())
                return;

            setDialogProgress(dialog, true);
            showDialogError(dialog, null);
        }

        @Override
        protected void onWarnings(List<String> messages) {
        }
    }

    /**
     * Registers a mobile number and has two entry points. startRegistration first ensures
     * READ_PHONE_STATE; runUpdateDeviceInfo runs with an "UpdateDeviceInfo" marker so that
     * doInBackground also refreshes device info.
     */
    private class RegisterDeviceTask extends SonSuccessTask<Object, Void, SonSuccess> {
        String mtnNumber;
        Dialog dialog;

        RegisterDeviceTask(Dialog dialog, String mtnNumber) {
            this.mtnNumber = mtnNumber;
            this.dialog = dialog;
        }

        public void startRegistration() {
            // Without the permission, the task stays unstarted in loadTask while the user is asked
            // (request code 1246). onRequestPermissionsResult or onActivityResult later picks it
            // up from there.
            if (!PermissionUtil.hasPermission(Manifest.permission.READ_PHONE_STATE)) {
                PermissionUtil.requestPermissionWithRationale(UserProfileFragment.this, Manifest.permission.READ_PHONE_STATE,
                        getString(R.string.phone_permission), 1246);
            } else {
                // With the permission already held, the task runs without the marker, so only
                // registerMtn is called.
                execute();
            }
        }

        @Override
        protected void onFailure(SonSuccess sonSuccess) {
            if (!isAttached())
                return;

            setDialogProgress(dialog, false);
            showDialogError(dialog, GeneralUtil.getErrorMessage(getContext(), sonSuccess));
        }

        public void runUpdateDeviceInfo() {
            execute("UpdateDeviceInfo");
        }

        @Override
        protected void onSuccess(SonSuccess sonSuccess) {
            if (!isAttached())
                return;

            setDialogProgress(dialog, false);
            // Success moves on to the code dialog. showOtpDialog closes the number dialog that was
            // passed in.
            showOtpDialog(dialog, mtnNumber);
        }

        @Override
        protected SonSuccess doInBackground(Object... params) {
            // With the marker, device info is updated first. If that fails, its response is
            // returned and the number is not registered.
            if (params != null && params.length > 0 && params[0] != null && params[0].equals("UpdateDeviceInfo")) {
                SonSuccess sonSuccess = ApiService.getInstance().updateDeviceInfo(getSessionToken());
                // A null or zero error code counts as success.
                if (sonSuccess.getErrorCode() != null && sonSuccess.getErrorCode() != 0) {
                    log.error("update device info error code is  " + sonSuccess.getErrorCode());
                    return sonSuccess;
                }

                // After a successful update, session cookies and HTTP cookies are cleared and
                // cloud messaging registration starts asynchronously. The code then falls through
                // to registerMtn.
                AccountUtil.clearSessionCookies();
                HttpConnection.clearCookies();

                CloudMessagingHelper.registerAsync();
            }
            return ApiService.getInstance().registerMtn(getSessionToken(), mtnNumber);
        }

        @Override
        protected void onPreExecute() {
            if (!isAttached())
                return;

            setDialogProgress(dialog, true);
            showDialogError(dialog, null);
        }

        @Override
        protected void onWarnings(List<String> messages) {
        }
    }

    /**
     * Fetches the current profile. Success caches and binds it; failure shows the retry strip.
     */
    private class LoadProfileTask extends SonSuccessTask<Object, Void, SonSign> {
        @Override
        protected void onFailure(SonSign sonSign) {
            if (!isAttached())
                return;

            // SonSign is passed where showResult expects a SonSuccess, and the strip shows that
            // response.
            showResult(sonSign);
            setProgressVisible(false);
        }

        @Override
        protected void onSuccess(SonSign sonSign) {
            if (!isAttached())
                return;

            profileSign = sonSign;

            bindProfileView();
            setProgressVisible(false);
        }

        @Override
        protected SonSign doInBackground(Object... args) {
            return ApiService.getInstance().getSignInfo(getSessionToken());
        }

        @Override
        protected void onPreExecute() {
            if (!isAttached())
                return;
            setProgressVisible(true);
        }

        @Override
        protected void onWarnings(List<String> messages) {
        }
    }

    /**
     * Sends the ReqSign built by saveProfile while a modal progress dialog is shown.
     */
    private class ApplyProfileTask extends SonSuccessTask<Object, Void, SonSuccess> {

        ReqSign request;

        ApplyProfileTask(ReqSign request) {
            this.request = request;
        }

        @Override
        protected void onFailure(SonSuccess sonSuccess) {
            if (!isAttached())
                return;

            DialogPal.dismissProgress();
            ToastUtils
                    .makeText(getActivity(), GeneralUtil.getErrorMessage(getActivity(), sonSuccess), Toast.LENGTH_SHORT)
                    .show();
            // The error appears both as a toast and as inline text under the form, which scrolls
            // to it.
            showError(GeneralUtil.getErrorMessage(getActivity(), sonSuccess));
        }

        @Override
        protected void onSuccess(SonSuccess sonSuccess) {
            if (!isAttached())
                return;

            DialogPal.dismissProgress();

            // Clearing the cache first means that on alert dismissal bindProfileView hides the
            // scroller. reloadProfile then sends a new request even without force, because
            // loadProfile skips only when a profile is cached.
            profileSign = null;
            DialogPal.showAlert(getActivity(), getString(R.string.save),
                    getString(R.string.save_profile_done), new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            bindProfileView();
                            reloadProfile();
                        }
                    });
        }

        @Override
        protected SonSuccess doInBackground(Object... args) {
            return ApiService.getInstance().updateProfile(getSessionToken(), request);
        }

        @Override
        protected void onPreExecute() {
            if (!isAttached())
                return;

            DialogPal.showProgress(getActivity(), getString(R.string.profile), getString(R.string.applying_profile), false, false, null);
        }

        @Override
        protected void onWarnings(List<String> messages) {
        }
    }

    /**
     * Arguments come from BaseFragment.createArguments(position). onViewCreated later reads
     * "FRAGMENT_LOAD_ON_CREATION" from the same bundle.
     */
    public static Fragment newInstance(int position) {
        Fragment fragment = new UserProfileFragment();
        Bundle args = BaseFragment.createArguments(position);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Each label in the resource array gets its position as its id, so three labels give ids 0, 1
     * and 2. saveProfile uses that id to index the matching "_data" array, so the label and data
     * arrays must line up entry for entry. validateAndSave treats id 0 as no choice made.
     */
    private SpinnerItem[] educationItems() {
        String[] eduList = getResources().getStringArray(R.array.arr_education_list_label);
        int i = 0;

        SpinnerItem[] spinnerItems = new SpinnerItem[eduList.length];
        for (String s : eduList) {
            spinnerItems[i] = new SpinnerItem();
            spinnerItems[i].setId(Long.valueOf(i));
            spinnerItems[i].setLabel(s);
            i++;
        }
        return spinnerItems;
    }

    /**
     * Same index-as-id mapping as educationItems, built from the introduction labels.
     */
    private SpinnerItem[] introductionItems() {
        String[] introduceList = getResources().getStringArray(R.array.arr_introduction_list_label);
        int i = 0;
        SpinnerItem[] spinnerItems = new SpinnerItem[introduceList.length];
        for (String s : introduceList) {
            spinnerItems[i] = new SpinnerItem();
            spinnerItems[i].setId(Long.valueOf(i));
            spinnerItems[i].setLabel(s);
            i++;
        }
        return spinnerItems;
    }

    /**
     * Same index-as-id mapping, built from the sex labels.
     */
    private SpinnerItem[] sexItems() {
        String[] sexList = getResources().getStringArray(R.array.arr_sex_list_label);
        int i = 0;

        SpinnerItem[] spinnerItems = new SpinnerItem[sexList.length];
        for (String s : sexList) {
            spinnerItems[i] = new SpinnerItem();
            spinnerItems[i].setId(Long.valueOf(i));
            spinnerItems[i].setLabel(s);
            i++;
        }
        return spinnerItems;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.userprofile_fragment, container, false);

        return view;
    }

    /**
     * Linear search that returns the first matching position as a Long. It returns null when
     * nothing matches, which includes a null item because equals(null) is false.
     */
    private Long indexOf(String item, String[] list) {
        for (int i = 0; i < list.length; i++) {
            String listItem = list[i];
            if (listItem.equals(item))
                return Long.valueOf(i);
        }
        return null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The form stays hidden until bindProfileView has a profile to show.
        getView().findViewById(R.id.scroller).setVisibility(View.INVISIBLE);

        saveButton = (Button) getView().findViewById(R.id.btnSave);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateAndSave();
            }
        });
        errorText = (TextView) getView().findViewById(R.id.textError);

        DateInput dateInput = (DateInput) getView().findViewById(R.id.editBirthDate);
        dateInput.setTypeface(JHubApp.me.getTypeface());

        // Fills the widgets with empty lists and today's date, so they have content before the
        // profile arrives.
        ProfileForm profileForm = new ProfileForm(getView());
        profileForm.setEducationList(educationItems());
        profileForm.setSexList(sexItems());
        profileForm.setBirthDate(new Date());
        profileForm.populateToView();

        setProgressVisible(false);

        // Loads at once only when the argument flag is true. Otherwise loading waits for a call to
        // loadContent.
        if (getArguments() != null && getArguments().getBoolean("FRAGMENT_LOAD_ON_CREATION"))
            loadContent();
    }

    /**
     * Replaces the number dialog with a code-entry dialog. Its prompt shows the number converted
     * by DeviceUtils.toPersianDigits, and its result goes to verifyMtn.
     */
    private void showOtpDialog(Dialog dialogVerify, String mtnNumber) {

        dialogVerify.dismiss();

        String message = getString(R.string.enter_irancel_verify_for) + " " + DeviceUtils.toPersianDigits(mtnNumber) + " "
                + getString(R.string.enter_irancel_verify);

        otpDialog = DialogPal.createInputTextDialog(getActivity(), new DialogCallback() {
            @Override
            public void onDialogResult(Dialog dialog, String resultText) {
                verifyMtn(dialog, resultText);
            }
        }, message, getString(R.string.mtnConfirm));

        // The SMS retriever is started before the dialog appears. The receiver itself is
        // registered only after the retriever reports success.
        registerOtpReceiver();

        // Dismissal clears otpDialog and unregisters the receiver, so later code broadcasts are
        // neither delivered nor written into a closed dialog.
        otpDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                otpDialog = null;

                GeneralUtil.unregisterSafely(getActivity(), otpReceiver);

            }
        });

        EditText editText = (EditText) otpDialog.findViewById(R.id.editInputText);
        setPhoneInputType(editText);

        otpDialog.show();
    }


    /**
     * Replaces whatever task loadTask holds. It runs each time the number dialog opens, so it
     * cancels any earlier request still running.
     */
    private void fetchOtp(EditText editText) {
        if (!isAttached())
            return;

        if (loadTask != null)
            loadTask.cancel(true);

        loadTask = new FetchOtpTask(editText);
        loadTask.execute();
    }

    private void changeUsername(Dialog dialog, String newUsername) {
        if (!isAttached())
            return;

        if (loadTask != null)
            loadTask.cancel(true);

        loadTask = new ChangeUsernameTask(dialog, newUsername);
        loadTask.execute();
    }

    /**
     * A null code, or one of 0 or 1 characters, is ignored and the dialog stays open with no
     * message.
     */
    private void verifyMtn(Dialog dialog, String mtnNumber) {
        if (!isAttached())
            return;

        if (mtnNumber == null || mtnNumber.length() <= 1)
            return;

        if (loadTask != null)
            loadTask.cancel(true);

        loadTask = new VerifyMtnTask(dialog, mtnNumber);
        loadTask.execute();
    }

    /**
     * The new task is stored in loadTask before startRegistration, so the permission callbacks can
     * find and resume it.
     */
    private void registerDevice(Dialog dialog, String mtnNumber) {
        if (!isAttached())
            return;

        if (loadTask != null)
            loadTask.cancel(true);

        loadTask = new RegisterDeviceTask(dialog, mtnNumber);
        ((RegisterDeviceTask) loadTask).startRegistration();
    }

    /**
     * The retry strip and the inline error are always cleared first. With force false and a cached
     * profile, nothing is fetched.
     */
    private void loadProfile(Boolean force) {
        if (!isAttached())
            return;

        showRetryStrip(false, null);
        showError(null);

        if (!force && profileSign != null)
            return;

        if (loadTask != null)
            loadTask.cancel(true);

        loadTask = new LoadProfileTask();
        loadTask.execute();
    }

    private void loadNotifSettings(String key) {
        if (!isAttached())
            return;

        if (loadTask != null)
            loadTask.cancel(true);

        loadTask = new NotifSettingsTask(key);
        loadTask.execute();
    }

    private void saveNotifSettings(List<SonConfig> configs) {
        if (!isAttached())
            return;

        if (loadTask != null)
            loadTask.cancel(true);

        loadTask = new SaveProfileTask(configs);
        loadTask.execute();
    }

    /**
     * Asks Play services to listen for the code SMS. Unregistering before registering keeps a
     * repeated success from leaving two registrations. The receiver permission from JHubApp limits
     * which senders can deliver "SET_OTP_CODE".
     */
    private void registerOtpReceiver() {
        Task<Void> task = SmsRetriever.getClient(getActivity()).startSmsRetriever();
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void result) {
                GeneralUtil.unregisterSafely(getActivity(), otpReceiver);
                getActivity().registerReceiver(otpReceiver, new IntentFilter("SET_OTP_CODE"),
                        JHubApp.me.getReceiverPermission(), null);
            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                GeneralUtil.unregisterSafely(getActivity(), otpReceiver);
            }
        });
    }

    /**
     * Only the first error is shown inline. validateAndSave shows all of them as toasts.
     */
    private void showFirstError(List<String> errors) {
        if (errors != null && errors.size() > 0)
            showError(errors.get(0));
    }

    /**
     * The number input class brings up a digit keyboard for both the phone number and the one-time
     * code.
     */
    private void setPhoneInputType(EditText editText) {
        int inputType = InputType.TYPE_CLASS_NUMBER;
        editText.setInputType(inputType);
    }

    /**
     * Toggles the progress view inside the dialog, which the input dialogs are expected to contain
     * under dialogProgressOnscreen.
     */
    private void setDialogProgress(Dialog dialog, boolean isProgress) {
        View progressBar = dialog.findViewById(R.id.dialogProgressOnscreen);
        progressBar.setVisibility(isProgress ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * A null text hides the dialog's error view and empties it. Any other text shows it.
     */
    private void showDialogError(Dialog dialog, String errorText) {
        dialog.findViewById(R.id.textError).setVisibility(errorText != null ? View.VISIBLE : View.GONE);
        ((TextView) dialog.findViewById(R.id.textError)).setText(errorText != null ? errorText : "");
    }

    /**
     * A null text hides the form's inline error. Otherwise the error is shown and the scroll is
     * handed to runOnUi.
     */
    private void showError(String errorText) {
        this.errorText.setVisibility(errorText != null ? View.VISIBLE : View.GONE);
        this.errorText.setText(errorText != null ? errorText : "");
        if (errorText != null) {
            // scroll down so the error line is visible
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    ((ScrollView) getView().findViewById(R.id.scroller))
                            .scrollTo(0, getView().findViewById(R.id.textError).getBottom());
                }
            });
        }
    }

    /**
     * Reads the widgets into a fresh ProfileForm and adds rules on top of the errors
     * populateToBean collects. Profiles of type "Real" must pick education and sex (id 0 means
     * unpicked), every profile must pick an introduction, a non-empty email must be valid, the
     * name must pass isArabicText, and for "Real" the family name must too.
     */
    private void validateAndSave() {
        showError(null);

        ProfileForm profileForm = new ProfileForm(getView());
        profileForm.populateToBean();

        // True only when the cached type is exactly "Real".
        boolean gullRegistration = profileSign.getType().equals("Real");

        if (gullRegistration && profileForm.getEducationListId() == 0)
            profileForm.getErrors().add(getString(R.string.empty_education));

        if (gullRegistration && profileForm.getSexId() == 0L)
            profileForm.getErrors().add(getString(R.string.empty_sex));

        if (profileForm.getIntrodcutionId() == 0L)
            profileForm.getErrors().add(getString(R.string.empty_introduction));

        // An empty email passes. A non-empty one such as "abc" fails EmailValidator and adds
        // msg_invalid_email.
        if (profileForm.getEmail() != null && !EmailValidator.getInstance().isValid(profileForm.getEmail()) && profileForm.getEmail() != null
                && profileForm.getEmail().length() > 0)
            profileForm.getErrors().add(getString(R.string.msg_invalid_email));

        if (profileForm.getName() != null && !GeneralUtil.isArabicText(profileForm.getName()))
            profileForm.getErrors().add(getString(R.string.invalid_name));

        if (profileForm.getFamily() != null && gullRegistration && !GeneralUtil.isArabicText(profileForm.getFamily()))
            profileForm.getErrors().add(getString(R.string.invalid_family));

        List<String> errors = profileForm.getErrors();

        // Any error toasts every message, shows the first inline and stops before a request is
        // made.
        if (errors != null && errors.size() > 0) {
            showFirstError(errors);
            for (String error : errors) {
                ToastUtils.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
            }
            return;
        }

        saveProfile(profileForm);
    }

    /**
     * Copies the validated form into a ReqSign and starts ApplyProfileTask.
     */
    private void saveProfile(ProfileForm profileForm) {
        if (!isAttached())
            return;

        ReqSign reqSign = new ReqSign();

        reqSign.setUserName(profileForm.getUsername());
        reqSign.setEmail(profileForm.getEmail());
        reqSign.setCellPhoneNo(profileForm.getMobileNo());
        reqSign.setFirstName(profileForm.getName());

        // The last name is set only when the form has one, which covers profiles whose family
        // field is hidden.
        if (profileForm.getFamily() != null)
            reqSign.setLastName(profileForm.getFamily());

        // Spinner ids index the parallel data arrays, so a sex id of 2 sends arr_sex_list_data[2]
        // rather than the shown label.
        reqSign.setSex(getResources().getStringArray(R.array.arr_sex_list_data)[profileForm.getSexId().intValue()]);
        reqSign.setEducation(getResources().getStringArray(R.array.arr_education_list_data)[profileForm.getEducationListId().intValue()]);
        reqSign.setIntroduction(getResources().getStringArray(R.array.arr_introduction_list_data)[profileForm.getIntrodcutionId().intValue()]);
        reqSign.setBirthDate(profileForm.getBirthDate());

        if (loadTask != null)
            loadTask.cancel(true);

        loadTask = new ApplyProfileTask(reqSign);
        loadTask.execute();
    }

    /**
     * Loads the profile, forcing a fetch only when retryPending is set, then clears that flag.
     */
    private void reloadProfile() {
        loadProfile(retryPending);
        retryPending = false;
    }

    /**
     * Shows the retry strip with the failed response. Tapping it hides the strip and reloads, and
     * each call replaces the earlier click listener.
     */
    public void showResult(SonSuccess sonSuccess) {
        showRetryStrip(true, sonSuccess);
        getView().findViewById(R.id.linRetryStrip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRetryStrip(false, null);
                reloadProfile();
            }
        });
    }

    /**
     * Pushes the cached profile into the form and sets up the edit icons. With no cached profile
     * it only hides the scroller.
     */
    private void bindProfileView() {
        if (!isAttached())
            return;

        View scroller = getView().findViewById(R.id.scroller);

        if (profileSign != null) {
            TextView birthDateLabelTextView = (TextView) getView().findViewById(R.id.textLabelBirthEditable);

            // The message view is shown only while the profile has no introduction stored.
            if (profileSign.getIntroduction() != null) {
                getView().findViewById(R.id.message).setVisibility(View.GONE);
            } else {
                getView().findViewById(R.id.message).setVisibility(View.VISIBLE);
            }

            ProfileForm profileForm = new ProfileForm(getView());

            profileForm.setEducationList(educationItems());
            profileForm.setIntrodcutionList(introductionItems());
            profileForm.setSexList(sexItems());

            // A missing birth date falls back to the current date.
            profileForm.setBirthDate(profileSign.getBirthDate() != null ? new Date(profileSign.getBirthDate()) : new Date());
            profileForm.setUsername(profileSign.getUserName());
            profileForm.setEmail(profileSign.getEmail());
            profileForm.setMobileNo(profileSign.getCellPhoneNo());
            profileForm.setName(profileSign.getFirstName());
            profileForm.setFamily(profileSign.getLastName());
            // Stored values are mapped back to positions in the data arrays. A value not found
            // there gives a null id.
            profileForm.setEducationListId(indexOf(profileSign.getEducation(), getResources().getStringArray(R.array.arr_education_list_data)));
            profileForm.setSexId(indexOf(profileSign.getSex(), getResources().getStringArray(R.array.arr_sex_list_data)));
            profileForm.setIntrodcutionId(indexOf(profileSign.getIntroduction(), getResources().getStringArray(R.array.arr_introduction_list_data)));

            profileForm.populateToView();

            // "Real" profiles show education, sex and family fields and a starred birth-date
            // label. Any other type hides those fields and relabels the date as the registration
            // date.
            if (profileSign.getType().equals("Real")) {
                getView().findViewById(R.id.linSpinEducation).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.linSpinSex).setVisibility(View.VISIBLE);

                getView().findViewById(R.id.linEditFamily).setVisibility(View.VISIBLE);

                birthDateLabelTextView.setText(R.string.birthdate_starred);
            } else {
                getView().findViewById(R.id.linSpinEducation).setVisibility(View.GONE);
                getView().findViewById(R.id.linSpinSex).setVisibility(View.GONE);

                getView().findViewById(R.id.linEditFamily).setVisibility(View.GONE);

                birthDateLabelTextView.setText(R.string.register_date_starred);
            }

            getView().findViewById(R.id.linEditPanel).setVisibility(View.VISIBLE);

            saveButton.setVisibility(View.VISIBLE);

            scroller.setVisibility(View.VISIBLE);

            // The number section is shown only when isMainMarket is false.
            if (!JHubApp.isMainMarket()) {

                getView().findViewById(R.id.linIrancell).setVisibility(View.VISIBLE);

                TextView editTelIrancell = (TextView) getView().findViewById(R.id.editTelIrancell);
                View.OnClickListener mtnEditBtnListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Dialog dialog = DialogPal.createInputTextDialog(getActivity(), new DialogCallback() {
                            @Override
                            public void onDialogResult(Dialog dialog, String resultText) {
                                // Re-entering the stored number does nothing and the dialog stays
                                // open. A value that fails isMobileNumber shows an error inside
                                // the dialog instead of registering.
                                if (!resultText.equals(profileSign.getMtnNum())) {
                                    if (GeneralUtil.isMobileNumber(resultText)) {
                                        registerDevice(dialog, resultText);
                                    } else {
                                        showDialogError(dialog, getString(R.string.msg_invalid_mobile_no));
                                    }
                                }
                            }
                        }, getString(R.string.enterYourMtnNo), getString(R.string.mtnConfirm));
                        dialog.show();

                        // Input is capped at 11 characters and starts as "09" with the cursor at
                        // the end, leaving room for 9 more digits.
                        InputFilter[] filterArray = new InputFilter[1];
                        filterArray[0] = new InputFilter.LengthFilter(11);
                        EditText editText = (EditText) dialog.findViewById(R.id.editInputText);
                        editText.setFilters(filterArray);
                        editText.setText("09");
                        editText.setSelection(editText.getText().length());
                        setPhoneInputType(editText);

                        // Starts the ping-based prefill, which cancels any task still running in
                        // loadTask.
                        fetchOtp(editText);

                    }
                };

                if (profileSign.getMtnNum() != null) {
                    editTelIrancell.setText(DeviceUtils.toPersianDigits(profileSign.getMtnNum()));
                } else {
                    editTelIrancell.setText(R.string.not_registered);
                }

                getView().findViewById(R.id.imgEditMtnNo).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.imgEditMtnNo).setOnClickListener(mtnEditBtnListener);

            }

            // The username edit icon works only when the profile is changeable; otherwise it is
            // hidden.
            if (profileSign.getChangeable()) {
                getView().findViewById(R.id.imgChangeUsername).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Dialog dialog = DialogPal.createInputTextDialog(getActivity(), new DialogCallback() {
                            @Override
                            public void onDialogResult(Dialog dialog, String resultText) {
                                // Requires a letter followed by 5 to 14 letters or digits, 6 to 15
                                // characters in all. "ab12cd" passes and "1abcde" fails. A null
                                // result takes the else branch and goes to changeUsername.
                                if (resultText != null && !resultText.matches("^[a-zA-Z][a-zA-Z0-9]{5,14}$")) {
                                    showDialogError(dialog, DeviceUtils.toPersianDigits(getString(R.string.msg_invalid_username)));
                                } else {
                                    changeUsername(dialog, resultText);
                                }
                            }
                        }, null, getString(R.string.change) + " " + getString(R.string.username));

                        String m = getString(R.string.youCan) + " " + getString(R.string.onlyForOneTime) + " "
                                + getString(R.string.changeYourUsername);

                        // Colors the onlyForOneTime part of the message. If youCan is 4 characters
                        // long, the span runs from 5, just past the joining space, to 5 plus the
                        // length of onlyForOneTime.
                        Spannable sb = new SpannableString(m);
                        int l = getString(R.string.youCan).length();
                        int m1 = l + 1;
                        int m2 = getString(R.string.onlyForOneTime).length();
                        int n = m1 + m2;

                        sb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.discount_color)), m1, n,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        ((TextView) dialog.findViewById(R.id.dialog_message)).setText(sb);

                        TextView inputFiledName = (TextView) dialog.findViewById(R.id.textInputFieldName);
                        inputFiledName.setVisibility(View.VISIBLE);
                        inputFiledName.setText(R.string.newUsername);

                        dialog.show();
                    }
                });
            } else {
                getView().findViewById(R.id.imgChangeUsername).setVisibility(View.GONE);
            }

            // Each of the three icons loads the settings for its channel key: "cloud", "telegram"
            // or "email".
            getView().findViewById(R.id.imgUserNameSetting).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadNotifSettings("cloud");
                }
            });

            getView().findViewById(R.id.imgTelegramSetting).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadNotifSettings("telegram");
                }
            });

            getView().findViewById(R.id.imgEmailSetting).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadNotifSettings("email");
                }
            });
        } else {
            // With no cached profile, the form remains hidden.
            scroller.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Handles only request code 1246, issued by RegisterDeviceTask.startRegistration.
     */
    @TargetApi(23)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1246) {
            // A denial with no rationale to show means the system will not prompt again, so
            // PermissionUtil.requestPermission is called with the explanation text under the same
            // code.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED
                    && !shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
                PermissionUtil.requestPermission(this, getString(R.string.phone_permission), 1246);
            } else {
                // A grant resumes the pending task through runUpdateDeviceInfo. A denial that can
                // still be asked again, or an empty result, calls startRegistration, which asks
                // once more.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (loadTask != null) {
                        ((RegisterDeviceTask) loadTask).runUpdateDeviceInfo();
                    }
                } else {
                    if (loadTask != null) {
                        ((RegisterDeviceTask) loadTask).startRegistration();
                    }
                }
            }
        }
    }

    /**
     * Handles returning under code 1246. It re-checks the permission, then resumes the pending
     * task or asks again, in the same way as onRequestPermissionsResult.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1246) {
            if (PermissionUtil.hasPermission(Manifest.permission.READ_PHONE_STATE)) {
                if (loadTask != null) {
                    ((RegisterDeviceTask) loadTask).runUpdateDeviceInfo();
                }
            } else {
                if (loadTask != null) {
                    ((RegisterDeviceTask) loadTask).startRegistration();
                }
            }
        }
    }

    /**
     * Clears the retry strip, then reloads with retryPending as the force flag.
     */
    @Override
    public void loadContent() {
        if (!isAttached())
            return;

        showRetryStrip(false, null);
        reloadProfile();
    }

    /**
     * Checks getView for null because task callbacks can arrive after the view is gone.
     */
    public void setProgressVisible(boolean visible) {
        if (getView() != null)
            getView().findViewById(R.id.progressOnscreen).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns null when detached. Otherwise it returns the ticket of the host activity, which must
     * be a ProfileSlidingTabsActivity. It is called from the tasks' background work.
     */
    protected String getSessionToken() {
        return !isAttached() ? null : ((ProfileSlidingTabsActivity) getActivity()).getTicket();
    }
}
