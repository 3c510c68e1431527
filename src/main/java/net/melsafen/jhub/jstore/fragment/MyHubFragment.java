/*
 * Builds the navigation drawer menu for the current user and routes taps on its entries to
 * activities, dialogs and background tasks. The menu is rebuilt from the AccountUtil account, the
 * `sign` profile and the merged `permissionList`; the last two are filled by LoadSignTask once a
 * ticket arrives through setTicket or reload. LoadUserDataTask reads an update count into cacheId,
 * which the list adapter displays. Sign loading, login-as-other and test install share the
 * currentTask slot, so starting one cancels the one before, and the phone-permission callbacks
 * resume whatever install task sits there. refreshView, run on every resume, replaces the list
 * adapter.
 */
package net.melsafen.jhub.jstore.fragment;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import app.http.HttpConnection;
import app.log.LoggerFactory;
import app.track.TrackedName;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonContent;
import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.json.SonPermissionList;
import net.melsafen.jhub.json.SonSign;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.json.SonWallet;
import net.melsafen.jhub.jstore.activity.AboutSlidingActivity;
import net.melsafen.jhub.jstore.activity.ChooseCouponActivity;
import net.melsafen.jhub.jstore.activity.CloudMessageActivity;
import net.melsafen.jhub.jstore.activity.DownloadListActivity;
import net.melsafen.jhub.jstore.activity.DrawerBaseActivity;
import net.melsafen.jhub.jstore.activity.MarkActivity;
import net.melsafen.jhub.jstore.activity.MyContentActivity;
import net.melsafen.jhub.jstore.activity.ProfileSlidingTabsActivity;
import net.melsafen.jhub.jstore.activity.PublishersActivity;
import net.melsafen.jhub.jstore.activity.RegisterCouponActivity;
import net.melsafen.jhub.jstore.activity.SettingsActivity;
import net.melsafen.jhub.jstore.activity.ShareContentActivity;
import net.melsafen.jhub.jstore.activity.SignInUpActivity;
import net.melsafen.jhub.listeners.PairCallback;
import net.melsafen.jhub.listeners.StringCallback;
import net.melsafen.jhub.service.ApiService;
import net.melsafen.jhub.service.JSonService;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.CloudMessagingHelper;
import net.melsafen.jhub.util.DialogPal;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.util.PermissionUtil;
import net.melsafen.jhub.util.SonSuccessTask;
import net.melsafen.jhub.views.StoreThumbView;
import net.melsafen.jhub.views.ToastUtils;
import net.melsafen.jhub.views.animatedExpandableList.AnimatedExpandableListView;
import net.melsafen.jhub.views.animatedExpandableList.DrawerListAdapter;

@TrackedName("MyHub")
public class MyHubFragment extends BaseFragment {

    /**
     * Used by the install and login-as-other paths to record input and device-info errors.
     */
    LoggerFactory.TagLogger logger = LoggerFactory.getInstance().getLogger("MyHubActivity");

    /**
     * Profile, wallets and credits of the current user. It stays null until LoadSignTask succeeds,
     * and until then buildMenuItems leaves out the wallet and credit rows.
     */
    private SonSign sign;
    /**
     * Merged app and market permissions. While it is null, buildMenuItems adds neither the
     * test-install and login-as-other rows nor the my-content entry.
     */
    private SonPermissionList permissionList;
    /**
     * Slot shared by sign loading, login-as-other and test install; each starter cancels the
     * current occupant before replacing it.
     */
    private SonSuccessTask<Object, Void, ? extends SonSuccess> currentTask;

    /**
     * Update count read in the background and handed to each new DrawerListAdapter. It is null
     * until LoadUserDataTask has run once.
     */
    private Integer cacheId;

    /**
     * Kept apart from currentTask so that refreshing the update count never cancels a sign load or
     * an install.
     */
    private SonSuccessTask<Void, Void, SonSuccess> userDataTask;
    /**
     * Session ticket passed to every ApiService call in this class; only setTicket assigns it.
     */
    private String ticket;

    /**
     * Reads the update count off the main thread. Success and failure both push cacheId into the
     * adapter, so whatever count was read is shown either way.
     */
    private class LoadUserDataTask extends SonSuccessTask<Void, Void, SonSuccess> {

        @Override
        protected SonSuccess doInBackground(Void... params) {
            // This field is written on the background thread and read on the main thread in
            // updateAdapterCache after the task completes.
            cacheId = JHubApp.me.getUpdateCount(false);
            return new SonSuccess();
        }

