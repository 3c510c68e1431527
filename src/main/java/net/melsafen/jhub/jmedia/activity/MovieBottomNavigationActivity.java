/*
 * Shows two pager pages, an album list at position 0 and a single album at position 1, and a
 * bottom navigation bar that switches between them. Choosing a tab moves the pager and records the
 * tab in a history, and back presses pop that history. The album tab stays disabled until
 * setCurrentAlbum receives an album. The receivers pass icon and download broadcasts to the page
 * fragments, which they fetch by position through the adapter's instantiateItem. onCreate picks
 * the starting page from the intent URI and then from the PARAM_GOTO_ACTIVITY extra.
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
import android.view.Menu;
import android.view.MenuItem;

import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.R;
import net.melsafen.jhub.content.model.Content;
import net.melsafen.jhub.content.model.DownloadContent;
import net.melsafen.jhub.jmedia.fragment.MovieAlbumFragment;
import net.melsafen.jhub.jmedia.fragment.MovieAlbumsFragment;
import net.melsafen.jhub.jstore.fragment.PageSelectionHelper;
import net.melsafen.jhub.jstore.service.InstallStateEvent;
import net.melsafen.jhub.service.ContentService;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.views.XViewPager;

public class MovieBottomNavigationActivity extends BaseViewPagerActivity {


    /**
     * Sends an icon change to both pages. Bundle.getLong returns 0 when PARAM_UUID is absent, so
     * that case asks the list page to update item 0.
     */
    private BroadcastReceiver updateIconReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            Long uuid = bundle.getLong("PARAM_UUID");
            ((MovieAlbumsFragment) viewPager.getAdapter().instantiateItem(viewPager, 0)).updateIcon(uuid);
            ((MovieAlbumFragment) viewPager.getAdapter().instantiateItem(viewPager, 1)).onIconUpdated();
        }

    };

    /**
     * Forwards a download state change to the album page. The UUID arrives as a String extra and
     * is parsed with Long.valueOf, so text that isn't a decimal long throws NumberFormatException.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            InstallStateEvent downloadEvent =
                    (InstallStateEvent) intent.getExtras().getSerializable(
                            "BROADCAST_PARAM_DOWNLOAD_EVENT");

            long uuid =
                    Long.valueOf(intent.getExtras().getString("BROADCAST_PARAM_DOWNLOAD_UUID"));
            // FragmentStatePagerAdapter.instantiateItem returns the page fragment the manager
            // already holds and creates it through getItem only when none exists.
            MovieAlbumFragment albumView = (MovieAlbumFragment) viewPager.getAdapter().instantiateItem(viewPager, 1);
            DownloadContent downloadContent = albumView.findDownloadContent(uuid);
            // The album page ignores downloads it does not list.
            if (downloadContent != null)
                albumView.onDownloadStateChanged(downloadContent, downloadEvent);
        }

    };

    /**
     * Only page selection matters here; it is passed to PageSelectionHelper with this activity's
     * fragment manager. Scroll callbacks are left empty.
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
     * BottomNavigationView runs this listener on taps and also on setSelectedItemId, so
     * selectNavItem moves the pager through this code.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener navigationListener =new BottomNavigationView.OnNavigationItemSelectedListener(){

        @Override
        public boolean onNavigationItemSelected(MenuItem item) {

            switch (item.getItemId()){
                // Removing the page before pushing it puts it at the top of the history, where
                // onBackPressed pops from.
                case R.id.navigation_albums_movie:
                    viewPager.setCurrentItem(0);
                    removeTabHistory(0);
                    pushTabHistory(0);
                    return true;

                case R.id.navigation_album_movie:
                    viewPager.setCurrentItem(1);
                    removeTabHistory(1);
                    pushTabHistory(1);
                    return true;
            }
            // Returning false for an unknown item leaves the bar's selection as it was.
            return false;
        }
    };


    /**
     * Below Lollipop, the icons are reloaded through AppCompatResources, which can inflate vector
     * drawables on those platforms. Indices 0 and 1 follow the item order of R.menu.menu_movie.
     */
    private void setupNavigationMenu(BottomNavigationView bottomNavigationView){
              bottomNavigationView.inflateMenu(R.menu.menu_movie);
              if (Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP) {
                  Menu bnmenu = bottomNavigationView.getMenu();
                  Drawable drawable = AppCompatResources.getDrawable(getBaseContext(), R.drawable.ic_local_movies_black);
                  bnmenu.getItem(0).setIcon(drawable);
                  drawable = AppCompatResources.getDrawable(getBaseContext(), R.drawable.ic_movie_black);
                  bnmenu.getItem(1).setIcon(drawable);
              }
    }

    /**
     * Position 1 needs an album: PARAM_ALBUM_UUID (default 0) is looked up in ContentService, and
     * nothing changes when no content is found. Any other position goes to selectNavItem, which
     * ignores values other than 0 and 1.
     */
    private void openTab(int position) {
        if (position == 1) {
            long albumId = getIntent().getLongExtra("PARAM_ALBUM_UUID", 0);
            Content content = ContentService.getInstance().getContent(albumId);
            if (content != null)
                showAlbum(content);
        } else {
            selectNavItem(position);
        }
    }

    private void setAlbumMenuEnabled(boolean enable) {
        bottomNavigationView.getMenu().findItem(R.id.navigation_album_movie).setEnabled(enable);
    }

    /**
     * Selects through the navigation bar rather than the pager, so the listener also updates the
     * tab history.
     */
    private void selectNavItem(int position) {
        switch (position) {
            case 0: {
                bottomNavigationView.setSelectedItemId(R.id.navigation_albums_movie);
                break;
            }
            case 1: {
                bottomNavigationView.setSelectedItemId(R.id.navigation_album_movie);
                break;
            }

        }
    }

    private void showAlbum(Content content) {
        setCurrentAlbum(content);
        selectNavItem(1);
    }

    /**
     * With null, the album tab is disabled and removed from the history, so back cannot return to
     * an empty album page.
     */
    private void setCurrentAlbum(Content content) {
        MovieAlbumFragment albumView = (MovieAlbumFragment) viewPager.getAdapter().instantiateItem(viewPager, 1);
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
     * Leaves the album page only when the uninstalled content matches the shown album on both UUID
     * and install date. It then clears the album and switches to the list page.
     */
    public void onContentUninstalled(Content content) {
        MovieAlbumFragment albumView = (MovieAlbumFragment) viewPager.getAdapter().instantiateItem(viewPager, 1);
        Content current = albumView.getAlbum();
        if (current == null)
            return;
        if (current.getUuid().equals(content.getUuid()) && current.getInstallDate().equals(content.getInstallDate())) {
            setCurrentAlbum(null);
            selectNavItem(0);
        }
    }

    /**
     * showAlbum selects the album tab first; reloadAlbum then makes the page fetch its data again.
     */
    public void onContentUpdated(Content content) {
        showAlbum(content);
        MovieAlbumFragment albumView = (MovieAlbumFragment) viewPager.getAdapter().instantiateItem(viewPager, 1);
        albumView.reloadAlbum();
    }

    @Override
    protected XViewPager findViewPager() {
        return (XViewPager) findViewById(R.id.viewpager);
    }

    @Override
    public void refreshContents() {
        MovieAlbumFragment albumView = (MovieAlbumFragment) viewPager.getAdapter().instantiateItem(viewPager, 1);
        if (albumView == null)
            return;
        albumView.refreshItems();
    }

    /**
     * If popping or selecting throws, for example once the history has run out, the activity
     * finishes instead.
     */
    @Override
    public void onBackPressed() {
        try {
            // drop the current tab from the history, then go back to the previous one
            popTabHistory();
            selectNavItem(popTabHistory().intValue());
        } catch (Exception e) {
            finish();
        }
    }


    /**
     * setTheme must come before super.onCreate so the theme applies before any view is inflated.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.movie);
        super.onCreate(savedInstanceState);
        ThemedActivityHelper.initActivity(this);
        setContentView(R.layout.bottom_nav_activity);

        bottomNavigationView=(BottomNavigationView)findViewById(R.id.navigation);
        setupNavigationMenu(bottomNavigationView);

        bottomNavigationView.setOnNavigationItemSelectedListener(navigationListener);

        // Disabled at start; setCurrentAlbum enables the item when an album is set.
        setAlbumMenuEnabled(false);

        viewPager = findViewPager();
        // getCount fixes the pager at two pages, so getItem's null return is never reached through
        // the pager.
        viewPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()){
            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0: {
                        Fragment fragment = MovieAlbumsFragment.newInstance(0);
                        return fragment;
                    }
                    case 1: {
                        Fragment fragment = MovieAlbumFragment.newInstance(1);
                        return fragment;
                    }

                }
                return null;
            }
        });

        // A limit of 4 is more than the page count, so both pages stay attached once created and
        // the receivers' instantiateItem calls find the existing fragments.
        viewPager.setOffscreenPageLimit(4);

        // The last path segment, in lower case, chooses the first page. "album" sets ind 0 and
        // opens page 1; "albumlist" sets ind 1 and, like any other segment, falls to page 0.
        Uri uri = GeneralUtil.cleanUri(getIntent().getData());

        if (uri != null) {
            String string = uri.getLastPathSegment().toLowerCase();
            int ind = -1;
            switch (string) {
                case "album": {
                    ind = 0;
                    break;
                }
                case "albumlist": {
                    ind = 1;
                    break;
                }

            }
            if (ind == 0) {
                viewPager.setCurrentItem(1);
            } else {
                viewPager.setCurrentItem(0);
            }
        } else {
            viewPager.setCurrentItem(0);
        }

        // The listener is added after the first setCurrentItem, so PageSelectionHelper does not
        // receive that first selection.
        viewPager.addOnPageChangeListener(pageChangeListener);

        // Passing a broadcast permission restricts these receivers to senders that hold it. The
        // null scheduler runs onReceive on the main thread.
        registerReceiver(updateIconReceiver, new IntentFilter("BROADCAST_UPDATE_ICON"),
                JHubApp.me.getBroadcastPermission(), null);
        registerReceiver(downloadReceiver, new IntentFilter("net.melsafen.jhub.BROADCAST_DOWNLOAD_CHANGED"),
                JHubApp.me.getBroadcastPermission(), null);

        // A missing PARAM_GOTO_ACTIVITY reads as the page chosen from the URI above.
        openTab(getIntent().getIntExtra("PARAM_GOTO_ACTIVITY", viewPager.getCurrentItem()));
    }

    /**
     * unregisterSafely is used for both receivers registered in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        GeneralUtil.unregisterSafely(this, updateIconReceiver);
        GeneralUtil.unregisterSafely(this, downloadReceiver);
    }

    /**
     * setIntent runs first because openTab reads PARAM_ALBUM_UUID through getIntent. Here a
     * missing PARAM_GOTO_ACTIVITY means page 0, and an intent with no extras changes nothing.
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
     * Registers the icon receiver again each time the activity resumes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(updateIconReceiver, new IntentFilter("BROADCAST_UPDATE_ICON"),
                JHubApp.me.getBroadcastPermission(), null);
    }
}
