/*
 * Hosts a four-page pager (album list, single album, playlist, player) driven by a bottom
 * navigation bar, and routes playback, icon and download broadcasts to those pages. Pages are
 * reached through the adapter's instantiateItem at fixed positions 0 to 3, which the receivers,
 * the navigation listener and the back and volume-key handlers all share. Tab choices are recorded
 * in the tab history held by the base class, and back navigation pops it. onCreate builds the bar
 * and pager, picks the first page from the intent URI, then applies PARAM_GOTO_ACTIVITY; playback
 * receivers live between onResume and onPause, the icon and download receivers from onCreate to
 * onDestroy.
 */
package net.melsafen.jhub.jmedia.activity;


import net.melsafen.jhub.jstore.activity.ThemedActivityHelper;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.R;
import net.melsafen.jhub.content.model.Content;
import net.melsafen.jhub.content.model.DownloadContent;
import net.melsafen.jhub.jmedia.fragment.ABookPlayerFragment;
import net.melsafen.jhub.jmedia.fragment.AlbumFragment;
import net.melsafen.jhub.jmedia.fragment.AlbumView;
import net.melsafen.jhub.jmedia.fragment.AlbumsFragment;
import net.melsafen.jhub.jmedia.fragment.MediaEventHandler;
import net.melsafen.jhub.jmedia.fragment.PlayerControl;
import net.melsafen.jhub.jmedia.fragment.PlayListFragment;
import net.melsafen.jhub.jstore.fragment.PageSelectionHelper;
import net.melsafen.jhub.jstore.service.InstallStateEvent;
import net.melsafen.jhub.service.ContentService;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.views.XViewPager;

public class ABookBottomNavigationActivity extends BaseViewPagerActivity {

    /**
     * Registered in onCreate and removed in onDestroy, so it also runs while the activity is
     * paused. A missing PARAM_UUID extra reads as 0; the album list updates the icon for that id,
     * while the album page redraws its icon without the id.
     */
    private BroadcastReceiver updateIconReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Long uuid = intent.getExtras().getLong("PARAM_UUID");

            // Albums
            AlbumsFragment albumsFragment = (AlbumsFragment) viewPager.getAdapter().instantiateItem(viewPager, 0);
            albumsFragment.updateIcon(uuid);