        @Override
        protected void onWarnings(List<String> warnings) {

        }

        @Override
        protected void onFailure(SonSuccess result) {
            // The fragment may have detached while the task ran, and getListView would then have
            // no view to search.
            if (!isAttached())
                return;

            updateAdapterCache();
        }

        @Override
        protected void onSuccess(SonSuccess result) {
            if (!isAttached())
                return;

            updateAdapterCache();
        }

    }

    /**
     * Fills the header from `sign`, so it must run only after LoadSignTask has set it and while
     * the view exists; refreshMenu is its only caller.
     */
    private void bindUserHeader() {
        TextView usernameTxt = (TextView) getView().findViewById(R.id.username);
        usernameTxt.setText(sign.getUserName());
        usernameTxt.setVisibility(View.VISIBLE);

        ImageView imgBadge = (ImageView) getView().findViewById(R.id.imgBadge);
        // The badge drawable is chosen from the user's points by GeneralUtil.getLevelBadge.
        imgBadge.setBackgroundResource(GeneralUtil.getLevelBadge(sign.getUserPoints()));
        imgBadge.setVisibility(View.VISIBLE);

        StoreThumbView thumb = (StoreThumbView) getView().findViewById(R.id.imgUserThumb);

        GeneralUtil.loadAvatar(sign.getProfileId(), thumb);
    }

    /**
     * The install task is created but not executed here. requestPhonePermission runs it at once if
     * READ_PHONE_STATE is held, otherwise it waits for the permission result callbacks, which find
     * it again through currentTask.
     */
    private void startInstall(Long firstId, Long secondId) {
        if (currentTask != null)
            currentTask.cancel(true);
        currentTask = new InstallTask(firstId, secondId);
        ((InstallTask) currentTask).requestPhonePermission();
    }

