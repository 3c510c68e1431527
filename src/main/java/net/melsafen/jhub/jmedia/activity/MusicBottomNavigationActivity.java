/*
 * Shows four pager pages, album list (0), album (1), playlist (2) and player (3), and a bottom
 * navigation bar whose selections move the pager and record a tab history used by back presses.
 * The album tab stays disabled until an album is set. Playback broadcasts are received only
 * between onResume and onPause. Each is passed to the album and player pages through the adapter's
 * instantiateItem, then to every managed fragment that implements MediaEventHandler. When the
 * player page is showing, the volume keys drive the player page's volume methods instead of the
 * default key handling.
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
import android.support.v7.content.res.AppCompatResources;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import java.util.List;

import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.R;
import net.melsafen.jhub.content.model.Content;
import net.melsafen.jhub.content.model.DownloadContent;
import net.melsafen.jhub.jmedia.fragment.AlbumView;
import net.melsafen.jhub.jmedia.fragment.MediaEventHandler;
import net.melsafen.jhub.jmedia.fragment.MusicAlbumsFragment;
import net.melsafen.jhub.jmedia.fragment.PlayerControl;
import net.melsafen.jhub.jmedia.fragment.PlaylistFragment2;
import net.melsafen.jhub.jstore.fragment.PageSelectionHelper;
import net.melsafen.jhub.jstore.service.InstallStateEvent;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.views.XViewPager;

public class MusicBottomNavigationActivity extends BaseViewPagerActivity {


    /**
     * Bundle.getLong yields 0 when PARAM_UUID is absent; both the list page and the album page are
     * then notified.
     */
    private BroadcastReceiver updateIconReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            Long uuid = bundle.getLong("PARAM_UUID");
            ((MusicAlbumsFragment) viewPager.getAdapter().instantiateItem(viewPager, 0)).updateIcon(uuid);
            ((AlbumView) viewPager.getAdapter().instantiateItem(viewPager, 1)).onIconUpdated();
        }

    };

    /**
     * The UUID comes as a String extra parsed by Long.valueOf, so text that isn't a decimal long
     * throws. Only downloads the album page can find are forwarded.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            InstallStateEvent downloadEvent =
                    (InstallStateEvent) intent.getExtras().getSerializable(
                            "BROADCAST_PARAM_DOWNLOAD_EVENT");

            long uuid =
                    Long.valueOf(intent.getExtras().getString("BROADCAST_PARAM_DOWNLOAD_UUID"));
            AlbumView albumView = (AlbumView) viewPager.getAdapter().instantiateItem(viewPager, 1);
            DownloadContent downloadContent = albumView.findDownloadContent(uuid);
            if (downloadContent != null)
                albumView.onDownloadStateChanged(downloadContent, downloadEvent);
        }

    };

    /**
     * Each playback receiver follows the same order: the album page, then the player page at
     * position 3, then every fragment in the manager that implements MediaEventHandler. A page
     * that also implements that interface gets the call in both steps.
     */
    private BroadcastReceiver playStartReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ((AlbumView) viewPager.getAdapter().instantiateItem(viewPager, 1)).onPlayStarted(intent);
            ((PlayerControl) viewPager.getAdapter().instantiateItem(viewPager, 3)).onPlayStarted(intent);

            List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
            for (Fragment fragment : fragmentList) {
                if (fragment instanceof MediaEventHandler)
                    ((MediaEventHandler) fragment).onPlayStarted(intent);
            }
        }
    };
    /**
     * PlayerControl's pause handler takes no intent; the album page and the MediaEventHandler
     * fragments receive it.
     */
    private BroadcastReceiver playPauseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ((AlbumView) viewPager.getAdapter().instantiateItem(viewPager, 1)).onPlayPaused(intent);
            ((PlayerControl) viewPager.getAdapter().instantiateItem(viewPager, 3)).onPlayPaused();

            List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
            for (Fragment fragment : fragmentList) {
                if (fragment instanceof MediaEventHandler)
                    ((MediaEventHandler) fragment).onPlayPaused(intent);
            }

        }
    };


    /**
     * The stop path mirrors the pause path: PlayerControl.onPlayStopped is called without the
     * intent.
     */
    private BroadcastReceiver playStopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ((AlbumView) viewPager.getAdapter().instantiateItem(viewPager, 1)).onPlayStopped(intent);
            ((PlayerControl) viewPager.getAdapter().instantiateItem(viewPager, 3)).onPlayStopped();

            List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
            for (Fragment fragment : fragmentList) {
                if (fragment instanceof MediaEventHandler)
                    ((MediaEventHandler) fragment).onPlayStopped(intent);
            }

        }
    };

    /**
     * Sends player progress or state updates to the same three targets as the other playback
     * receivers.
     */
    private BroadcastReceiver playerUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ((AlbumView) viewPager.getAdapter().instantiateItem(viewPager, 1)).onPlayerUpdated(intent);
            ((PlayerControl) viewPager.getAdapter().instantiateItem(viewPager, 3)).onPlayerUpdated(intent);
            List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
            for (Fragment fragment : fragmentList) {
                if (fragment instanceof MediaEventHandler)
                    ((MediaEventHandler) fragment).onPlayerUpdated(intent);
            }

        }
    };

    /**
     * On "refreshSlidingTabView", reloads the playlist page with 0.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            PlaylistFragment2 playlistFragment = (PlaylistFragment2) viewPager.getAdapter().instantiateItem(viewPager, 2);
            playlistFragment.reload(0);

        }
    };


    /**
     * Page selections go to PageSelectionHelper with this fragment manager; scroll callbacks do
     * nothing.
     */
    protected ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {


        @Override
        public void onPageSelected(int position) {
            PageSelectionHelper.onPageSelected(getSupportFragmentManager(), position);
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }
    };

    /**
     * This listener also runs on setSelectedItemId, which is how selectNavItem moves the pager.
     * Every tab except the player first calls onTabLeft on the player page. Remove-then-push puts
     * the chosen page at the top of the history that onBackPressed pops.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener navigationListener =new BottomNavigationView.OnNavigationItemSelectedListener(){

        @Override
        public boolean onNavigationItemSelected(MenuItem item) {

            switch (item.getItemId()){
                case R.id.navigation_albums:
                    ((PlayerControl) viewPager.getAdapter().instantiateItem(viewPager, 3)).onTabLeft();
                    viewPager.setCurrentItem(0);
                    removeTabHistory(0);
                    pushTabHistory(0);
                    return true;

                case R.id.navigation_album:
                    ((PlayerControl) viewPager.getAdapter().instantiateItem(viewPager, 3)).onTabLeft();
                    viewPager.setCurrentItem(1);
                    removeTabHistory(1);
                    pushTabHistory(1);
                    return true;
                // Choosing the playlist also reloads it, passing a null Integer rather than the 0
                // that refreshReceiver passes.
                case R.id.navigation_playlist:
                    ((PlayerControl) viewPager.getAdapter().instantiateItem(viewPager, 3)).onTabLeft();
                    viewPager.setCurrentItem(2);
                    removeTabHistory(2);
                    pushTabHistory(2);

                            PlaylistFragment2 playlistFragment = (PlaylistFragment2) viewPager.getAdapter().instantiateItem(viewPager, 2);
            playlistFragment.reload((Integer) null);

                    return true;
                case R.id.navigation_player:
                    viewPager.setCurrentItem(3);
                    removeTabHistory(3);
                    pushTabHistory(3);
                    return true;
            }
            // Unknown item IDs return false, leaving the bar's selection unchanged.
            return false;
        }
    };


    /**
     * Below Lollipop, the four icons are reloaded through AppCompatResources, which can inflate
     * vector drawables there. Indices 0 to 3 follow the item order of R.menu.menu_music.
     */
    private void setupNavigationMenu(BottomNavigationView bottomNavigationView){
              bottomNavigationView.inflateMenu(R.menu.menu_music);
              if (Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP) {
                  Menu bnmenu = bottomNavigationView.getMenu();
                  Drawable drawable = AppCompatResources.getDrawable(getBaseContext(), R.drawable.ic_album_black);
                  bnmenu.getItem(0).setIcon(drawable);
                  drawable = AppCompatResources.getDrawable(getBaseContext(), R.drawable.ic_audiotrack_black);
                  bnmenu.getItem(1).setIcon(drawable);
                  drawable = AppCompatResources.getDrawable(getBaseContext(), R.drawable.ic_playlist_play_black);
                  bnmenu.getItem(2).setIcon(drawable);
                  drawable = AppCompatResources.getDrawable(getBaseContext(), R.drawable.ic_play_circle_outline_black);
                  bnmenu.getItem(3).setIcon(drawable);
              }
    }

    /**
     * Position 1 loads the album from PARAM_ALBUM_UUID (default 0) and does nothing when
     * ContentService has no such content. Other positions go to selectNavItem, which handles only
     * 0 to 3.
     */
    private void openTab(int position) {
        if (position == 1) {
            long albumId = getIntent().getLongExtra("PARAM_ALBUM_UUID", 0);
            Content content = net.melsafen.jhub.service.ContentService.getInstance().getContent(albumId);
            if (content != null)
                showAlbum(content);
        } else {
            selectNavItem(position);
        }
    }

    private void setAlbumMenuEnabled(boolean enable) {
        bottomNavigationView.getMenu().findItem(R.id.navigation_album).setEnabled(enable);
    }

    /**
     * Goes through the navigation bar so the listener moves the pager and updates the history
     * together.
     */
    private void selectNavItem(int position) {
        switch (position) {
            case 0: {
                bottomNavigationView.setSelectedItemId(R.id.navigation_albums);
                break;
            }
            case 1: {
                bottomNavigationView.setSelectedItemId(R.id.navigation_album);
                break;
            }
            case 2: {
                bottomNavigationView.setSelectedItemId(R.id.navigation_playlist);
                break;
            }
            case 3: {
                bottomNavigationView.setSelectedItemId(R.id.navigation_player);
                break;
            }
        }
    }

    private void showAlbum(Content content) {
        setCurrentAlbum(content);
        selectNavItem(1);
    }

    /**
     * null disables the album tab and drops page 1 from the history before clearing the page, so
     * back cannot land on an empty album.
     */
    private void setCurrentAlbum(Content content) {
        AlbumView albumView = (AlbumView) viewPager.getAdapter().instantiateItem(viewPager, 1);
        if (content == null) {
            setAlbumMenuEnabled(false);
            removeTabHistory(1);
            albumView.clearAlbum();
        } else {
            setAlbumMenuEnabled(true);
            albumView.setAlbum(content);
        }
    }

    /**
     * Only when the uninstalled content matches the shown album on both UUID and install date is
     * the album cleared and the list page selected.
     */
    public void onContentUninstalled(Content content) {
        AlbumView albumView = (AlbumView) viewPager.getAdapter().instantiateItem(viewPager, 1);
        Content current = albumView.getAlbum();
        if (current == null)
            return;
        if (current.getUuid().equals(content.getUuid()) && current.getInstallDate().equals(content.getInstallDate())) {
            setCurrentAlbum(null);
            selectNavItem(0);
        }
    }

    /**
     * Selects the album tab with the updated content, then has the page reload its data.
     */
    public void onContentUpdated(Content content) {
        showAlbum(content);
        AlbumView albumView = (AlbumView) viewPager.getAdapter().instantiateItem(viewPager, 1);
        albumView.reloadAlbum();
    }


    @Override
    protected XViewPager findViewPager() {
        return (XViewPager) findViewById(R.id.viewpager);
    }

    /**
     * The null check returns early; otherwise the album page refreshes its item list and then its
     * state.
     */
    @Override
    public void refreshContents() {
        AlbumView albumView = (AlbumView) viewPager.getAdapter().instantiateItem(viewPager, 1);
        if (albumView == null)
            return;
        albumView.refreshItems();
        albumView.refreshState();
    }

    /**
     * The playlist page, then the player page, may consume back first; a true result stops here.
     * After that, the current tab is popped and the one beneath it is selected. An exception
     * anywhere in this chain finishes the activity.
     */
    @Override
    public void onBackPressed() {
        try {
            PlaylistFragment2 playlistFragment = (PlaylistFragment2) viewPager.getAdapter().instantiateItem(viewPager, 2);
            if (playlistFragment.handleBackPressed())
                return;
            PlayerControl playerControl = (PlayerControl) viewPager.getAdapter().instantiateItem(viewPager, 3);
            if (playerControl.handleBackPressed()) {

                return;
            }
            // drop the current tab from the history, then go back to the previous one
            popTabHistory();
            selectNavItem(popTabHistory().intValue());
        } catch (Exception e) {
            finish();
        }
    }


    /**
     * The theme is set before super.onCreate so it applies before views are inflated.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.jmedia);
        super.onCreate(savedInstanceState);
        ThemedActivityHelper.initActivity(this);
        setContentView(R.layout.bottom_nav_activity);

        bottomNavigationView=(BottomNavigationView)findViewById(R.id.navigation);
        setupNavigationMenu(bottomNavigationView);

        bottomNavigationView.setOnNavigationItemSelectedListener(navigationListener);

        // The album tab stays disabled until setCurrentAlbum receives content.
        setAlbumMenuEnabled(false);

        viewPager = findViewPager();
        // Four pages, whose positions match the indices used by selectNavItem, the receivers and
        // onKeyDown.
        viewPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()){
            @Override
            public int getCount() {
                return 4;
            }

            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0: {
                        Fragment fragment = MusicAlbumsFragment.newInstance(0);
                        return fragment;
                    }
                    case 1: {
                        Fragment fragment = AlbumView.newInstance(1);
                        return fragment;
                    }
                    case 2: {
                        Fragment fragment = PlaylistFragment2.newInstance(2);
                        return fragment;
                    }
                    case 3: {
                        Fragment fragment = PlayerControl.newInstance(3);
                        return fragment;
                    }
                }
                return null;
            }
        });

        // The limit counts pages on each side of the current page, so 4 keeps all four pages
        // alive. This lets the receivers reach the playlist and player pages from any tab.
        viewPager.setOffscreenPageLimit(4);

        // The lower-cased last path segment chooses the first page. "album" sets ind 0 and opens
        // page 1, "playlist" opens page 2, "player" opens page 3. "albumlist" (ind 3) and any
        // unknown segment open page 0.
        Uri uri = GeneralUtil.cleanUri(getIntent().getData());

        if (uri != null) {
            String string = uri.getLastPathSegment().toLowerCase();
            int ind = -1;
            switch (string) {
                case "album": {
                    ind = 0;
                    break;
                }
                case "playlist": {
                    ind = 1;
                    break;
                }
                case "player": {
                    ind = 2;
                    break;
                }
                case "albumlist": {
                    ind = 3;
                    break;
                }
            }
            if (ind == 0) {
                viewPager.setCurrentItem(1);
            } else if (ind == 1) {
                viewPager.setCurrentItem(2);
            } else if (ind == 2) {
                viewPager.setCurrentItem(3);
            } else {
                viewPager.setCurrentItem(0);
            }
        } else {
            viewPager.setCurrentItem(0);
        }

        // Added after the first setCurrentItem, so that first selection does not reach
        // PageSelectionHelper.
        viewPager.addOnPageChangeListener(pageChangeListener);

        // Only the icon and download receivers are registered for the whole lifetime. The playback
        // receivers follow onResume and onPause. The permission argument limits senders to holders
        // of the app's broadcast permission.
        registerReceiver(updateIconReceiver, new IntentFilter("BROADCAST_UPDATE_ICON"),
                JHubApp.me.getBroadcastPermission(), null);
        registerReceiver(downloadReceiver, new IntentFilter("net.melsafen.jhub.BROADCAST_DOWNLOAD_CHANGED"),
                JHubApp.me.getBroadcastPermission(), null);

        // A missing PARAM_GOTO_ACTIVITY reads as the page chosen from the URI above.
        openTab(getIntent().getIntExtra("PARAM_GOTO_ACTIVITY", viewPager.getCurrentItem()));


    }

    /**
     * Unregisters the two receivers registered in onCreate; onPause handles the other five.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        GeneralUtil.unregisterSafely(this, updateIconReceiver);
        GeneralUtil.unregisterSafely(this, downloadReceiver);
    }

    /**
     * Applies only while page 3, the player, is current. The volume keys pass a direction of -1 or
     * +1, then update the volume view and call refreshVolume(0). Returning true consumes the key
     * so it is not passed on to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (findViewPager().getCurrentItem() == 3) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    ((PlayerControl) viewPager.getAdapter().instantiateItem(viewPager, 3)).adjustVolume(keyCode, -1);
                    ((PlayerControl) viewPager.getAdapter().instantiateItem(viewPager, 3)).updateVolumeView();
                    ((PlayerControl) viewPager.getAdapter().instantiateItem(viewPager, 3)).refreshVolume(0);
                    return true;
                case KeyEvent.KEYCODE_VOLUME_UP:
                    ((PlayerControl) viewPager.getAdapter().instantiateItem(viewPager, 3)).adjustVolume(keyCode, 1);
                    ((PlayerControl) viewPager.getAdapter().instantiateItem(viewPager, 3)).updateVolumeView();
                    ((PlayerControl) viewPager.getAdapter().instantiateItem(viewPager, 3)).refreshVolume(0);
                    return true;

                default:
                    return super.onKeyDown(keyCode, event);
            }

        } else
            return super.onKeyDown(keyCode, event);
    }

    /**
     * setIntent comes first because openTab reads the album UUID through getIntent. A missing
     * PARAM_GOTO_ACTIVITY means page 0, and an intent with no extras is ignored.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        Bundle extras = intent.getExtras();
        if (extras != null) {
            openTab(extras.getInt("PARAM_GOTO_ACTIVITY", 0));
        }
    }

    /**
     * Removes the five playback and refresh receivers, so paused pages get no playback broadcasts
     * until onResume registers them again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        GeneralUtil.unregisterSafely(this, playStartReceiver);
        GeneralUtil.unregisterSafely(this, playPauseReceiver);
        GeneralUtil.unregisterSafely(this, playerUpdateReceiver);
        GeneralUtil.unregisterSafely(this, playStopReceiver);
        GeneralUtil.unregisterSafely(this, refreshReceiver);
    }

    /**
     * Each playback action string maps to one receiver; refreshReceiver listens for
     * "refreshSlidingTabView". All five require the app's broadcast permission.
     */
    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(playerUpdateReceiver, new IntentFilter("net.melsafen.jhub.jmediahub.UPDATE"),
                JHubApp.me.getBroadcastPermission(), null);
        registerReceiver(playStartReceiver, new IntentFilter("net.melsafen.jhub.jmediahub.START"),
                JHubApp.me.getBroadcastPermission(), null);
        registerReceiver(playPauseReceiver, new IntentFilter("net.melsafen.jhub.jmediahub.PAUSE"),
                JHubApp.me.getBroadcastPermission(), null);
        registerReceiver(playStopReceiver, new IntentFilter("net.melsafen.jhub.jmediahub.STOP"),
                JHubApp.me.getBroadcastPermission(), null);
        registerReceiver(refreshReceiver, new IntentFilter("refreshSlidingTabView"),
                JHubApp.me.getBroadcastPermission(), null);
    }
}