            // Album View
            AlbumFragment albumFragment = (AlbumFragment) viewPager.getAdapter().instantiateItem(viewPager, 1);
            albumFragment.refreshIcon();

        }
    };

    /**
     * Lives from onCreate to onDestroy. The UUID arrives as a string and is parsed with
     * Long.valueOf, so a missing or non-numeric value throws NumberFormatException. Only an album
     * page that holds a download item with that UUID is updated; otherwise the event is dropped.
     */
    private BroadcastReceiver downloadChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            InstallStateEvent event = (InstallStateEvent) i.getExtras().getSerializable("BROADCAST_PARAM_DOWNLOAD_EVENT");
            Long uuid = Long.valueOf(i.getExtras().getString("BROADCAST_PARAM_DOWNLOAD_UUID"));
            AlbumView albumfg = (AlbumFragment) viewPager.getAdapter().instantiateItem(viewPager, 1);
            DownloadContent dc = albumfg.findDownloadContent(uuid);
            if (dc != null) {
                albumfg.updateDownloadState(dc, event);
            }
        }
    };

    /**
     * Registered only while resumed. The album page (position 1) and the player page (position 3)
     * are told first through direct calls, then each attached fragment that implements
     * MediaEventHandler receives the same intent.
     */
    private BroadcastReceiver startReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AlbumFragment albumfg = (AlbumFragment) viewPager.getAdapter().instantiateItem(viewPager, 1);
            albumfg.onMediaStart(intent);
            ABookPlayerFragment apf = (ABookPlayerFragment) viewPager.getAdapter().instantiateItem(viewPager, 3);
            apf.playbackStarted(intent);

            // propagate
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof MediaEventHandler)
                    ((MediaEventHandler) fragment).onMediaStart(intent);
            }
        }
    };

    /**
     * Same order as the start receiver, but the player page is only told that playback paused,
     * without the intent.
     */
    private BroadcastReceiver pauseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AlbumFragment albumfg = (AlbumFragment) viewPager.getAdapter().instantiateItem(viewPager, 1);
            albumfg.onMediaPause(intent);
            ABookPlayerFragment apf = ((ABookPlayerFragment) viewPager.getAdapter().instantiateItem(viewPager, 3));
            apf.playbackPaused();

            // propagate
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof MediaEventHandler)
                    ((MediaEventHandler) fragment).onMediaPause(intent);
            }
        }
    };

    private BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AlbumFragment albumfg = (AlbumFragment) viewPager.getAdapter().instantiateItem(viewPager, 1);
            albumfg.onMediaStop(intent);
            ABookPlayerFragment apf = (ABookPlayerFragment) viewPager.getAdapter().instantiateItem(viewPager, 3);
            apf.playbackStopped();

            // propagate
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof MediaEventHandler)
                    ((MediaEventHandler) fragment).onMediaStop(intent);
            }
        }
    };

    /**
     * Progress updates take the same path as start: both fixed pages get the intent, then every
     * MediaEventHandler fragment.
     */
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AlbumFragment albumfg = (AlbumFragment) viewPager.getAdapter().instantiateItem(viewPager, 1);
            albumfg.onMediaUpdate(intent);
            ABookPlayerFragment apf = (ABookPlayerFragment) viewPager.getAdapter().instantiateItem(viewPager, 3);
            apf.playbackUpdated(intent);

            // propagate
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof MediaEventHandler)
                    ((MediaEventHandler) fragment).onMediaUpdate(intent);
            }
        }
    };

    /**
     * Reloads the playlist page with the argument 0, whereas choosing the playlist tab passes
     * null.
     */
    private BroadcastReceiver refreshTabReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            PlayListFragment plistFragment = (PlayListFragment) viewPager.getAdapter().instantiateItem(viewPager, 2);
            plistFragment.refresh(0);
        }
    };

    /**
     * Tells fragments which page is now shown through PageSelectionHelper; scroll progress and
     * scroll state are ignored.
     */
    protected ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int arg0) {
            PageSelectionHelper.notifyPageSelected(getSupportFragmentManager(), arg0);
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }
    };

    /**
     * Below API 21 the four menu icons are replaced by drawables loaded through
     * AppCompatResources, which can resolve vector drawables on older platforms. This requires
     * menu_music to hold at least four items, since getItem(3) is called.
     */
    private void inflateBottomMenu(BottomNavigationView navigation) {
        navigation.inflateMenu(R.menu.menu_music);
        if (Build.VERSION.SDK_INT < 21) {
            //Keeps backwards compatibility
            Menu menu=  navigation.getMenu();
            Drawable actionDelet =
                    android.support.v7.content.res.AppCompatResources.getDrawable(getBaseContext(),
                            R.drawable.ic_album_black);
            menu.getItem(0).setIcon(actionDelet);

            Drawable actionInfo =
                    android.support.v7.content.res.AppCompatResources.getDrawable(getBaseContext(),
                            R.drawable.ic_audiotrack_black);
            menu.getItem(1).setIcon(actionInfo);

            Drawable actionOk =
                    android.support.v7.content.res.AppCompatResources.getDrawable(getBaseContext(),
                            R.drawable.ic_playlist_play_black);
            menu.getItem(2).setIcon(actionOk);

            Drawable actionShare =
                    android.support.v7.content.res.AppCompatResources.getDrawable(getBaseContext(),
                            R.drawable.ic_play_circle_outline_black);
            menu.getItem(3).setIcon(actionShare);

        }
    }

    /**
     * Each tap shows the matching pager page and records it in the tab history; moving to any tab
     * but the player first calls onLeave on the player page. Returning true lets the bar mark the
     * item selected, while an unknown id returns false and leaves the selection as it was.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener navigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.navigation_albums:
                    ((PlayerControl)viewPager.getAdapter().instantiateItem(viewPager,3)).onLeave();
                    viewPager.setCurrentItem(0);
                    // Any earlier record of this tab is removed first, then the tab is added as
                    // the newest entry that onBackPressed will pop.
                    removeFromTabHistory(0);
                    addToTabHistory(0);
                    return true;
                case R.id.navigation_album:
                    ((PlayerControl)viewPager.getAdapter().instantiateItem(viewPager,3)).onLeave();
                    viewPager.setCurrentItem(1);
                    removeFromTabHistory(1);
                    addToTabHistory(1);
                    return true;
                case R.id.navigation_playlist:
                    ((PlayerControl)viewPager.getAdapter().instantiateItem(viewPager,3)).onLeave();
                    viewPager.setCurrentItem(2);
                    removeFromTabHistory(2);
                    addToTabHistory(2);
                    // The playlist is refreshed with null on every choice of its tab, after the
                    // page switch.
                    PlayListFragment plistFragment = (PlayListFragment) viewPager.getAdapter().instantiateItem(viewPager, 2);
                    plistFragment.refresh(null);
                    return true;
                // Choosing the player tab itself does not call onLeave.
                case R.id.navigation_player:
                    viewPager.setCurrentItem(3);
                    removeFromTabHistory(3);
                    addToTabHistory(3);
                    return true;
            }
            return false;
        }

    };

    /**
     * Target 1 opens an album: its content is looked up by PARAM_ALBUM_UUID (0 when absent), and
     * if none is found nothing changes. Every other value goes to selectTab, which ignores
     * anything outside 0 to 3; for example, 3 selects the player tab and so runs the navigation
     * listener.
     */
    private void handleGotoTarget(int target) {
        if (target == 1) {
            Content c = ContentService.getInstance().getContent(
                    getIntent().getLongExtra("PARAM_ALBUM_UUID", 0));
            if (c != null)
                showAlbum(c);
        } else {
            selectTab(target);
        }
    }

    /**
     * The album item is enabled only while the album page holds content; onCreate starts it
     * disabled and setAlbumContent switches it.
     */
    private void setAlbumItemEnabled(boolean enabled) {
        MenuItem menuItem = bottomNavigationView.getMenu().findItem(R.id.navigation_album);
        menuItem.setEnabled(enabled);
    }

    /**
     * Maps a pager position to its menu id. setSelectedItemId goes through the navigation
     * listener, so the page switch and the tab-history update happen there; positions outside 0 to
     * 3 do nothing.
     */
    private void selectTab(int tabId) {
        switch (tabId) {
            case 3:
                bottomNavigationView.setSelectedItemId(R.id.navigation_player);
                break;
            case 2:
                bottomNavigationView.setSelectedItemId(R.id.navigation_playlist);
                break;
            case 1:
                bottomNavigationView.setSelectedItemId(R.id.navigation_album);
                break;
            case 0:
                bottomNavigationView.setSelectedItemId(R.id.navigation_albums);
                break;
        }
    }

    /**
     * Content is set first, so the album item is already enabled when tab 1 is selected.
     */
    private void showAlbum(Content content) {
        setAlbumContent(content);
        selectTab(1);
    }

    /**
     * Null clears the album page, disables its menu item and drops position 1 from the tab
     * history, so back navigation cannot return to an empty album. Non-null enables the item and
     * hands the content to the page.
     */
    private void setAlbumContent(Content content) {
        AlbumView albumFragment = (AlbumFragment) viewPager.getAdapter().instantiateItem(viewPager, 1);
        if (content == null) {
            setAlbumItemEnabled(false);
            removeFromTabHistory(1);
            albumFragment.clearContent();
        } else {
            setAlbumItemEnabled(true);
            albumFragment.setContent(content);
        }
    }

    /**
     * The album page is cleared only when it shows the same content, matched by UUID and install
     * date; for example, the same UUID with a different install date leaves it as it is. After
     * clearing, the view returns to the album list at position 0. The current content's UUID and
     * install date must be non-null for the equals calls.
     */
    public void onContentUninstalled(Content content) {
        AlbumFragment albumFragment = (AlbumFragment) viewPager.getAdapter().instantiateItem(viewPager, 1);
        Content currentContent = albumFragment.getContent();

        if (currentContent != null && currentContent.getUuid().equals(content.getUuid())) {
            if (currentContent.getInstallDate().equals(content.getInstallDate())) {
                setAlbumContent(null);
                selectTab(0);
            }
        }
    }

    /**
     * Looks the pager up from the layout on every call; onCreate stores the result in viewPager,
     * which most of the class uses.
     */
    @Override
    protected XViewPager getViewPager() {
        return (XViewPager) findViewById(R.id.viewpager);
    }

    /**
     * Shows the given album, then asks the album page to reload it.
     */
    public void refreshAlbum(Content content) {
        showAlbum(content);
        AlbumFragment aFragment = (AlbumFragment) viewPager.getAdapter().instantiateItem(
                viewPager, 1);
        aFragment.reload();
    }

    /**
     * Only the album page is refreshed, both its content and its views.
     */
    @Override
    public void refreshFragments() {
        AlbumView aFragment = (AlbumFragment) viewPager.getAdapter().instantiateItem(
                viewPager, 1);
        if (aFragment != null) {
            aFragment.refreshContent();
            aFragment.refreshViews();
        }
    }

    /**
     * The playlist page and then the player page may consume back first. Any exception thrown by
     * these steps, from the page handlers or from the history calls, ends the activity with
     * finish().
     */
    @Override
    public void onBackPressed() {
        try {
            PlayListFragment plistFragment = (PlayListFragment) viewPager.getAdapter()
                    .instantiateItem(viewPager, 2);
            if (plistFragment.handleBackPressed())
                return;

            ABookPlayerFragment playerfragment = (ABookPlayerFragment) viewPager.getAdapter()
                    .instantiateItem(viewPager, 3);
            if (playerfragment.handleBackPressed())
                return;

            // drop the current tab, then go back to the previous one
            popTabHistory();
            // selectTab runs the navigation listener, which records the restored tab again as the
            // newest history entry.
            selectTab(popTabHistory());
        } catch (Exception e) {
            finish();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView so that the inflated
        // views use it.
        setTheme(R.style.audiobook);
        super.onCreate(savedInstanceState);
        ThemedActivityHelper.setup(this);
        setContentView(R.layout.bottom_nav_activity);

        bottomNavigationView = (BottomNavigationView) findViewById(R.id.navigation);
        inflateBottomMenu(bottomNavigationView);
        bottomNavigationView.setOnNavigationItemSelectedListener(navigationItemSelectedListener);

        // The album item stays disabled until an album is shown.
        setAlbumItemEnabled(false);

        viewPager = getViewPager();

        // Positions 0 to 3 are the album list, album, playlist and player pages; every
        // instantiateItem call in this class depends on these fixed positions.
        viewPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                Fragment fragment = null;
                switch (position) {

                    case 3:
                        fragment = ABookPlayerFragment.newInstance(3);
                        break;
                    case 2:
                        fragment = PlayListFragment.newInstance(2);
                        break;
                    case 1:
                        fragment = AlbumFragment.newInstance(1);
                        break;
                    case 0:
                        fragment = AlbumsFragment.newInstance(0);
                        break;
                }
                return fragment;
            }

            @Override
            public int getCount() {
                return 4;
            }

        });
        // With a limit of 4 every other page stays attached beside the current one, so
        // instantiateItem elsewhere returns the existing fragments.
        viewPager.setOffscreenPageLimit(4);

        Uri uri = GeneralUtil.cleanUri(getIntent().getData());

        // The last path segment, ignoring case, picks the first page: "album" gives tabId 0 and
        // page 1, "playlist" gives 1 and page 2, "player" gives 2 and page 3. "albumlist" (tabId
        // 3), any other word or a null URI opens page 0.
        if (uri != null) {
            String key = uri.getLastPathSegment().toLowerCase();
            int tabId = -1;
            switch (key) {
                case "player":
                    tabId = 2;
                    break;
                case "playlist":
                    tabId = 1;
                    break;
                case "album":
                    tabId = 0;
                    break;
                case "albumlist":
                    tabId = 3;
                    break;
            }
            if (tabId == 0) {
                viewPager.setCurrentItem(1);
            } else if (tabId == 1) {
                viewPager.setCurrentItem(2);
            } else if (tabId == 2) {
                viewPager.setCurrentItem(3);
            } else {
                viewPager.setCurrentItem(0);
            }
        } else {
            viewPager.setCurrentItem(0);
        }

        // The page listener is added after the first page is set, so that initial choice does not
        // go through PageSelectionHelper.
        viewPager.addOnPageChangeListener(pageChangeListener);
        // Passing the app's broadcast permission means only senders holding it reach these two
        // receivers.
        registerReceiver(updateIconReceiver,
                new IntentFilter("BROADCAST_UPDATE_ICON"), JHubApp.me.getBroadcastPermission(), null);
        registerReceiver(downloadChangedReceiver, new IntentFilter(
                "net.melsafen.jhub.BROADCAST_DOWNLOAD_CHANGED"), JHubApp.me.getBroadcastPermission(), null);

        // Runs after the page was chosen from the URI. A missing PARAM_GOTO_ACTIVITY reads as that
        // page, so the tab chosen from the URI (albums without one) is selected.
        handleGotoTarget(getIntent().getIntExtra("PARAM_GOTO_ACTIVITY", viewPager.getCurrentItem()));
    }

    /**
     * Undoes the two registrations made in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        GeneralUtil.unregisterSafely(this, updateIconReceiver);
        GeneralUtil.unregisterSafely(this, downloadChangedReceiver);
    }

    /**
     * Volume keys are taken over only while the player page (position 3) is shown. The player
     * changes its volume by -1 or +1, then redraws its volume view and controls, and the key is
     * consumed. Other keys, and any key on other pages, go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (getViewPager().getCurrentItem() == 3) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    ((ABookPlayerFragment) viewPager.getAdapter().instantiateItem(viewPager, 3)).changeVolume(keyCode, -1);
                    break;
                case KeyEvent.KEYCODE_VOLUME_UP:
                    ((ABookPlayerFragment) viewPager.getAdapter().instantiateItem(viewPager, 3)).changeVolume(keyCode, 1);
                    break;
                default:
                    return super.onKeyDown(keyCode, event);
            }
            ((ABookPlayerFragment) viewPager.getAdapter().instantiateItem(viewPager, 3)).updateVolumeView();
            ((ABookPlayerFragment) viewPager.getAdapter().instantiateItem(viewPager, 3)).refreshControls(0);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * The new intent replaces the stored one, so handleGotoTarget reads PARAM_ALBUM_UUID from it.
     * Here a missing PARAM_GOTO_ACTIVITY means tab 0, unlike in onCreate, and an intent with no
     * extras changes nothing.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        Bundle extras = intent.getExtras();
        if (extras != null)
            handleGotoTarget(extras.getInt("PARAM_GOTO_ACTIVITY", 0));
    }

    /**
     * The playback and tab-refresh receivers are removed here and added back in onResume, so they
     * run only while the activity is in the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        GeneralUtil.unregisterSafely(this, startReceiver);
        GeneralUtil.unregisterSafely(this, pauseReceiver);
        GeneralUtil.unregisterSafely(this, updateReceiver);
        GeneralUtil.unregisterSafely(this, stopReceiver);
        GeneralUtil.unregisterSafely(this, refreshTabReceiver);

    }

    /**
     * Each resume registers all five again with the same broadcast permission, matching the
     * removals in onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(updateReceiver, new IntentFilter("net.melsafen.jhub.jmediahub.UPDATE"), JHubApp.me.getBroadcastPermission(), null);
        registerReceiver(startReceiver, new IntentFilter("net.melsafen.jhub.jmediahub.START"), JHubApp.me.getBroadcastPermission(), null);
        registerReceiver(pauseReceiver, new IntentFilter("net.melsafen.jhub.jmediahub.PAUSE"), JHubApp.me.getBroadcastPermission(), null);
        registerReceiver(stopReceiver, new IntentFilter("net.melsafen.jhub.jmediahub.STOP"), JHubApp.me.getBroadcastPermission(), null);
        registerReceiver(refreshTabReceiver, new IntentFilter("refreshSlidingTabView"), JHubApp.me.getBroadcastPermission(), null);
    }

}
