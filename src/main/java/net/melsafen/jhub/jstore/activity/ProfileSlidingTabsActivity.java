/*
 * Shows the signed-in user's profile: a header with name, avatar, follower counts and level
 * progress, above a tabbed pager of profile sections, and lets the user replace or remove the
 * avatar. Each resume starts authentication through ticketHolder. The token callback then loads
 * the account in an AccountLoadTask, whose result fills the header and builds the pager. If avatar
 * bytes are waiting, the upload runs first and the pager is built after its dialog closes. Avatar
 * changes pass through camera or gallery, a crop activity and a JPEG encode, with request codes 1,
 * 2, 3 and 1246 routing results back through onActivityResult. Tab indices shift by one with
 * JHubApp.isMainMarket(), which drops the value-added tab.
 */
package net.melsafen.jhub.jstore.activity;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.FileProvider;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import app.http.AvatarUpload;
import app.log.LoggerFactory;
import app.track.TrackedName;
import app.util.DeviceUtils;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonAccount;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.jstore.fragment.AccessLevelFragment;
import net.melsafen.jhub.jstore.fragment.BaseFragment;
import net.melsafen.jhub.jstore.fragment.BoughtProfileFragment;
import net.melsafen.jhub.jstore.fragment.FollowersProfileFragment;
import net.melsafen.jhub.jstore.fragment.FollowingProfileFragment;
import net.melsafen.jhub.jstore.fragment.PaymentProfileFragment;
import net.melsafen.jhub.jstore.fragment.ProfileCommentsFragment;
import net.melsafen.jhub.jstore.fragment.RequestProfileFragment;
import net.melsafen.jhub.jstore.fragment.SubsProfileFragment;
import net.melsafen.jhub.jstore.fragment.UserProfileFragment;
import net.melsafen.jhub.jstore.fragment.VasFragment;
import net.melsafen.jhub.jstore.fragment.WikiesProfileFragment;
import net.melsafen.jhub.picture.LazyPicture;
import net.melsafen.jhub.service.ApiService;
import net.melsafen.jhub.service.JhubApi;
import net.melsafen.jhub.service.file.FileHelper;
import net.melsafen.jhub.util.DialogPal;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.util.PermissionUtil;
import net.melsafen.jhub.util.SonSuccessTask;
import net.melsafen.jhub.views.ChoiceDialog;
import net.melsafen.jhub.views.SVFloatingActionButton;
import net.melsafen.jhub.views.StoreThumbView;
import net.melsafen.jhub.views.ToastUtils;

/**
 * Implements AuthTokenListener so that a fetched token triggers the account load, and
 * ConnectionListener so that a restored connection reloads either the whole profile or the visible
 * page.
 */
@TrackedName("Profile")
public class ProfileSlidingTabsActivity extends BasePagerActivity implements AuthTokenListener, ConnectionListener {

    /**
     * Source of the auth token: getTicket reads it and reloadProfile restarts its authentication.
     * It is created in onCreate and receives every activity result whose request code this class
     * does not handle itself.
     */
    public AuthTokenFetcher ticketHolder;
    /**
     * Connection watcher bound to this activity as its listener; registering in onResume is paired
     * with unregistering in onPause.
     */
    ConnectivityWatcher lifecycleTracker;
    /**
     * Created after initViews in onCreate and set to null in onDestroy; its receivers follow the
     * same resume and pause pairing as lifecycleTracker.
     */
    protected PlayerBarDecorator viewLifecycle;

    /**
     * Set only by onAccountLoaded, after the first, non-reload fetch. While it is null,
     * onConnectionRestored and onTokenReceived start a full load and the avatar methods refuse to
     * send anything.
     */
    protected SonAccount account;
    protected SVFloatingActionButton addFriendsButton;
    /**
     * Most recent account fetch; loadAccount cancels it before starting another, so a newer fetch
     * replaces an older one.
     */
    private AccountLoadTask accountTask;
    /**
     * Shared by upload and delete, so starting either one cancels the other if it is still
     * running; it is also cancelled in onDestroy.
     */
    private SonSuccessTask<AvatarUpload, Void, ? extends SonSuccess> avatarTask;
    /**
     * JPEG bytes of a new avatar that the server has not yet accepted. They are kept when an
     * upload cannot start, so that onAccountLoaded can send them, and are reused by the retry in
     * showUploadError. They are cleared on success, on cancel, on each OK picture result and when
     * the options dialog opens.
     */
    private byte[] pendingAvatar;
    LoggerFactory.TagLogger log = LoggerFactory.getInstance().getLogger("ProfileSlidingTabsActivity");
    /**
     * JPEG quality from 0 to 100, used when extractCroppedAvatar encodes the 210 by 210 avatar.
     */
    private static int jpegQuality = 85;

