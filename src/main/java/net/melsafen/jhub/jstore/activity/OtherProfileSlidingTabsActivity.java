/*
 * Shows another user's profile: initViews reads the profileId extra and hides the header, and
 * loadAccount runs ProfileLoadTask to fetch that account in the background. On success showProfile
 * fills the header with name, avatar, level badge and follower counts, and picks the follow or
 * delete button from the logged-in user and the followship state. Each button's
 * FollowButtonListener runs a follow or unfollow task, and a successful task reloads the account
 * with refreshing set, which redraws the header through showProfile. A six-page adapter builds one
 * fragment per tab, each given its position and profileId.
 */
package net.melsafen.jhub.jstore.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.log.LoggerFactory;
import app.track.TrackedName;
import app.util.DeviceUtils;
import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonAccount;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.jstore.fragment.BoughtOtherProfileFragment;
import net.melsafen.jhub.jstore.fragment.FollowersOtherProfileFragment;
import net.melsafen.jhub.jstore.fragment.FollowingOtherProfileFragment;
import net.melsafen.jhub.jstore.fragment.OtherProfileCommentsFragment;
import net.melsafen.jhub.jstore.fragment.OtherProfileRequestFragment;
import net.melsafen.jhub.jstore.fragment.WikiesOtherProfileFragment;
import net.melsafen.jhub.service.ApiService;
import net.melsafen.jhub.service.JhubApi;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.DialogPal;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.util.SonSuccessTask;
import net.melsafen.jhub.views.SVFloatingActionButton;
import net.melsafen.jhub.views.StoreThumbView;

@TrackedName("OtherProfile")
public class OtherProfileSlidingTabsActivity extends ProfileSlidingTabsActivity implements AuthTokenListener {

    private long profileId;

    public OtherProfileSlidingTabsActivity() {
        LoggerFactory.getInstance().getLogger("ProfileSlidingTabsActivity");
    }

    /**
     * Background load of the account for profileId. The refreshing flag set at construction
     * decides whether a result redraws the header in place or is handed to onAccountLoaded.
     */
    private class ProfileLoadTask extends SonSuccessTask<Void, Void, SonAccount> {

        private Boolean refreshing;

        public ProfileLoadTask(Boolean refreshing) {
            super();
            this.refreshing = refreshing;
        }

        @Override
        protected SonAccount doInBackground(Void... sonGameInstallations) {
            JhubApi apiService = ApiService.getInstance();
            // Uses the current ticket and the profileId read in initViews, which is 0 when the
            // intent had no "profileId" extra.
            return apiService.getAccountById(getTicket(), Long.valueOf(profileId));
        }

        /**
         * Warnings are ignored here, so they cause no change on screen.
         */
        @Override
        protected void onWarnings(List<String> messages) {

        }

        @Override
        protected void onFailure(SonAccount account) {
            // Skips all view work once the activity is finishing, since the result can arrive
            // after the user has left.
            if (isFinishing()) {
                return;
            }

            // A failed result shows the retry strip with the same refreshing flag. The loading
            // state is cleared on both the success and the failure path.
            showRetryStrip(refreshing, account);
            setLoading(false);
        }

        @Override
        protected void onSuccess(SonAccount account) {
            if (isFinishing()) {
                return;
            }
            // refreshing is true when the load comes from refreshProfile after a follow action, so
            // only the header is rebuilt; the first load goes through onAccountLoaded instead.
            if (refreshing) {
                showProfile(account);
            } else {
                onAccountLoaded(account);
            }
            setLoading(false);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so loading is shown before the request
            // starts.
            setLoading(true);
        }

    }

    @Override
    public void loadAccount(boolean refreshing) {
        // Hides the retry strip from any earlier failed load before retrying.
        setRetryVisible(false, null);

        // Cancels a load still in flight, so loadTask refers only to the newest request.
        if (loadTask != null)
            loadTask.cancel(true);
        loadTask = new ProfileLoadTask(refreshing);
        loadTask.execute();
    }