    private void handleChildClick(final DrawerListAdapter.ChildItem item) {
        // Child taps act after a 500 ms delay on the main looper. The isAttached check inside run
        // covers the fragment detaching during that wait.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isAttached())
                    return;
                handleMenuItem(item.getTitle());
            }
        }, 500);

    }

    private void handleGroupClick(final DrawerListAdapter.GroupItem item) {
        // Group taps act immediately. Expandable group titles match no branch in handleMenuItem
        // and appear in its keep-open list, so for them this does nothing beyond the expand or
        // collapse already done.
        handleMenuItem(item.getTitle());
    }

    /**
     * Assumes the host activity is a DrawerBaseActivity.
     */
    private void closeDrawer() {
        ((DrawerBaseActivity) getActivity()).toggleDrawer();
    }

    /**
     * Dispatches by comparing the tapped title with localized string resources, so the titles
     * built in buildMenuItems must come from the same resources. Branches either set `intent`,
     * launched at the end, or act directly through deep links, dialogs or helpers. The drawer then
     * closes unless the title is a group header or a balance row.
     */
    private void handleMenuItem(String title) {

        Intent intent = null;

        if (getString(R.string.update).equals(title)) {
            intent = new Intent(getActivity(), DownloadListActivity.class);
            // Opens the same activity as the downloads entry, with default_tab_index set to 1.
            intent.putExtra("default_tab_index", 1);
        } else if (getString(R.string.marked).equals(title)) {
            intent = new Intent(getActivity(), MarkActivity.class);
        } else if (getString(R.string.cloud_message).equals(title)) {
            intent = new Intent(getActivity(), CloudMessageActivity.class);
        } else if (getString(R.string.downloads_and_stuff)
                .equals(title)) {
            intent = new Intent(getActivity(), DownloadListActivity.class);
        } else if (getString(R.string.my_content).equals(title)) {
            intent = new Intent(getActivity(), MyContentActivity.class);
        } else if (getString(R.string.settings).equals(title)) {
            intent = new Intent(getActivity(), SettingsActivity.class);
        } else if (getString(R.string.parshub_comments).equals(title)) {
            try {
                // The app's own PackageInfo supplies versionCode. If the lookup throws
                // NameNotFoundException, the entry does nothing.
                PackageInfo pInfo = getActivity().getPackageManager()
                        .getPackageInfo(getActivity().getPackageName(), 0);

                GeneralUtil.openComments(getActivity(),
                        Long.valueOf(JHubApp.getMarketId()),
                        getString(R.string.app_name),
                        getActivity().getPackageName(), "APP",
                        (long) pInfo.versionCode);
            } catch (PackageManager.NameNotFoundException e) {
            }

        } else if (getString(R.string.contact_us).equals(title)) {
            try {
                PackageInfo pInfo = getActivity().getPackageManager()
                        .getPackageInfo(getActivity().getPackageName(), 0);

                GeneralUtil.openContactPublisher(getActivity(), Long.valueOf(JHubApp.getMarketId()),
                        getString(R.string.app_name), "APP", (long) pInfo.versionCode);
            } catch (PackageManager.NameNotFoundException e) {
            }
        } else if (getString(R.string.invite_to_parshub).equals(title)) {
            // Describes the app itself as a SonContent so the share screen can treat it like any
            // other content.
            SonContent content = new SonContent();
            content.setUuid(JHubApp.getMarketId());
            content.setVersionCode((long) GeneralUtil
                    .getVersionCode(JHubApp.me));
            content.setTitle(getString(R.string.app_name));

            intent = new Intent(getActivity(), ShareContentActivity.class);
            intent.putExtra("PARAM_CONTENT", content);
            intent.putExtra("PARAM_CONTENT_TYPE", "APP");

        } else if (getString(R.string.about_parshub).equals(title)) {
            intent = new Intent(getActivity(), AboutSlidingActivity.class);
        } else if (getString(R.string.publishers).equals(title)) {
            intent = new Intent(getActivity(), PublishersActivity.class);
        } else if (getString(R.string.my_profile).equals(title)) {
            intent = new Intent(getActivity(),
                    ProfileSlidingTabsActivity.class);
        } else if (getString(R.string.subs).equals(title)) {
            try {
                // Opens a deep link built from the schemeName resource. Any exception, such as no
                // activity handling the URI, is swallowed.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.schemeName) + "://menu/myprofile/subs")));
            } catch (Exception e) {
            }
        } else if (getString(R.string.buy_credit).equals(title)) {
            intent = new Intent(getActivity(), ChooseCouponActivity.class);
        } else if (getString(R.string.register_coupon).equals(title)) {
            intent = new Intent(getActivity(),
                    RegisterCouponActivity.class);
        } else if (getString(R.string.test_install).equals(title)) {
            // The dialog returns two strings. The first is required; the second may be empty,
            // which passes a null secondId. For example, "42" and "" call startInstall(42, null),
            // while non-numeric input throws and is logged.
            DialogPal.showUuidVersionInput(getActivity(), new PairCallback() {
                @Override
                public void onPair(String first, String second) {
                    if (first.length() > 0) {
                        try {
                            startInstall(Long.valueOf(first),
                                    second.length() > 0 ? Long.valueOf(second)
                                            : null);
                        } catch (Exception e1) {
                            logger.error("unable to get ContentType", e1);
                        }
                    }
                }
            });
        } else if (getString(R.string.login_as_other).equals(title)) {
            DialogPal.loginAsOther(getActivity(), new StringCallback() {
                @Override
                public void onResult(String value) {
                    // Empty input is ignored, so no task is started.
                    if (value.length() > 0)
                        loginAsOther(value);
                }
            });
        } else if (getString(R.string.sign_in_up).equals(title)) {
            intent = new Intent(getActivity(), SignInUpActivity.class);
        } else if (getString(R.string.signOutSystem).equals(title)) {
            // Sign-out runs from the dismiss listener passed to showAlert. The callback then calls
            // refreshView, which rebuilds the menu for the signed-out state.
            DialogPal.showAlert(getActivity(), getString(R.string.exit),
                    getString(R.string.confirm_signout),
                    getString(R.string.yes), getString(R.string.no),
                    new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            AccountUtil.signOutThenRequest(getActivity(),
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            refreshView();
                                        }
                                    }, getTicket());
                        }
                    }, null);

        }

        // Only the branches that set an intent launch an activity here.
        if (intent != null) {
            startActivity(intent);
        }

        // Group headers and balance rows keep the drawer open. Wallet rows are matched with
        // contains rather than equals.
        boolean doClose = true;
        if (getString(R.string.contact_parshub).equals(title)
                || getString(R.string.user_account).equals(title)
                || getString(R.string.parshub_cash).equals(title)
                || getString(R.string.installment_debait).equals(title)
                || title.contains(getString(R.string.rial_cash))) {
            doClose = false;
        }

        if (doClose) {
            closeDrawer();
        }
    }

    /**
     * Cancels whatever occupies currentTask, including a sign load in progress, before starting
     * the login task.
     */
    private void loginAsOther(String login) {

        if (currentTask != null)
            currentTask.cancel(true);

        currentTask = new LoginAsOtherTask(login);
        currentTask.execute();

    }

    /**
     * Fetches a sign for another user name using the current ticket. On success it signs out the
     * current account, then installs the returned one.
     */
    private class LoginAsOtherTask extends
            SonSuccessTask<Object, Void, SonSign> {

        private String login;

        public LoginAsOtherTask(String login) {
            this.login = login;
        }

        @Override
        protected void onWarnings(List<String> warnings) {

        }

        @Override
        protected void onFailure(final SonSign result) {
            // The error text is derived from the failed result by GeneralUtil.getErrorMessage.
            ToastUtils.makeText(getActivity(),
                    GeneralUtil.getErrorMessage(getActivity(), result),
                    Toast.LENGTH_SHORT).show();
        }

        @Override
        protected void onSuccess(final SonSign result) {
            // Both ticket and user name must be present; a result that lacks either is dropped
            // without any message.
            if (result.getTicket() != null && result.getUserName() != null) {
                AccountUtil.signOutThenRequest(getActivity(),
                        new Runnable() {
                            @Override
                            public void run() {
                                // The old user's permissions are replaced with a fresh list before
                                // the menu is rebuilt. The new account is added only after
                                // refreshView.
                                permissionList = new SonPermissionList();
                                refreshView();
                                AccountUtil.addAccount(result, null);
                            }
                        }, getTicket());
            }
        }

        @Override
        protected SonSign doInBackground(Object... params) {
            // Uses the current session's ticket, not the target user's, to request the other
            // user's sign.
            SonSign sonSign = ApiService.getInstance().getSignByUser(
                    getTicket(), login);
            return sonSign;
        }
    }

    /**
     * Runs in two modes. Executed with no parameters, it only loads the item. Executed through
     * updateDeviceInfo, it first reports device info, then loads the item.
     */
    private class InstallTask extends SonSuccessTask<Object, Void, SonItem> {

        private Long firstId;
        private Long secondId;

        public InstallTask(final Long firstId, final Long secondId) {
            this.firstId = firstId;
            this.secondId = secondId;
        }

        /**
         * When READ_PHONE_STATE is missing, it requests it with a rationale under request code
         * 2544. The result arrives in onRequestPermissionsResult or onActivityResult, which call
         * back into this task. When the permission is already held, it executes in the item-only
         * mode.
         */
        public void requestPhonePermission() {

            if (!PermissionUtil.hasPermission(Manifest.permission.READ_PHONE_STATE)) {
                PermissionUtil.requestPermissionWithRationale(MyHubFragment.this,
                        Manifest.permission.READ_PHONE_STATE,
                        getString(R.string.phone_permission),
                        2544);
            } else {
                execute();
            }

        }

        @Override
        protected void onWarnings(final List<String> warnings) {

        }

        @Override
        protected void onFailure(final SonItem result) {
            ToastUtils.makeText(getActivity(),
                    GeneralUtil.getErrorMessage(getActivity(), result),
                    Toast.LENGTH_SHORT).show();
        }

        /**
         * The marker string selects the device-info branch in doInBackground.
         */
        public void updateDeviceInfo() {
            execute("UpdateDeviceInfo");
        }

        @Override
        protected void onSuccess(final SonItem result) {
            // The returned content type decides which content screen the intent opens for firstId
            // and secondId.
            Intent intent = GeneralUtil.createContentIntent(getActivity(),
                    result.getContentType(), firstId, secondId,
                    null, null, null, null, null, null, null, null);
            GeneralUtil.startActivityWithTransition(getActivity(), intent, null);
        }

        @Override
        protected SonItem doInBackground(final Object... params) {
            //if update_DeviceInfo
            if (params != null && params.length > 0 && params[0] != null &&
                    params[0].equals("UpdateDeviceInfo")) {

                SonSuccess successResult = ApiService.getInstance().updateDeviceInfo(getTicket());

                // A non-zero error code ends the task early. A Gson round-trip copies same-named
                // fields such as the error code into a SonItem, the task's result type. For
                // example, error code 5 comes back as a SonItem carrying 5.
                if (successResult.getErrorCode() != null && successResult.getErrorCode() != 0) {
                    logger.info("update device info error code is  " + successResult.getErrorCode());
                    String json = JSonService.getGson().toJson(successResult);
                    return JSonService.getGson().fromJson(json, SonItem.class);
                }

                // After a successful device-info update, cookies are cleared and cloud messaging
                // registration is restarted, before the item lookup below.
                AccountUtil.clearSessionCookies();
                HttpConnection.clearCookies();
                CloudMessagingHelper.registerAsync();

            }

            // Both modes end here. secondId may be null when the dialog's second field was empty.
            return ApiService.getInstance().getItemById(firstId, secondId);
        }
    }

    /**
     * Looks the list up on each call, so it requires the fragment's view to exist.
     */
    private AnimatedExpandableListView getListView() {
        return (AnimatedExpandableListView) getView().findViewById(
                R.id.listDrawer);
    }

    /**
     * List order is drawer order: updates, marked, cloud messages, downloads, optional my content,
     * publishers, settings, the contact group, then either the account group or a sign-in entry.
     */
    private List<DrawerListAdapter.GroupItem> buildMenuItems() {

        List<DrawerListAdapter.GroupItem> list = new ArrayList<>();

        // updates
        DrawerListAdapter.GroupItem ui = new DrawerListAdapter.GroupItem();
        ui.setIconRes(R.drawable.ic_update_black);
        ui.setTitle(getString(R.string.update));
        ui.setExpandable(false);
        list.add(ui);

        // marked
        ui = new DrawerListAdapter.GroupItem();
        ui.setIconRes(R.drawable.ic_bookmark_black);
        ui.setTitle(getString(R.string.marked));
        ui.setExpandable(false);
        list.add(ui);

        // cloud messages
        ui = new DrawerListAdapter.GroupItem();
        ui.setIconRes(R.drawable.ic_cloud_queue_black);
        ui.setTitle(getString(R.string.cloud_message));
        ui.setExpandable(false);
        list.add(ui);

        // downloads
        ui = new DrawerListAdapter.GroupItem();
        ui.setIconRes(R.drawable.ic_file_download_black);
        ui.setTitle(getString(R.string.downloads_and_stuff));
        ui.setExpandable(false);
        list.add(ui);

        // my content
        if (getString(R.string.marketId).equals("2") && AccountUtil.getAccount() != null
                && permissionList != null
                && permissionList.hasPermission("net.melsafen.seller.login")) {
            ui = new DrawerListAdapter.GroupItem();
            ui.setIconRes(R.drawable.ic_unarchive_black);
            ui.setTitle(getString(R.string.my_content));
            ui.setExpandable(false);
            list.add(ui);
        }

        // publishers
        ui = new DrawerListAdapter.GroupItem();
        ui.setIconRes(R.drawable.ic_business_black);
        ui.setTitle(getString(R.string.publishers));
        ui.setExpandable(false);
        list.add(ui);

        // settings
        ui = new DrawerListAdapter.GroupItem();
        ui.setIconRes(R.drawable.ic_settings_black);
        ui.setTitle(getString(R.string.settings));
        ui.setExpandable(false);
        list.add(ui);

        // contact section
        ui = new DrawerListAdapter.GroupItem();
        ui.setIconRes(R.drawable.ic_logo_black);
        ui.setTitle(getString(R.string.contact_parshub));
        ui.getChildren().add(
                new DrawerListAdapter.ChildItem(
                        getString(R.string.parshub_comments)));
        ui.getChildren().add(
                new DrawerListAdapter.ChildItem(getString(R.string.contact_us)));
        ui.getChildren().add(
                new DrawerListAdapter.ChildItem(
                        getString(R.string.invite_to_parshub)));
        ui.getChildren().add(
                new DrawerListAdapter.ChildItem(
                        getString(R.string.about_parshub)));

        list.add(ui);

        // user account section
        if (AccountUtil.getAccount() != null) {
            ui = new DrawerListAdapter.GroupItem();
            ui.setIconRes(R.drawable.ic_account_circle_black);
            ui.setTitle(getString(R.string.user_account));

            DrawerListAdapter.ChildItem profileItem = new DrawerListAdapter.ChildItem(
                    getString(R.string.my_profile));
            ui.getChildren().add(profileItem);

            // Wallet and credit rows depend on `sign`, which exists only after a successful
            // LoadSignTask.
            if (sign != null) {

                if (sign.getWallets() != null && sign.getWallets().size() > 0) {
                    // Adds one row per wallet, each titled with rial_cash. handleMenuItem
                    // recognizes these rows by that substring.
                    for (SonWallet wallet : sign.getWallets()) {
                        DrawerListAdapter.ChildItem walletItem = new DrawerListAdapter.ChildItem(getString(R.string.rial_cash),
                                getString(R.string.toman), wallet);
                        ui.getChildren().add(walletItem);
                    }
                }

                DrawerListAdapter.ChildItem childItem = new DrawerListAdapter.ChildItem(
                        getString(R.string.parshub_cash),
                        getString(R.string.darik), 1, sign.getDericCredit());
                ui.getChildren().add(childItem);

                // The installment-debit row appears only when JHubApp.isMainMarket() returns
                // false.
                if (!JHubApp.isMainMarket()) {
                    childItem = new DrawerListAdapter.ChildItem(getString(R.string.installment_debait),
                            getString(R.string.toman), 10, sign.getInstallmentDebit());
                    ui.getChildren().add(childItem);
                }

            }

            DrawerListAdapter.ChildItem subsItem = new DrawerListAdapter.ChildItem(
                    getString(R.string.subs));
            ui.getChildren().add(subsItem);

            DrawerListAdapter.ChildItem buyCreditItem = new DrawerListAdapter.ChildItem(
                    getString(R.string.buy_credit));
            ui.getChildren().add(buyCreditItem);

            DrawerListAdapter.ChildItem registerCouponItem = new DrawerListAdapter.ChildItem(
                    getString(R.string.register_coupon));
            ui.getChildren().add(registerCouponItem);

            // permission-gated items
            if (permissionList != null) {

                if (permissionList.hasPermission("net.melsafen.jhub.client.testapp")) {
                    DrawerListAdapter.ChildItem testItem = new DrawerListAdapter.ChildItem(
                            getString(R.string.test_install));
                    ui.getChildren().add(testItem);
                }

                if (permissionList
                        .hasPermission("net.melsafen.jhub.client.loginasother")) {
                    DrawerListAdapter.ChildItem loginAsItem = new DrawerListAdapter.ChildItem(
                            getString(R.string.login_as_other));
                    ui.getChildren().add(loginAsItem);
                }

            }

            // Sign-out is always the last child of the account group.
            DrawerListAdapter.ChildItem signOuItem = new DrawerListAdapter.ChildItem(
                    getString(R.string.signOutSystem));
            ui.getChildren().add(signOuItem);

            list.add(ui);

        } else {
            ui = new DrawerListAdapter.GroupItem();
            ui.setIconRes(R.drawable.ic_assignment_ind_black);
            ui.setTitle(getString(R.string.sign_in_up));
            ui.setExpandable(false);
            list.add(ui);
        }

        return list;
    }

    /**
     * Each call installs listeners and a brand-new adapter seeded with the current cacheId.
     * Because refreshView calls it on every resume, expanded state is lost on each return to the
     * fragment.
     */
    private void setupListView() {

        getListView().setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(final ExpandableListView parent, final View v, final int groupPosition, final long id) {
                // We call collapseGroupWithAnimation(int) and
                // expandGroupWithAnimation(int) to animate group
                // expansion/collapse.

                ImageView imgCollapse = (ImageView) v.findViewById(R.id.imgCollpase);
                ImageView imgExpand = (ImageView) v.findViewById(R.id.imgExpand);

                // Expansion and collapse go through the animated methods, and the two arrow images
                // are swapped to match the new state.
                if (getListView().isGroupExpanded(groupPosition)) {
                    getListView().collapseGroupWithAnimation(
                            groupPosition);
                    imgCollapse.setVisibility(View.VISIBLE);
                    imgExpand.setVisibility(View.GONE);
                } else {
                    getListView().expandGroupWithAnimation(
                            groupPosition);
                    if (imgCollapse != null) {
                        imgCollapse.setVisibility(View.GONE);
                        imgExpand.setVisibility(View.VISIBLE);
                    }
                }

                // After toggling, the tapped group is looked up from the adapter and forwarded to
                // handleGroupClick.
                DrawerListAdapter adapter = (DrawerListAdapter) parent
                        .getExpandableListAdapter();
                DrawerListAdapter.GroupItem item = adapter
                        .getGroupItem(groupPosition);
                handleGroupClick(item);

                // Returning true consumes the click, so ExpandableListView does not apply its own
                // expand or collapse on top of the animated one.
                return true;
            }
        });

        getListView().setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(final ExpandableListView parent, final View v,
                                        final int groupPosition, final int childPosition, final long id) {

                DrawerListAdapter adapter = (DrawerListAdapter) parent
                        .getExpandableListAdapter();

                DrawerListAdapter.ChildItem item = adapter
                        .getChildItem(groupPosition, childPosition);
                handleChildClick(item);
                // Returning false leaves the child click to the list's default handling.
                return false;
            }
        });

        DrawerListAdapter adapter = new DrawerListAdapter(cacheId);
        adapter.setGroups(buildMenuItems());
        getListView().setAdapter(adapter);

        // Notifies the adapter once the groups are in place.
        adapter.notifyDataSetChanged();
    }

    /**
     * Unlike setupListView, this keeps the existing adapter and only swaps its groups. It requires
     * setupListView to have installed an adapter and `sign` to be set for bindUserHeader.
     */
    private void refreshMenu() {
        DrawerListAdapter adapter = (DrawerListAdapter) getListView()
                .getExpandableListAdapter();
        adapter.setGroups(buildMenuItems());

        adapter.notifyDataSetChanged();

        bindUserHeader();
    }

    /**
     * Cancels a previous count load, so only the latest one writes cacheId into the adapter.
     */
    private void loadUserData() {
        if (userDataTask != null)
            userDataTask.cancel(true);
        userDataTask = new LoadUserDataTask();
        userDataTask.execute();
    }

    /**
     * Pushes cacheId into the current adapter. If setupListView later creates a new adapter, that
     * adapter receives the same value through its constructor.
     */
    private void updateAdapterCache() {

        ((DrawerListAdapter) getListView().getExpandableListAdapter())
                .setUpdateCount(cacheId);
        ((DrawerListAdapter) getListView().getExpandableListAdapter())
                .notifyDataSetChanged();

    }

    /**
     * Cancels whatever occupies currentTask, including a pending install, before starting a new
     * sign load.
     */
    private void loadSignAndPermissions() {
        if (currentTask != null)
            currentTask.cancel(true);
        currentTask = new LoadSignTask();
        currentTask.execute();
    }

    /**
     * Loads the app and market permission lists, then the user's sign info, all with the current
     * ticket.
     */
    private class LoadSignTask extends
            SonSuccessTask<Object, Void, SonSign> {

        // Built off the main thread and handed to permissionList on the main thread.
        private SonPermissionList loadedPermissions;

        @Override
        protected void onWarnings(List<String> warnings) {

        }

        @Override
        protected void onFailure(SonSign result) {
            // Permissions are applied even when the sign request fails, because they come from
            // separate calls.
            if (loadedPermissions != null)
                permissionList = loadedPermissions;
        }

        @Override
        protected void onSuccess(SonSign result) {
            // Permissions are stored before the attachment check, so a later menu build uses them
            // even if this result arrives after detachment.
            if (loadedPermissions != null)
                permissionList = loadedPermissions;
            if (!isAttached())
                return;

            sign = result;
            refreshMenu();
        }

        @Override
        protected SonSign doInBackground(Object... params) {

            SonPermissionList appPermissions = ApiService.getInstance()
                    .getPermissionList(getTicket());
            SonPermissionList marketPermissions = ApiService.getInstance()
                    .getPermissions(getTicket());

            // The merged list is created only when at least one source returned permissions. For
            // example, app ["a"] with a null market list gives ["a"]. Two null lists leave
            // loadedPermissions null, and permissionList keeps its old value.
            boolean nullPermission = appPermissions
                    .getPermissions() == null
                    && marketPermissions.getPermissions() == null;
            SonPermissionList newList = null;
            if (!nullPermission) {
                newList = new SonPermissionList();
                newList.setPermissions(new ArrayList<String>());
            }
            if (appPermissions.getPermissions() != null) {
                newList.getPermissions().addAll(
                        appPermissions.getPermissions());
            }

            if (marketPermissions.getPermissions() != null) {
                newList.getPermissions().addAll(
                        marketPermissions.getPermissions());
            }
            loadedPermissions = newList;


            // The sign info is requested last, after both permission calls have finished.
            return ApiService.getInstance().getSignInfo(getTicket());
        }
    }

    /**
     * A ticket triggers a sign and permission load only while an account exists; passing null just
     * clears the stored ticket.
     */
    public void setTicket(String ticket) {
        this.ticket = ticket;

        if (AccountUtil.getAccount() != null && ticket != null) {
            loadSignAndPermissions();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // On request code 2544 it checks whether READ_PHONE_STATE is now held. If so, the install
        // continues in device-info mode; otherwise the rationale request is repeated.
        if (requestCode == 2544) {
            if (currentTask == null)
                return;

            if (PermissionUtil.hasPermission(Manifest.permission.READ_PHONE_STATE)) {
                if (currentTask != null)
                    ((InstallTask) currentTask).updateDeviceInfo();
                return;
            }

            ((InstallTask) currentTask).requestPhonePermission();
        } else if (requestCode == 1246) {
            // Request code 1246 always repeats the phone-permission request for the pending
            // install.
            if (currentTask == null)
                return;

            ((InstallTask) currentTask).requestPhonePermission();

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.my_hub_fragment, container, false);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // A denial with no rationale to show means the user declined future prompts. In that case
        // PermissionUtil.requestPermission takes over under the same code 2544.
        if (requestCode == 2544) {
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_DENIED &&
                    !shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
                PermissionUtil.requestPermission(this,
                        getString(R.string.phone_permission),
                        2544);
                return;
            }

            // A grant continues the pending install with the device-info step first.
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (currentTask != null)
                    ((InstallTask) currentTask).updateDeviceInfo();
                return;

            }

            // Anything else, such as an empty grantResults array from a cancelled prompt, repeats
            // the rationale request while an install is pending.
            if (currentTask == null)
                return;

            ((InstallTask) currentTask).requestPhonePermission();

        } else if (requestCode == 1246) {
            if (currentTask == null)
                return;

            ((InstallTask) currentTask).requestPhonePermission();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuilds the header and menu on every return to the fragment, so account changes made in
        // other screens appear.
        refreshView();
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // Installs the adapter before the header is filled, so later refreshMenu and
        // updateAdapterCache calls find one.
        setupListView();

        // Until LoadSignTask delivers a sign, the header shows the account name held by
        // AccountUtil.
        if (AccountUtil.getAccount() != null) {
            getView().findViewById(R.id.usernameLinear).setVisibility(
                    View.VISIBLE);
            getView().findViewById(R.id.username).setVisibility(View.VISIBLE);
            ((TextView) getView().findViewById(R.id.username)).setText(AccountUtil
                    .getAccount().name);
        } else {
            ((TextView) getView().findViewById(R.id.username)).setText("");
            getView().findViewById(R.id.username).setVisibility(View.GONE);
            getView()
                    .findViewById(R.id.usernameLinear)
                    .setVisibility(View.GONE);
        }

        // Tapping the user section closes the drawer and opens the profile screen.
        getView().findViewById(R.id.linUsernameSection).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        closeDrawer();
                        startActivity(new Intent(getActivity(),
                                ProfileSlidingTabsActivity.class));
                    }
                });

    }

    /**
     * Read by every ApiService call in this class, including those made from background threads.
     */
    public String getTicket() {
        return ticket;
    }

    /**
     * Collapses every group, then cancels currentTask, which also aborts a sign load or install in
     * progress.
     */
    public void collapseAll() {

        // collapse all
        ExpandableListAdapter adapter = getListView().getExpandableListAdapter();
        if (adapter != null) {
            // Reads the group count from the adapter on each loop pass.
            for (int i = 0; i < getListView().getExpandableListAdapter().getGroupCount(); i++) {
                getListView().collapseGroup(i);
            }
        }

        if (currentTask != null)
            currentTask.cancel(true);
    }

    public void reload() {

        // Updates the header and menu at once from what is already known, before the refreshed
        // data arrives.
        refreshView();

        // refresh data
        loadUserData();

        // refresh api result
        if (AccountUtil.getAccount() != null && ticket != null) {
            // The API reload needs both an account and a ticket, the same condition setTicket
            // checks.
            loadSignAndPermissions();
        }

    }

    /**
     * Refreshes the header and replaces the menu adapter. Rows that depend on `sign` reflect
     * whatever the field holds at this moment.
     */
    public void refreshView() {

        if (!isAttached())
            return;

        boolean signedIn = AccountUtil.getAccount() != null;

        // INVISIBLE, unlike GONE in onViewCreated, keeps the header's layout space while signed
        // out.
        getView().findViewById(R.id.usernameLinear).setVisibility(
                signedIn ? View.VISIBLE : View.INVISIBLE);

        if (!signedIn) {
            // Signed out, the badge, name and avatar are cleared so the previous user's header
            // does not remain.
            getView().findViewById(R.id.imgBadge).setBackgroundResource(0);
            ((TextView) getView().findViewById(R.id.username))
                    .setText("");
            StoreThumbView thumb = (StoreThumbView) getView().findViewById(R.id.imgUserThumb);
            thumb.setImageDrawable(null);
            thumb.postInvalidate();
        }

        setupListView();


    }

}
