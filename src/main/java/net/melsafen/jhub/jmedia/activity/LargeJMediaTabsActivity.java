/*
 * Hosts two tabbed activities, an album list and a player, inside one ActivityGroup and keeps
 * track of the selected album. setupTabs runs first in onCreate and assigns tabHost, which every
 * later selectTab call depends on. The album can come from a "select_album" broadcast, from the
 * album id in a launch or new intent, or from saved state. A "delete_album" broadcast clears it.
 * onResume sends it out again, and the three receivers are live only between onResume and onPause.
 */
package net.melsafen.jhub.jmedia.activity;


import android.app.ActivityGroup;
import net.melsafen.jhub.jstore.activity.ThemedActivityHelper;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TabHost;

import app.log.LoggerFactory;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.R;
import net.melsafen.jhub.content.model.Content;
import net.melsafen.jhub.service.MediaService;
import app.track.ViewTracker;
import net.melsafen.jhub.util.BroadcastHandler;

public class LargeJMediaTabsActivity extends ActivityGroup {

    LoggerFactory.TagLogger logger = LoggerFactory.getInstance().getLogger("LargeJMediaTabsActivity");
    /**
     * Stores whatever the broadcast carries under "album". A broadcast with no extras leaves the
     * selection unchanged, while extras without that key set it to null.
     */
    private BroadcastReceiver albumReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                selectedAlbum = (Content) extras.getSerializable("album");
            }
        }
    };


    /**
     * Any "delete_album" broadcast that has extras clears the selection, whichever album it names.
     * One without extras is ignored.
     */
    private BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                selectedAlbum = null;
            }
        }
    };

    /**
     * Switches to tab 1, the player tab, whenever a "play_all" broadcast arrives while resumed.
     */
    private BroadcastReceiver playAllReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            selectTab(1);
        }
    };

    private TabHost tabHost;
    private Content selectedAlbum = null;

    /**
     * Saves the album, which may be null, together with the current tab index, so
     * onRestoreInstanceState can bring back both.
     */
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("SAVED_CONTENT", this.selectedAlbum);
        outState.putInt("SAVED_TARGET", this.tabHost.getCurrentTab());
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        this.selectedAlbum = (Content) savedInstanceState.getSerializable("SAVED_CONTENT");
        // selectTab drops a saved index that is at or beyond the tab count.
        selectTab(savedInstanceState.getInt("SAVED_TARGET"));
    }

    /**
     * Only the "select_album" action is sent. Any other action string is silently ignored.
     */
    protected void broadcastAlbumSelection(String action, Content album) {
        if (action.equals("select_album")) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("album", album);
            BroadcastHandler.sendBroadcastWithExtras("select_album", bundle);
        }
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setTheme(R.style.jmedia_list);
        new ThemedActivityHelper(this).applyTheme();
        setContentView(R.layout.jm_startup_activity);

        setupTabs();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A missing index defaults to 0, so extras without PARAM_GOTO_ACTIVITY still trigger
            // an album lookup. The value 3 opens the player tab, 0 opens the album tab, and any
            // other value keeps tab 0 from setupTabs.
            int activityIndex = extras.getInt("PARAM_GOTO_ACTIVITY", 0);
            if (activityIndex == 3) {
                selectTab(1);
            } else if (activityIndex == 0) {
                // getLong returns 0 when PARAM_ALBUM_UUID is absent, so the lookup then runs with
                // id 0.
                selectedAlbum = MediaService.getInstance().getContentById(extras.getLong("PARAM_ALBUM_UUID"));
                // Puts the looked-up album into this activity's own intent under "album", so later
                // reads of getIntent() see it.
                getIntent().putExtra("album", selectedAlbum);
                selectTab(0);
            }
        }
        ViewTracker.trackView(this, this.getClass().getSimpleName());
    }

    /**
     * Applies the same routing as onCreate to an intent delivered to the running instance.
     * getIntent() still returns the original intent, so the album is written into that one.
     */
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle extras = intent.getExtras();
        if (extras != null) {
            int activityIndex = extras.getInt("PARAM_GOTO_ACTIVITY", 0);
            if (activityIndex == 3) {
                selectTab(1);
                return;
            } else if (activityIndex == 0) {
                selectedAlbum = MediaService.getInstance().getContentById(extras.getLong("PARAM_ALBUM_UUID"));
                getIntent().putExtra("album", this.selectedAlbum);
                selectTab(0);
                return;
            }
        }
    }

    protected void onResume() {
        super.onResume();
        // All three receivers are registered with the app's receiver permission and are removed in
        // onPause.
        registerReceiver(playAllReceiver, new IntentFilter("play_all"), JHubApp.me.getReceiverPermission(), null);
        registerReceiver(albumReceiver, new IntentFilter("select_album"), JHubApp.me.getReceiverPermission(), null);
        registerReceiver(deleteReceiver, new IntentFilter("delete_album"), JHubApp.me.getReceiverPermission(), null);
        // Sends the remembered album out again each time the activity comes to the front.
        if (selectedAlbum != null) {
            broadcastAlbumSelection("select_album", selectedAlbum);
        }
    }

    public void onPause() {
        super.onPause();
        // Must mirror the registrations in onResume, because unregistering a receiver that is not
        // registered throws.
        unregisterReceiver(playAllReceiver);
        unregisterReceiver(albumReceiver);
        unregisterReceiver(deleteReceiver);
    }

    private void setupTabs() {
        tabHost = (TabHost) findViewById(R.id.tabhost);
        tabHost.setup(this.getLocalActivityManager());
        // Hide the soft keyboard whenever the tab changes
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                InputMethodManager im = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                if(im != null) {
                    im.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });

        // Tab order fixes the indices: 0 is the album list and 1 is the player, as used by
        // selectTab calls elsewhere.
        addTabWithIndex(new Intent().setClass(this, AlbumlistAndAlbumFragmentActivity.class), getString(R.string.albumlist_title),
                R.drawable.title_ic_albums, R.drawable.jm_btn_tab);

        addTabWithIndex(new Intent().setClass(this, PlayerAndPlayListFragmentActivity.class), getString(R.string.player_title),
                R.drawable.title_ic_player, R.drawable.jm_btn_tab);

        selectTab(0);
    }

    private void addTabWithIndex(Intent intent, String contentTitle, int icon1Id, int icon2Id) {
        View tabView = createTabView(tabHost.getContext(), icon1Id, icon2Id);
        // The localized title serves as the tab's tag, and the inflated view serves as its
        // indicator.
        TabHost.TabSpec tabSpec = tabHost.newTabSpec(contentTitle).setIndicator(tabView).setContent(intent);
        tabHost.addTab(tabSpec);
    }

    /**
     * icon1Id becomes the image and icon2Id the background of the layout's single tab_icon
     * ImageView.
     */
    private static View createTabView(final Context context, int icon1Id, int icon2Id) {
        View view = LayoutInflater.from(context).inflate(R.layout.jm_tab_layout, null);
        ImageView img = (ImageView) view.findViewById(R.id.tab_icon);
        img.setImageResource(icon1Id);
        img.setBackgroundResource(icon2Id);
        return view;
    }

    /**
     * Indices at or beyond the tab count are ignored, so a stale saved index cannot select a
     * missing tab.
     */
    private void selectTab(int index) {
        if (index < tabHost.getTabWidget().getTabCount()) {
            tabHost.setCurrentTab(index);
        }
    }
}
