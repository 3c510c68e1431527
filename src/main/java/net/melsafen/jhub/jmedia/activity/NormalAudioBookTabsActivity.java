/*
 * Hosts the audio book screens as three tabs and routes launch intents to one of them. The detail
 * tab at index 1 is hidden on creation. It is shown only once PARAM_ALBUM_UUID resolves to an
 * album through MediaService, and that album is then stored under "album" in this activity's
 * launch intent, where the detail tab reads it. onAlbumChanged with null hides and removes the
 * detail tab and broadcasts the deletion.
 */
package net.melsafen.jhub.jmedia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.log.LoggerFactory;
import net.melsafen.jhub.R;
import net.melsafen.jhub.content.model.Content;
import net.melsafen.jhub.jstore.activity.ThemedActivityHelper;
import net.melsafen.jhub.service.InventoryLoader;
import net.melsafen.jhub.service.MediaService;
import net.melsafen.jhub.util.BroadcastHandler;

public class NormalAudioBookTabsActivity extends TabGroupActivity {

    public NormalAudioBookTabsActivity() {
        LoggerFactory.getInstance().getLogger("NormalJMediaTabsActivity");
    }

    @Override
    public void setupTabs() {
        // The tab order fixes the indices used below: 0 is the list, 1 the detail and 2 the
        // player.
        addTab(new Intent().setClass(this, AudioBookListFragmentActivity.class),
                getString(R.string.audio_book_list_title), R.drawable.ic_album_white,
                R.drawable.jm_btn_tab);
        addTab(new Intent().setClass(this, AudioBookFragmentActivity.class),
                getString(R.string.audio_booklist_title), R.drawable.ic_audiotrack_white,
                R.drawable.jm_btn_tab);
        addTab(new Intent().setClass(this, AudioBookPlayerFragmentActivity.class),
                getString(R.string.player_title), R.drawable.ic_play_circle_outline_white,
                R.drawable.jm_btn_tab);
        selectTab(0);
    }

    @Override
    public void onTabSelected(int index, int visibility) {
        // Only shows or hides the indicator of the tab at index; it does not select that tab.
        tabHost.getTabWidget().getChildTabViewAt(index).setVisibility(visibility);
    }

    @Override
    public void onAlbumChanged(Content album) {
        if (album == null) {
            // The indicator is hidden before the tab is removed, and albumDeletedAction tells
            // listeners that the album is gone.
            onTabSelected(1, View.GONE);
            removeTab(1);
            BroadcastHandler.sendBroadcast(AlbumFragmentActivity.albumDeletedAction);
        } else {
            onTabSelected(1, View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.jmedia);
        ThemedActivityHelper.setTranslucentStatus(this);
        setContentView(R.layout.jm_startup_activity);
        initTabHost();
        onTabSelected(1, View.GONE);
        // A missing extra reads as 0, and only 1 and 2 act. For example, 2 selects the player tab,
        // while 0 or 3 leave the tab selection untouched here.
        int gotoActivity = getIntent().getIntExtra("PARAM_GOTO_ACTIVITY", 0);
        if (gotoActivity == 2) {
            selectTab(gotoActivity);
        } else if (gotoActivity == 1) {
            long albumUuid = getIntent().getLongExtra("PARAM_ALBUM_UUID", 0L);
            Content album = MediaService.getInstance().getContentById(albumUuid);
            if (album != null) {
                onAlbumChanged(album);
                // Stored in the launch intent so the detail tab can read it from its parent's
                // intent when it resumes.
                getIntent().putExtra("album", album);
                selectTab(1);
            }
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Bundle extras = intent.getExtras();
        // An intent without extras changes nothing.
        if (extras == null)
            return;

        int gotoActivity = extras.getInt("PARAM_GOTO_ACTIVITY", 0);
        if (gotoActivity == 2) {
            selectTab(gotoActivity);
        } else if (gotoActivity == 1) {
            long albumUuid = extras.getLong("PARAM_ALBUM_UUID");
            Content album = MediaService.getInstance().getContentById(albumUuid);
            // As in onCreate, an unresolved uuid leaves the current tab and the detail tab as
            // they are.
            if (album != null) {
                onAlbumChanged(album);
                // setIntent is not called, so getIntent still returns the launch intent, and the
                // new album replaces the one the detail tab reads.
                getIntent().putExtra("album", album);
                selectTab(1);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Inventory loading is started again on every resume, not only on creation.
        InventoryLoader.startLoadInventory(this);
    }
}
