/*
 * Hosts a single movie-list tab inside an ActivityGroup and tracks the selected album through
 * broadcasts, intents and saved state. onCreate calls setupTabs first, since it assigns tabHost,
 * which selectTab reads. The album comes from a "select_album" broadcast, the album id in a launch
 * or new intent, or restored state. It is cleared by "delete_album" and sent out again on each
 * onResume while both receivers are registered.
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

public class LargeJMovieTabsActivity extends ActivityGroup {

    LoggerFactory.TagLogger logger = LoggerFactory.getInstance().getLogger("LargeJMovieTabsActivity");
    /**
     * Takes the album carried under "album". Extras without that key set the selection to null,
     * while a broadcast with no extras changes nothing.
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
     * Clears the selection on any "delete_album" broadcast that has extras, regardless of which
     * album it names.
     */
    private BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                selectedAlbum = null;
            }
        }
    };
    private TabHost tabHost;
    private Content selectedAlbum = null;

    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("SAVED_CONTENT", this.selectedAlbum);
        // With one tab, the saved index is always 0 here.
        outState.putInt("SAVED_TARGET", this.tabHost.getCurrentTab());
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        this.selectedAlbum = (Content) savedInstanceState.getSerializable("SAVED_CONTENT");
        // selectTab ignores any index of 1 or more, because only one tab exists.
        selectTab(savedInstanceState.getInt("SAVED_TARGET"));
    }

    /**
     * Only "select_album" is forwarded. Other actions are dropped without notice.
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
        setTheme(R.style.movie_list);
        new ThemedActivityHelper(this).applyTheme();
        setContentView(R.layout.jm_startup_activity);

        setupTabs();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A missing index defaults to 0, so extras alone trigger the album lookup. Any other
            // value leaves tab 0 from setupTabs in place.
            int activityIndex = extras.getInt("PARAM_GOTO_ACTIVITY", 0);
            if (activityIndex == 0) {
                // Without PARAM_ALBUM_UUID, getLong yields 0 and that id is looked up.
                selectedAlbum = MediaService.getInstance().getContentById(extras.getLong("PARAM_ALBUM_UUID"));
                // Stores the resolved album in this activity's own intent under "album".
                getIntent().putExtra("album", selectedAlbum);
                selectTab(0);
            }
        }
        ViewTracker.trackView(this, this.getClass().getSimpleName());
    }

    /**
     * Unlike onCreate, a new intent does not replace getIntent(), so the album is written into the
     * original intent.
     */
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle extras = intent.getExtras();
        if (extras != null) {
            int activityIndex = extras.getInt("PARAM_GOTO_ACTIVITY", 0);
            if (activityIndex == 0) {
                selectedAlbum = MediaService.getInstance().getContentById(extras.getLong("PARAM_ALBUM_UUID"));
                getIntent().putExtra("album", this.selectedAlbum);
                selectTab(0);
            }
        }
    }

    /**
     * No "play_all" receiver is registered, since there is no player tab to switch to.
     */
    protected void onResume() {
        super.onResume();
        registerReceiver(albumReceiver, new IntentFilter("select_album"), JHubApp.me.getReceiverPermission(), null);
        registerReceiver(deleteReceiver, new IntentFilter("delete_album"), JHubApp.me.getReceiverPermission(), null);
        // Repeats the current album selection each time the activity comes to the front.
        if (selectedAlbum != null) {
            broadcastAlbumSelection("select_album", selectedAlbum);
        }
    }

    public void onPause() {
        super.onPause();
        // Must match the two registrations in onResume, because unregistering an unregistered
        // receiver throws.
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
                InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (im != null) {
                    im.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });

        // The only tab, index 0, hosts the movie list.
        addTabWithIndex(new Intent().setClass(this, MovielistAndMovieFragmentActivity.class), getString(R.string.movie_list_title),
                R.drawable.jf_ic_tab_goto_albumlist_de, R.drawable.jf_btn_tab);

        selectTab(0);
    }

    private void addTabWithIndex(Intent intent, String contentTitle, int icon1Id, int icon2Id) {
        View tabView = createTabView(tabHost.getContext(), icon1Id, icon2Id);
        TabHost.TabSpec tabSpec = tabHost.newTabSpec(contentTitle).setIndicator(tabView).setContent(intent);
        tabHost.addTab(tabSpec);
    }

    /**
     * icon1Id is the image and icon2Id the background of the tab_icon ImageView.
     */
    private static View createTabView(final Context context, int icon1Id, int icon2Id) {
        View view = LayoutInflater.from(context).inflate(R.layout.jm_tab_layout, null);
        ImageView img = (ImageView) view.findViewById(R.id.tab_icon);
        img.setImageResource(icon1Id);
        img.setBackgroundResource(icon2Id);
        return view;
    }

    /**
     * With one tab, every index except 0 is ignored.
     */
    private void selectTab(int index) {
        if (index < tabHost.getTabWidget().getTabCount()) {
            tabHost.setCurrentTab(index);
        }
    }

}