    /**
     * Without an account the whole chain restarts from authentication. With one, only the fragment
     * of the visible page reloads, and the header and pager stay as built.
     */
    @Override
    public void onConnectionRestored() {
        setRetryVisible(false, null);
        if (account == null) {
            reloadProfile();
        } else {
            // reload the current page's fragment.
            if (getViewPager() != null)
                showPageFragment(getViewPager().getCurrentItem());
        }
    }

    /**
     * The first load comes from here. Once account is set, later tokens from the reloadProfile
     * call in each onResume do not fetch again.
     */
    @Override
    public void onTokenReceived(String token) {
        if (account == null) {
            loadAccount(false);
        }
    }

    /**
     * The account is stored before the isFinishing check, so it is kept even when the UI is
     * skipped. Waiting avatar bytes are uploaded before the pager exists; the success dialog of
     * UploadAvatarTask or the cancel in showUploadError then calls setupPager if the pager still
     * has no adapter.
     */
    protected void onAccountLoaded(SonAccount account) {
        this.account = account;
        if (isFinishing())
            return;

        showProfile(this.account);
        if (null != pendingAvatar) {
            uploadAvatar(pendingAvatar);
        } else {
            setupPager();
        }
    }

    /**
     * Hides the retry strip, cancels any earlier fetch and starts a new one. isReload true
     * refreshes only the header; false goes through onAccountLoaded, which also builds the pager.
     */
    public void loadAccount(boolean isReload) {
        setRetryVisible(false, null);
        if (accountTask != null)
            accountTask.cancel(true);

        accountTask = new AccountLoadTask(isReload);
        accountTask.execute();

    }

    /**
     * Fetches the account for the current ticket off the main thread while the main spinner shows.
     * Both result callbacks return early when the activity is finishing, so no views are touched
     * after finish.
     */
    private class AccountLoadTask extends SonSuccessTask<Void, Void, SonAccount> {
        private Boolean isReload;        public AccountLoadTask(Boolean isReload) {
            this.isReload = isReload;
        }
        @Override
        protected SonAccount doInBackground(Void... params) {
            JhubApi apiService = ApiService.getInstance();
            // The second argument is always null here, and the ticket itself is null when
            // ticketHolder is missing.
            return apiService.getAccountById(getTicket(), null);
        }

        @Override
        protected void onWarnings(List<String> warnings) {
        }

        /**
         * Shows the retry strip with the failed result; isReload decides what a tap on the strip
         * retries.
         */
        @Override
        protected void onFailure(SonAccount success) {
            if (isFinishing())
                return;
            showRetryStrip(isReload.booleanValue(), success);
            setLoading(false);
        }

        @Override
        protected void onSuccess(SonAccount success) {
            if (isFinishing())
                return;
            // A reload only redraws the header, leaving the account field and the pager as they
            // are.
            if (isReload) {
                showProfile(success);
            } else
                onAccountLoaded(success);

            setLoading(false);
        }

        @Override
        protected void onPreExecute() {
            setLoading(true);
        }
    }