    /**
     * Null until the first loadAccount call.
     */
    ProfileLoadTask loadTask;


    @Override
    public void showProfile(SonAccount account) {
        findViewById(R.id.btnPropose).setVisibility(View.VISIBLE);
        TextView textTitle = (TextView) findViewById(R.id.textTitle);
        textTitle.setText(getString(R.string.user_profile) + " " + account.getUserName());
        TextView textUserName = (TextView) findViewById(R.id.profileUserName);
        textUserName.setText(account.getUserName());

        StoreThumbView imgUserThumb = (StoreThumbView) findViewById(R.id.imgUserThumb);
        GeneralUtil.loadAvatar(account.getProfileId(), imgUserThumb);

        ImageView imgBadge = (ImageView) findViewById(R.id.imgBadge);
        imgBadge.setBackgroundResource(GeneralUtil.getLevelBadge(account.getXp()));

        TextView textFollowerNum = (TextView) findViewById(R.id.follower_num);
        TextView textFollowingNum = (TextView) findViewById(R.id.following_num);

        // Both counts are converted with DeviceUtils.toPersianDigits before display.
        textFollowerNum.setText(DeviceUtils.toPersianDigits(String.valueOf(account.getFlwrCount())));
        textFollowingNum.setText(DeviceUtils.toPersianDigits(String.valueOf(account.getFlngCount())));

        final Button btnFollow = (Button) findViewById(R.id.btnOtherFollow);
        final Button btnDelete = (Button) findViewById(R.id.btnOtherDelete);
        final Button btnPhoto = (Button) findViewById(R.id.btnEditAvatar);
        final View layProgress = findViewById(R.id.progressInline);

        // The edit-avatar button is always hidden on another user's profile.
        btnPhoto.setVisibility(View.GONE);
        if (AccountUtil.getAccount() != null) {
            // The user is viewing their own profile when the names match ignoring case, after
            // trimming the local account name; then the whole button row is hidden.
            if (account.getUserName().equalsIgnoreCase(AccountUtil.getAccount().name.trim())) {
                findViewById(R.id.linButtonsProgress).setVisibility(View.INVISIBLE);
            } else {
                // No followship shows Follow. A state of ACCEPTED or REQUESTED shows the delete
                // button, so a pending request can also be withdrawn. Any other state hides the
                // row.
                if (account.getFollowship() == null) {
                    btnFollow.setVisibility(View.VISIBLE);
                    btnDelete.setVisibility(View.GONE);
                } else if (account.getFollowship().getState().equals("ACCEPTED")
                        || account.getFollowship().getState().equals("REQUESTED")) {
                    btnFollow.setVisibility(View.GONE);
                    btnDelete.setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.linButtonsProgress).setVisibility(View.INVISIBLE);
                }
            }

        } else {
            // if profile is not loggedIn then show the follow button
            btnFollow.setVisibility(View.VISIBLE);
            btnDelete.setVisibility(View.GONE);
        }

        // Both listeners are rebuilt on every showProfile, so they capture the latest account and
        // its followship. Code 1000 means follow and 1001 means delete, and both share the one
        // inline progress view.
        FollowButtonListener flwListener = new FollowButtonListener(1000, account, btnFollow, layProgress);
        btnFollow.setOnClickListener(flwListener);

        FollowButtonListener dltListener = new FollowButtonListener(1001, account, btnDelete, layProgress);
        btnDelete.setOnClickListener(dltListener);