    /**
     * The click listener is replaced on every call, so the strip retries the most recent failure.
     * A failed first load re-authenticates through reloadProfile, and a failed reload fetches
     * again with loadAccount(true).
     */
    public void showRetryStrip(final boolean isReload, SonSuccess success) {
        setRetryVisible(true, success);
        findViewById(R.id.linRetryStrip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setRetryVisible(false, null);
                if (!isReload) {
                    reloadProfile();
                } else {
                    loadAccount(true);
                }
            }
        });
    }

    @Override
    protected ViewPager getViewPager() {
        return (ViewPager) findViewById(R.id.viewpager);
    }

    /**
     * Fills the header from the given account and reveals it by making lin0 visible, which
     * initViews hid. Counts pass through DeviceUtils.toPersianDigits. Tapping the thumbnail opens
     * the avatar options.
     */
    public void showProfile(SonAccount sonAccount) {
        TextView profileName = (TextView) findViewById(R.id.profileUserName);

        findViewById(R.id.btnPropose).setVisibility(View.VISIBLE);
        profileName.setText(sonAccount.getUserName());
        StoreThumbView imgProfile = (StoreThumbView) findViewById(R.id.imgUserThumb);
        imgProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAvatarOptions();
            }
        });
        GeneralUtil.loadAvatar(sonAccount.getProfileId(), imgProfile);

        ImageView imgBadge = (ImageView) findViewById(R.id.imgBadge);
        imgBadge.setBackgroundResource(GeneralUtil.getLevelBadge(sonAccount.getXp()));

        TextView tvfollowerNum = (TextView) findViewById(R.id.follower_num);
        TextView tvfollowingNum = (TextView) findViewById(R.id.following_num);

        tvfollowerNum.setText(DeviceUtils.toPersianDigits(String.valueOf(sonAccount.getFlwrCount())));
        tvfollowingNum.setText(DeviceUtils.toPersianDigits(String.valueOf(sonAccount.getFlngCount())));

        ImageView imgLeftBadge = (ImageView) findViewById(R.id.imgLowerBadge);
        ImageView imgRightBadge = (ImageView) findViewById(R.id.imgUpperBadge);
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress);
        TextView tvRemain = (TextView) findViewById(R.id.remain);

        // computeLevelProgress returns three values: the badge resource for the current level's
        // lower end, the one for its upper end, and the progress bar value. A -1 in either badge
        // slot hides that badge.
        int[] thisLevelProgressResult = GeneralUtil.computeLevelProgress(sonAccount.getXp());
        if (thisLevelProgressResult[0] != -1)
            imgLeftBadge.setImageResource(thisLevelProgressResult[0]);
        else
            imgLeftBadge.setVisibility(View.GONE);

        if (thisLevelProgressResult[1] != -1)
            imgRightBadge.setImageResource(thisLevelProgressResult[1]);
        else
            imgRightBadge.setVisibility(View.GONE);

        progressBar.setProgress(thisLevelProgressResult[2]);
        // Remaining XP is the next level's threshold minus current XP. With XP 120 and a next
        // threshold of 200, the text is 80 followed by the remain_to_next_level string, run
        // through toPersianDigits. getLevelIndex plus one has to stay inside levelThresholds.
        tvRemain.setText(DeviceUtils.toPersianDigits((GeneralUtil.levelThresholds[GeneralUtil.getLevelIndex(sonAccount.getXp()) + 1] - sonAccount.getXp().longValue()) + " " + getString(R.string.remain_to_next_level)));

        findViewById(R.id.lin0).setVisibility(View.VISIBLE);
    }

    public void setLoading(boolean loading) {
        findViewById(R.id.main_progress).setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    /**
     * Delegates showing or hiding the strip to GeneralUtil and passes the failed result along, or
     * null when hiding.
     */
    protected void setRetryVisible(boolean b, SonSuccess success) {
        GeneralUtil.showRetryStrip(this, findViewById(R.id.linRetryStrip), b, success);
    }

    /**
     * Restarts authentication rather than fetching directly; the account fetch follows from
     * onTokenReceived when no account is stored yet.
     */
    public void reloadProfile() {
        ticketHolder.startAuthentication();
    }

    /**
     * Page list for the profile pager. Titles are added in the same order in which getItem creates
     * fragments. The value-added page is added only outside the main market, which gives 11 pages
     * there and 10 in the main market.
     */
    protected class ProfilePagerAdapter extends FragmentStatePagerAdapter {

        protected List<String> pageTitles;

        ProfilePagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
            pageTitles = new ArrayList<String>();

            pageTitles.add(getString(R.string.requests));

            if (!JHubApp.isMainMarket())
                pageTitles.add(getString(R.string.value_added));

            pageTitles.add(getString(R.string.payments));
            pageTitles.add(getString(R.string.subs));
            pageTitles.add(getString(R.string.boughts));
            pageTitles.add(getString(R.string.my_wiki));
            pageTitles.add(getString(R.string.my_comments));
            pageTitles.add(getString(R.string.followings));
            pageTitles.add(getString(R.string.followers));
            pageTitles.add(getString(R.string.access));
            pageTitles.add(getString(R.string.profile));

        }

        @Override
        public int getCount() {
            return pageTitles.size();
        }

        /**
         * Each fragment receives its own position. Outside the main market VasFragment sits at 1
         * and every later page is one index further than in the main market; position 2, for
         * example, is payments outside and subs inside. Positions past the title list give null.
         */
        @Override
        public Fragment getItem(int position) {

            Fragment fragment;

            if (!JHubApp.isMainMarket()) {
                switch (position) {
                    case 0:
                        fragment = RequestProfileFragment.newInstance(position);
                        return fragment;
                    case 1:
                        fragment = VasFragment.newInstance(position);
                        return fragment;
                    case 2:
                        fragment = PaymentProfileFragment.newInstance(position);
                        return fragment;
                    case 3:
                        fragment = SubsProfileFragment.newInstance(position);
                        return fragment;
                    case 4:
                        fragment = BoughtProfileFragment.newInstance(position);
                        return fragment;
                    case 5:
                        fragment = WikiesProfileFragment.newInstance(position);
                        return fragment;
                    case 6:
                        fragment = ProfileCommentsFragment.newInstance(position);
                        return fragment;
                    case 7:
                        fragment = FollowingProfileFragment.newInstance(position);
                        return fragment;
                    case 8:
                        fragment = FollowersProfileFragment.newInstance(position);
                        return fragment;
                    case 9:
                        fragment = AccessLevelFragment.newInstance(position);
                        return fragment;
                    case 10:
                        fragment = UserProfileFragment.newInstance(position);
                        return fragment;
                    default:
                        return null;
                }
            } else {
                switch (position) {
                    case 0:
                        fragment = RequestProfileFragment.newInstance(position);
                        return fragment;
                    case 1:
                        fragment = PaymentProfileFragment.newInstance(position);
                        return fragment;
                    case 2:
                        fragment = SubsProfileFragment.newInstance(position);
                        return fragment;
                    case 3:
                        fragment = BoughtProfileFragment.newInstance(position);
                        return fragment;
                    case 4:
                        fragment = WikiesProfileFragment.newInstance(position);
                        return fragment;
                    case 5:
                        fragment = ProfileCommentsFragment.newInstance(position);
                        return fragment;
                    case 6:
                        fragment = FollowingProfileFragment.newInstance(position);
                        return fragment;
                    case 7:
                        fragment = FollowersProfileFragment.newInstance(position);
                        return fragment;
                    case 8:
                        fragment = AccessLevelFragment.newInstance(position);
                        return fragment;
                    case 9:
                        fragment = UserProfileFragment.newInstance(position);
                        return fragment;
                    default:
                        return null;
                }
            }

        }

        @Override
        public CharSequence getPageTitle(int position) {
            return pageTitles.get(position);
        }

    }

    /**
     * setupPager calls this twice: once for the adapter it installs and once only to read the page
     * count.
     */
    protected PagerAdapter createPagerAdapter() {
        return new ProfilePagerAdapter(getSupportFragmentManager());
    }

    /**
     * Null when there is no ticketHolder; uploadAvatar and deleteAvatar refuse to start without a
     * ticket.
     */
    public String getTicket() {
        return ticketHolder != null ? ticketHolder.getAuthToken() : null;
    }

    /**
     * Asks BaseFragment to load the fragment at that pager position. It runs on every page
     * selection and when a connection comes back with an account already loaded.
     */
    private void showPageFragment(int position) {
        BaseFragment.loadAt(getSupportFragmentManager(), position);
    }

    /**
     * Selects the last tab, the user profile page: index 9 in the main market and 10 elsewhere.
     */
    public void selectDefaultTab() {
        if (JHubApp.isMainMarket())
            getViewPager().setCurrentItem(9);
        else
            getViewPager().setCurrentItem(10);
    }

    /**
     * Opens the tab named by the last path segment of the launching intent's URI, compared in
     * lower case. Segments map first to a rail index in the 11-tab layout, then to the pager index
     * for the current market. For example, Followers becomes followers, rail 8, which is pager
     * index 7 in the main market and 8 elsewhere. With no URI, an unknown segment or the segment
     * profile, the last tab is chosen.
     */
    public void selectTabFromUri() {

        Uri intentUri = GeneralUtil.cleanUri(getIntent().getData());
        if (intentUri != null) {

            // A URI without path segments is treated as an empty segment, which matches no case
            // and leaves railTab at -1.
            String uriString = intentUri.getLastPathSegment() == null ? "" : intentUri.getLastPathSegment().toLowerCase();
            int railTab = -1;
            switch (uriString) {
                case "requested":
                    railTab = 0;
                    break;
                case "vases":
                    railTab = 1;
                    break;
                case "payments":
                    railTab = 2;
                    break;
                case "subs":
                    railTab = 3;
                    break;
                case "bought":
                    railTab = 4;
                    break;
                case "wikies":
                    railTab = 5;
                    break;
                case "comments":
                    railTab = 6;
                    break;
                case "followings":
                    railTab = 7;
                    break;
                case "followers":
                    railTab = 8;
                    break;
                case "access":
                    railTab = 9;
                    break;
                case "profile":
                    railTab = 10;
                    break;
                default:
                    break;
            }
            // the main market has no value-added tab, so later tabs sit one position earlier
            switch (railTab) {
                case 0:
                    getViewPager().setCurrentItem(0);
                    break;
                // The main market has no value-added page, so a vases link there falls back to the
                // last tab, the profile page.
                case 1:
                    if (JHubApp.isMainMarket())
                        getViewPager().setCurrentItem(9);
                    else
                        getViewPager().setCurrentItem(1);
                    break;

                case 2:
                    if (JHubApp.isMainMarket())
                        getViewPager().setCurrentItem(1);
                    else
                        getViewPager().setCurrentItem(2);
                    break;
                case 3:
                    if (JHubApp.isMainMarket())
                        getViewPager().setCurrentItem(2);
                    else
                        getViewPager().setCurrentItem(3);
                    break;
                case 4:
                    if (JHubApp.isMainMarket())
                        getViewPager().setCurrentItem(3);
                    else
                        getViewPager().setCurrentItem(4);
                    break;
                case 5:
                    if (JHubApp.isMainMarket())
                        getViewPager().setCurrentItem(4);
                    else
                        getViewPager().setCurrentItem(5);
                    break;
                case 6:
                    if (JHubApp.isMainMarket())
                        getViewPager().setCurrentItem(5);
                    else
                        getViewPager().setCurrentItem(6);
                    break;
                case 7:
                    if (JHubApp.isMainMarket())
                        getViewPager().setCurrentItem(6);
                    else
                        getViewPager().setCurrentItem(7);
                    break;
                case 8:
                    if (JHubApp.isMainMarket())
                        getViewPager().setCurrentItem(7);
                    else
                        getViewPager().setCurrentItem(8);
                    break;
                case 9:
                    if (JHubApp.isMainMarket())
                        getViewPager().setCurrentItem(8);
                    else
                        getViewPager().setCurrentItem(9);
                    break;
                // Covers both -1 and profile (10); each ends on the last tab for the current
                // market.
                default:
                    if (JHubApp.isMainMarket())
                        getViewPager().setCurrentItem(9);
                    else
                        getViewPager().setCurrentItem(10);
                    break;

            }
        } else {
            if (JHubApp.isMainMarket())
                getViewPager().setCurrentItem(9);
            else
                getViewPager().setCurrentItem(10);
        }
    }

    /**
     * Inflates the layout and wires the static buttons. Header, tab strip and pager start hidden:
     * showProfile reveals the header and setupPager the tabs and pager, so none of them shows
     * before the account arrives.
     */
    protected void initViews() {
        setContentView(R.layout.profile_slidingtabs_activity);
        final ViewPager viewPager = getViewPager();
        findViewById(R.id.lin0).setVisibility(View.GONE);
        findViewById(R.id.sliding_tabs).setVisibility(View.GONE);
        findViewById(R.id.viewpager).setVisibility(View.GONE);

        TextView textTitle = (TextView) findViewById(R.id.textTitle);
        textTitle.setText(R.string.my_profile);

        findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        addFriendsButton = (SVFloatingActionButton) findViewById(R.id.btnAddFriends);
        addFriendsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(ProfileSlidingTabsActivity.this, SearchUserSlidingTabsActivity.class));
            }
        });
        // Starts inactive; the page listener added in setupPager turns it on while the followings
        // page is selected.
        addFriendsButton.setActive(false);

        // The follower count opens the followers page and the following count opens the followings
        // page, each one index lower in the main market, where the value-added page is missing.
        findViewById(R.id.linFollowerNum).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (JHubApp.isMainMarket())
                    viewPager.setCurrentItem(7);
                else
                    viewPager.setCurrentItem(8);
            }
        });
        findViewById(R.id.linFollowingNum).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (JHubApp.isMainMarket())
                    viewPager.setCurrentItem(6);
                else
                    viewPager.setCurrentItem(7);
            }
        });
        // Shares the current account field, which stays null until the first load finishes.
        findViewById(R.id.btnPropose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GeneralUtil.shareProfile(ProfileSlidingTabsActivity.this, account);
            }
        });

    }

    /**
     * The token fetcher and connection watcher exist before anything else runs. The theme and
     * translucent status are applied before super.onCreate and before initViews inflates the
     * layout, because a theme set after inflation does not change views that are already built.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ticketHolder = new AuthTokenFetcher(this);
        lifecycleTracker = new ConnectivityWatcher(this);
        setTheme(R.style.global);
        ThemedActivityHelper.setTranslucentStatus(this);
        super.onCreate(savedInstanceState);
        initViews();
        viewLifecycle = new PlayerBarDecorator(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        viewLifecycle = null;
        if (avatarTask != null)
            avatarTask.cancel(true);
    }

    /**
     * Counterpart of onResume: both the connection watcher and the decorator's receivers are
     * unregistered here.
     */
    @Override
    protected void onPause() {
        super.onPause();
        lifecycleTracker.unregister(this);
        viewLifecycle.unregisterReceivers();
    }

    /**
     * Wraps the JPEG bytes in an AvatarUpload named avatarFile.jpg, with field avatarFile and a
     * length equal to the byte count, and starts UploadAvatarTask. Without an account or ticket it
     * only logs and returns, leaving pendingAvatar set so that onAccountLoaded can send it after
     * the next load.
     */
    private void uploadAvatar(byte[] data) {
        if (account == null || getTicket() == null) {
            log.info("null user or ticket, cannot send avatar now.");
            return;
        }
        if (avatarTask != null)
            avatarTask.cancel(true);
        AvatarUpload avatarRequest = new AvatarUpload();
        avatarRequest.fileName = "avatarFile.jpg";
        avatarRequest.mimeType = "image/jpeg";
        avatarRequest.length = data.length;
        avatarRequest.fieldName = "avatarFile";
        avatarRequest.stream = new ByteArrayInputStream(data);

        avatarTask = new UploadAvatarTask(avatarRequest);
        avatarTask.execute();
    }

    /**
     * Uploads the avatar with the current ticket while the sending_avatar progress dialog shows.
     */
    private class UploadAvatarTask extends SonSuccessTask<AvatarUpload, Void, SonSuccess> {

        private AvatarUpload avatarRequest;

        public UploadAvatarTask(AvatarUpload avatarRequest) {
            this.avatarRequest = avatarRequest;
        }

        @Override
        protected SonSuccess doInBackground(AvatarUpload... params) {
            return ApiService.getInstance().uploadImage(getTicket(), avatarRequest);
        }

        @Override
        protected void onWarnings(List<String> warnings) {
        }

        /**
         * Closes the progress dialog and offers retry or cancel through showUploadError.
         */
        @Override
        protected void onFailure(SonSuccess success) {
            showAvatarProgress(false);
            showUploadError(success);
        }

        /**
         * Reloads the thumbnail and shows the detail text of the server result. Closing that
         * dialog builds the pager if onAccountLoaded skipped it for this upload. pendingAvatar is
         * then cleared so that no later path sends the same bytes again.
         */
        @Override
        protected void onSuccess(SonSuccess success) {
            showAvatarProgress(false);
            GeneralUtil.reloadAvatar(account.getProfileId(), (StoreThumbView) findViewById(R.id.imgUserThumb));
            DialogPal.showAlert(ProfileSlidingTabsActivity.this, getString(R.string.edit_profile_avatar), success.getErrorDetail(), new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    if (getViewPager().getAdapter() == null)
                        setupPager();
                }
            });
            pendingAvatar = null;
        }

        @Override
        protected void onPreExecute() {
            showAvatarProgress(true);
        }

    }

    /**
     * Error alert for a failed delete; its dismiss listener runs deleteAvatar again.
     */
    private void showLoadError(SonSuccess success) {
        DialogPal.showAlert(
                ProfileSlidingTabsActivity.this,
                getString(R.string.error),
                GeneralUtil.getErrorMessage(this, success),
                getString(R.string.retry), getString(R.string.cancel),
                new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        deleteAvatar();
                    }
                }, null);
    }

    /**
     * Error alert for a failed upload: dismissing retries with the same pendingAvatar bytes, while
     * cancelling drops them. Cancelling also builds the pager if it is still missing, so an
     * abandoned upload during the first load still ends with the tabs shown.
     */
    private void showUploadError(SonSuccess success) {
        DialogPal.showAlert(
                ProfileSlidingTabsActivity.this,
                getString(R.string.error),
                GeneralUtil.getErrorMessage(this, success),
                getString(R.string.retry), getString(R.string.cancel),
                new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        uploadAvatar(pendingAvatar);
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        ProfileSlidingTabsActivity.this.pendingAvatar = null;
                        if (getViewPager().getAdapter() == null) {
                            setupPager();
                        }
                    }
                });
    }

    /**
     * Turns a picture result into avatar bytes. The image is read from the result's data URI, or
     * from the data bitmap extra when there is no URI. It is then scaled to 210 by 210 with
     * filtering and encoded as JPEG at jpegQuality. Any Throwable, such as missing extras or an
     * image that cannot be decoded, is logged and gives null, which callers treat as an error.
     */
    private byte[] extractCroppedAvatar(Intent data) {
        InputStream imageStream = null;
        try {
            Bitmap imageBitmap = null;
            if (null != data.getData()) {
                log.info("reading cropped image from uri");
                imageStream = getContentResolver().openInputStream(data.getData());
                imageBitmap = BitmapFactory.decodeStream(imageStream);
            } else {
                log.info("reading cropped image from data");
                Bundle extras = data.getExtras();
                imageBitmap = extras.getParcelable("data");
            }
            Bitmap bitmap = Bitmap.createScaledBitmap(imageBitmap, 210, 210, true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, baos);
            byte[] imageData = baos.toByteArray();
            // Logged in whole kilobytes through integer division: 15000 bytes logs as 14.
            log.info("avatar size sent is " + imageData.length / 1024);
            return imageData;
        } catch (Throwable e) {
            log.error("imageDataChange", e);
        } finally {
            // The stream is opened only on the URI branch and is closed here on every exit,
            // including after an exception.
            if (imageStream != null) {
                try {
                    imageStream.close();
                } catch (Exception e) {
                    log.error("imageDataChange", e);
                }
            }
        }
        return null;
    }

    /**
     * Sends the picture to a crop activity for a square 210 by 210 result, with request code 3.
     * stillExists is true for a camera result, whose image was written to the avatar file.
     * Otherwise the gallery URI is resolved to a file path through the MediaStore DATA column.
     */
    private void startCrop(Intent data, boolean stillExists) {
        Uri cropUri;
        File cropFile;
        if (stillExists) {
            cropFile = FileHelper.getAvatarFile();
        } else {
            //get the filePath
            Cursor cursor = getContentResolver().query(data.getData(), null, null, null, null);
            try {
                // getColumnIndexOrThrow throws when the column is absent. That exception reaches
                // onActivityResult, which then extracts the image directly from the result.
                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                String selectedImagePath = cursor.getString(columnIndex);
                cropFile = new File(selectedImagePath);
            } finally {
                cursor.close();
            }
        }
        // Up to Android M a plain file URI is passed. Later versions need a FileProvider content
        // URI, because handing file URIs to other apps is rejected from Android N onward.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M)
            cropUri = Uri.fromFile(cropFile);
        else
            cropUri = FileProvider.getUriForFile(this, getString(R.string.file_provider_authority), cropFile);

        Intent cropIntent = new Intent("com.android.camera.action.CROP");
        cropIntent.putExtra("crop", true);
        cropIntent.putExtra("aspectX", 1);
        cropIntent.putExtra("aspectY", 1);
        cropIntent.putExtra("outputX", 210);
        cropIntent.putExtra("outputY", 210);
        // Asks the crop activity to return the bitmap in the result; extractCroppedAvatar reads it
        // from the data extra when no URI comes back.
        cropIntent.putExtra("return-data", true);
        cropIntent.putExtra("cropped-rect", true);
        cropIntent.setDataAndType(cropUri, "image/*");
        // Lets the crop activity read the content URI that FileProvider produced.
        cropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(cropIntent, 3);
    }

    /**
     * Handles the storage permission requested with code 1246. A denial for which the system no
     * longer shows a rationale opens the settings dialog with the same code, and onActivityResult
     * treats that code as a cue to check again. A grant opens the gallery. TargetApi is needed
     * because shouldShowRequestPermissionRationale exists only from API 23.
     */
    @TargetApi(23)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1246:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED &&
                        !shouldShowRequestPermissionRationale("android.permission.WRITE_EXTERNAL_STORAGE")) {
                    PermissionUtil.showPermissionSettingsDialog(ProfileSlidingTabsActivity.this, getString(R.string.storage_permission), 1246, null);
                } else {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        pickImageFromGallery();
                }
        }
    }

    /**
     * Each resume re-registers the listeners and restarts authentication; the token callback loads
     * the account only while none is stored.
     */
    @Override
    protected void onResume() {
        super.onResume();
        lifecycleTracker.register(this);
        viewLifecycle.registerReceivers();
        reloadProfile();
    }

    /**
     * Routes results by request code: 1246 rechecks storage permission, 1 is the camera, 2 the
     * gallery and 3 the crop. Every other code goes to ticketHolder. A result that is not OK for
     * codes 1 to 3 is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1246) {
            ensureStoragePermission();
            return;
        }
        switch (requestCode) {
            case 1:
            case 2:
            case 3:
                if (resultCode == RESULT_OK) {
                    // Each accepted picture starts with no pending bytes, so an older avatar
                    // cannot be uploaded in its place.
                    pendingAvatar = null;
                    switch (requestCode) {
                        case 1:
                        case 2:
                            try {
                                // Camera results crop the avatar file the camera already wrote,
                                // and gallery results crop the picked image. If cropping cannot
                                // start, the image is taken straight from the result and uploaded
                                // uncropped, scaled to 210 by 210.
                                startCrop(data, (requestCode == 1) ? true : false);
                                return;
                            } catch (Exception e) {
                                log.error("failed crop", e);
                                pendingAvatar = extractCroppedAvatar(data);
                                if (null != pendingAvatar) {
                                    uploadAvatar(pendingAvatar);
                                    return;
                                }
                            }
                            break;
                        case 3:
                            pendingAvatar = extractCroppedAvatar(data);
                            if (null != pendingAvatar) {
                                uploadAvatar(pendingAvatar);
                                return;
                            }
                            break;
                    }
                    // Reached when no bytes could be produced from a picture result.
                    ToastUtils.makeText(ProfileSlidingTabsActivity.this, R.string.error_receiving_image, Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                ticketHolder.onActivityResult(requestCode, resultCode);
        }
    }

    /**
     * Offers take picture (0) and choose from gallery (1), plus delete (2) when the thumbnail has
     * a lazy picture whose source state is not 16. The chosen position maps straight to these
     * actions, which works because the first two entries are always present.
     */
    private void showAvatarOptions() {
        pendingAvatar = null;
        List<String> options = new ArrayList<>();
        options.add(getString(R.string.take_picture));
        options.add(getString(R.string.choose_from_gallery));
        LazyPicture lzPicture = ((StoreThumbView)findViewById(R.id.imgUserThumb)).getLazyPicture();
        if (null != lzPicture && 16 != lzPicture.getSource().getState()) {
            options.add(getString(R.string.delete_picture));
        }
        ChoiceDialog dialog = new ChoiceDialog(this, getString(R.string.edit_profile_avatar), options, new ChoiceDialog.OnItemChosenListener() {
            @Override
            public void onItemChosen(int position, String item) {
                switch (position) {
                    case 0:
                        try {
                            // EXTRA_OUTPUT makes the camera write the full image to the avatar
                            // file, which startCrop later opens with stillExists true.
                            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            Uri avtFileUri;
                            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M)
                                avtFileUri = Uri.fromFile(FileHelper.getAvatarFile());
                            else
                                avtFileUri = FileProvider.getUriForFile(ProfileSlidingTabsActivity.this,
                                        getString(R.string.file_provider_authority),
                                        FileHelper.getAvatarFile());
                            takePictureIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, avtFileUri);
                            ProfileSlidingTabsActivity.this.startActivityForResult(takePictureIntent, 1);
                        } catch (Exception e) {
                            DialogPal.showAlert(
                                    ProfileSlidingTabsActivity.this,
                                    getString(R.string.error),
                                    getString(R.string.unable_to_take_pic));
                        }
                        break;
                    case 1:
                        // The gallery goes through the permission check first, so the picker opens
                        // only once storage access is held.
                        ensureStoragePermission();
                        break;
                    case 2:
                        deleteAvatar();
                        break;
                    default:
                        break;
                }
            }
        });
        dialog.show();
    }

    /**
     * Opens the gallery at once when storage permission is held. Otherwise it requests the
     * permission with code 1246 and leaves the next step to onRequestPermissionsResult.
     */
    private void ensureStoragePermission() {
        if (!PermissionUtil.hasPermission("android.permission.WRITE_EXTERNAL_STORAGE"))
            PermissionUtil.requestPermissionWithRationale(ProfileSlidingTabsActivity.this, "android.permission.WRITE_EXTERNAL_STORAGE", getString(R.string.storage_permission), 1246);
        else
            pickImageFromGallery();
    }

    /**
     * Opens a chooser over images in external media with request code 2; if it cannot be started,
     * an error alert is shown instead.
     */
    private void pickImageFromGallery() {
        try {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            ProfileSlidingTabsActivity.this.startActivityForResult(Intent.createChooser(intent,
                    getString(R.string.choose_file)), 2);
        } catch (Exception e) {
            DialogPal.showAlert(
                    ProfileSlidingTabsActivity.this,
                    getString(R.string.error),
                    getString(R.string.unable_to_get_content));
        }
    }

    private void showAvatarProgress(boolean show) {
        showProgress(show, null);
    }

    /**
     * A null message falls back to the sending_avatar text; when hiding, the message is ignored.
     */
    private void showProgress(boolean show, String message) {
        if (show) {
            DialogPal.showProgress(
                    ProfileSlidingTabsActivity.this,
                    getString(R.string.edit_profile_avatar),
                    (message == null) ?
                    getString(R.string.sending_avatar) : message ,
                    false, false, null
            );
        } else {
            DialogPal.dismissProgress();
        }
    }

    /**
     * Uses the same guards as uploadAvatar and shares avatarTask with it: without an account or
     * ticket it only logs, and a running upload or delete is cancelled first.
     */
    private void deleteAvatar() {
        if (account == null || getTicket() == null) {
            log.info("null user or ticket, cannot send avatar now.");
            return;
        }
        if (avatarTask != null)
            avatarTask.cancel(true);
        avatarTask = new DeleteAvatarTask();
        avatarTask.execute();
    }

    /**
     * Calls clearCloudMessages with the ticket while a progress dialog with the delete_avatar text
     * shows. Success reloads the thumbnail, and failure offers a retry through showLoadError.
     */
    private class DeleteAvatarTask extends SonSuccessTask<AvatarUpload, Void, SonSuccess> {
        @Override
        protected SonSuccess doInBackground(AvatarUpload... params) {
            return ApiService.getInstance().clearCloudMessages(getTicket());
        }

        @Override
        protected void onWarnings(List<String> warnings) {
        }

        @Override
        protected void onFailure(SonSuccess success) {
            showAvatarProgress(false);
            showLoadError(success);
        }

        @Override
        protected void onSuccess(SonSuccess success) {
            showAvatarProgress(false);
            StoreThumbView imgProfile = (StoreThumbView) findViewById(R.id.imgUserThumb);
            GeneralUtil.reloadAvatar(account.getProfileId(), imgProfile);
        }

        @Override
        protected void onPreExecute() {
            showProgress(true, getString(R.string.delete_avatar));
        }
    }

    /**
     * The adapter is installed before a tab is selected, because setCurrentItem needs the page
     * count. The offscreen limit equals the page count, so every page's fragment is kept. The
     * anonymous listener is added after the first selection and reacts only to later changes. It
     * loads the selected page and turns the add-friends button on only for the followings page.
     */
    private void setupPager() {
        final ViewPager pager = getViewPager();
        pager.setAdapter(createPagerAdapter());
        selectTabFromUri();
        pager.setOffscreenPageLimit(createPagerAdapter().getCount());
        //this is the sliding strip that shows where we are in the viewpager.
        TabLayout slidingTabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
        slidingTabLayout.setupWithViewPager(pager);
        pager.addOnPageChangeListener(pageChangeListener);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageSelected(int position) {
                showPageFragment(position);
                addFriendsButton.setActive(BaseFragment.findByPosition(getSupportFragmentManager(), position) instanceof FollowingProfileFragment);
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
        findViewById(R.id.sliding_tabs).setVisibility(View.VISIBLE);
        findViewById(R.id.viewpager).setVisibility(View.VISIBLE);

        GeneralUtil.styleTabLayout(slidingTabLayout);
    }

}