        // lin0 stays hidden from initViews until the first profile has been drawn.
        findViewById(R.id.lin0).setVisibility(View.VISIBLE);
    }

    @Override
    public void reloadProfile() {
        // Logged in, the parent reload runs; otherwise the parent token callback is called with a
        // null token.
        if (AccountUtil.getAccount() != null)
            super.reloadProfile();
        else
            super.onTokenReceived(null);
    }

    /**
     * Click handler for one action on one account. pendingTask keeps the last task this listener
     * created, so a new click can cancel it.
     */
    protected class FollowButtonListener implements View.OnClickListener {

        private int action;
        final SonAccount account;
        private final View button;
        private final View progressView;
        private FollowActionTask pendingTask;

        public FollowButtonListener(int action, SonAccount account, View button, View progressView) {
            this.action = action;
            this.account = account;
            this.button = button;
            this.progressView = progressView;
        }


        /**
         * Inner class of the listener, so each task drives its own listener's button and progress
         * view. Subclasses only supply the network call in doInBackground.
         */
        protected abstract class FollowActionTask
                extends SonSuccessTask<Void, Void, SonSuccess> {

            @Override
            protected void onWarnings(List<String> errorCode) {

            }

            @Override
            protected void onFailure(SonSuccess success) {
                showProgress(false);
                // Only error code 184 shows an alert with the server's errorDetail. Every other
                // failure calls onFollowDone, which is empty here, so the button simply reappears.
                if (success.getErrorCode() == 184) {
                    DialogPal.showAlert(OtherProfileSlidingTabsActivity.this,
                            getString(R.string.follow), success.getErrorDetail());
                } else {
                    onFollowDone();
                }
            }

            @Override
            protected void onSuccess(SonSuccess success) {
                showProgress(false);
                // A success reloads the account so the button state and counts reflect the new
                // followship.
                refreshProfile();
            }

            @Override
            protected void onPreExecute() {
                showProgress(true);
            }

        }

        protected void onFollowDone() {

        }

        /**
         * INVISIBLE rather than GONE keeps the button's space in the layout while the progress
         * view is shown.
         */
        protected void showProgress(boolean loading) {
            progressView.setVisibility(loading ? View.VISIBLE : View.GONE);
            button.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
        }

        protected void refreshProfile() {
            // Hides the retry strip and then calls loadAccount(true); its ProfileLoadTask ends in
            // showProfile.
            findViewById(R.id.linRetryStrip).setVisibility(View.GONE);
            OtherProfileSlidingTabsActivity.this.loadAccount(true);
        }

        @Override
        public void onClick(View v) {
            if (AccountUtil.getAccount() != null) {
                // Cancels an earlier task from this listener before a new one replaces it.
                if (pendingTask != null) {
                    pendingTask.cancel(true);
                }

                // Only the two codes passed in showProfile are handled.
                switch (action) {
                    case 1000:
                        pendingTask = new FollowRequestTask(this);
                        break;
                    case 1001:
                        pendingTask = new UnfollowTask(this);
                        break;
                }

                if (action == 1001) {
                    // Deleting first asks for confirmation. The task is executed from the dismiss
                    // listener given to DialogPal.showAlert, not at click time.
                    DialogPal.showAlert(OtherProfileSlidingTabsActivity.this,
                            getString(R.string.delete), getString(R.string.ask_delete_following), getString(R.string.delete),
                            getString(R.string.cancel),
                            new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    pendingTask.execute();
                                }
                            }, null);
                } else {
                    pendingTask.execute();
                }
            } else {
                // Without a logged-in account, no request is made and authentication is started
                // instead.
                ticketHolder.startAuthentication();
            }
        }


    }

    /**
     * Sends a follow request for the account's profile id.
     */
    private class FollowRequestTask extends FollowButtonListener.FollowActionTask {

        private final FollowButtonListener listener;

        public FollowRequestTask(FollowButtonListener listener) {
            // Qualified superclass constructor call: FollowActionTask is an inner class of
            // FollowButtonListener, so it needs an enclosing listener instance. Binding it to this
            // listener makes showProgress act on that listener's button.
            listener.super();
            this.listener = listener;
        }

        @Override
        protected SonSuccess doInBackground(Void... Void) {
            JhubApi apiService = ApiService.getInstance();
            return apiService.follow(getTicket(), listener.account.getProfileId());
        }
    }

    /**
     * Removes the follow relation. It passes the followship id rather than the profile id.
     */
    private class UnfollowTask extends FollowButtonListener.FollowActionTask {

        private final FollowButtonListener listener;

        public UnfollowTask(FollowButtonListener listener) {
            listener.super();
            this.listener = listener;
        }

        @Override
        protected SonSuccess doInBackground(Void... v) {
            JhubApi apiService = ApiService.getInstance();
            // The delete button is made visible only when the account has a followship, which this
            // call reads.
            return apiService.removeFollower(getTicket(), listener.account.getFollowship().getId());
        }
    }

    @Override
    protected PagerAdapter createPagerAdapter() {
        return new ProfilePagerAdapter(getSupportFragmentManager());

    }

    @Override
    protected void initViews() {
        // A missing extra leaves profileId at 0.
        profileId = getIntent().getLongExtra("profileId", 0);
        setContentView(R.layout.other_profile_slidingtabs_activity);
        // The header block, pager and tabs start hidden. showProfile makes lin0 visible once data
        // arrives.
        findViewById(R.id.lin0).setVisibility(View.GONE);
        findViewById(R.id.viewpager).setVisibility(View.GONE);
        findViewById(R.id.sliding_tabs).setVisibility(View.GONE);
        TextView textTitle = (TextView) findViewById(R.id.textTitle);
        textTitle.setText(R.string.user_profile);
        findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        addFriendsButton = (SVFloatingActionButton) findViewById(R.id.btnAddFriends);

        addFriendsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // start activity to add friends
                Intent i = new Intent(OtherProfileSlidingTabsActivity.this, SearchUserSlidingTabsActivity.class);
                startActivity(i);
            }
        });

        // The add-friends button is kept inactive on this screen.
        addFriendsButton.setActive(false);

        findViewById(R.id.linFollowerNum).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Index 5 is the followers tab and index 4 below is followings, matching
                        // the title order in ProfilePagerAdapter.
                        getViewPager().setCurrentItem(5);

                    }
                });
        findViewById(R.id.linFollowingNum).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getViewPager().setCurrentItem(4);
                    }

                });

        findViewById(R.id.btnPropose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shares the inherited account field as it stands at click time.
                GeneralUtil.shareProfile(OtherProfileSlidingTabsActivity.this, account);
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The ticket holder gets the request code with RESULT_OK, whatever the actual result. The
        // account field is cleared only when the real result is OK.
        ticketHolder.onActivityResult(requestCode, Activity.RESULT_OK);
        if (resultCode == Activity.RESULT_OK) {
            account = null;
        }
    }

    /**
     * The titles list fixes the tab order and the count: 6 pages. getItem must use the same order.
     */
    protected class ProfilePagerAdapter extends FragmentStatePagerAdapter {
        private List<String> titles = new ArrayList<String>();

        ProfilePagerAdapter(FragmentManager fm) {
            super(fm);
            titles.add(getString(R.string.requests));
            titles.add(getString(R.string.boughts));
            titles.add(getString(R.string.wikies_other));
            titles.add(getString(R.string.comments_other));
            titles.add(getString(R.string.followings));
            titles.add(getString(R.string.followers));
        }

        @Override
        public Fragment getItem(int position) {
            // A position outside 0..5 returns null, which cannot happen while getCount is 6.
            Fragment fragment = null;

            switch (position) {
                case 0:
                    fragment = OtherProfileRequestFragment.newInstance(
                            position, profileId);
                    break;
                case 1:
                    fragment = BoughtOtherProfileFragment.newInstance(position,
                            profileId);
                    break;
                case 2:
                    fragment = WikiesOtherProfileFragment.newInstance(position,
                            profileId);
                    break;
                case 3:
                    fragment = OtherProfileCommentsFragment.newInstance(position,
                            profileId);
                    break;
                case 4:
                    fragment = FollowingOtherProfileFragment.newInstance(
                            position, profileId);
                    break;
                case 5:
                    fragment = FollowersOtherProfileFragment.newInstance(
                            position, profileId);
                    break;
            }

            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        @Override
        public int getCount() {
            return titles.size();
        }
    }


}
