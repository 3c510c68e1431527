/*
 * Hosts the music screens as four tabs (album list, track list, playlist and player) and routes
 * launch intents to one of them. The track list tab at index 1 stays hidden until PARAM_ALBUM_UUID
 * resolves to an album through MediaService. That album is then put under "album" into this
 * activity's launch intent before the tab is selected, so the tab can read it through its parent.
 * A null album hides and removes tab 1 and broadcasts albumDeletedAction.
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

public class NormalJMediaTabsActivity extends TabGroupActivity {

    public NormalJMediaTabsActivity() {
        LoggerFactory.getInstance().getLogger("NormalJMediaTabsActivity");
    }

    @Override
    public void setupTabs() {
        // Tab indices are 0 album list, 1 track list, 2 playlist and 3 player; PARAM_GOTO_ACTIVITY
        // values refer to these.
        addTab(new Intent().setClass(this, AlbumListFragmentActivity.class),
                getString(R.string.albumlist_title), R.drawable.ic_album_white,
                R.drawable.jm_btn_tab);
        addTab(new Intent().setClass(this, AlbumFragmentActivity.class),
                getString(R.string.tracklist_title), R.drawable.ic_audiotrack_white,
                R.drawable.jm_btn_tab);
        addTab(new Intent().setClass(this, SlidingPlayListFragmentActivity.class),
                getString(R.string.playlist_title), R.drawable.ic_playlist_play_white,
                R.drawable.jm_btn_tab);
        addTab(new Intent().setClass(this, PlayerFragmentActivity.class),
                getString(R.string.player_title), R.drawable.ic_play_circle_outline_white,
                R.drawable.jm_btn_tab);
        selectTab(0);
    }

    @Override
    public void onTabSelected(int index, int visibility) {
        // Changes only the visibility of the tab indicator at index; selection is left alone.
        tabHost.getTabWidget().getChildTabViewAt(index).setVisibility(visibility);
    }


    @Override
    public void onAlbumChanged(Content album) {
        if (album == null) {
            // The indicator is hidden before the tab is removed, then listeners are told the album
            // was deleted.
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
        // Only 3 and 1 act. For example, 3 jumps to the player, while 2 does not open the playlist
        // and leaves the selection as it is.
        int gotoActivity = getIntent().getIntExtra("PARAM_GOTO_ACTIVITY", 0);
        if (gotoActivity == 3) {
            selectTab(gotoActivity);
        } else if (gotoActivity == 1) {
            long albumUuid = getIntent().getLongExtra("PARAM_ALBUM_UUID", 0L);
            Content album = MediaService.getInstance().getContentById(albumUuid);
            if (album != null) {
                onAlbumChanged(album);
                // The detail tab reads this extra from its parent's intent, so it must be stored
                // before tab 1 is selected.
                getIntent().putExtra("album", album);
                selectTab(1);
            }
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Bundle extras = intent.getExtras();
        // Without extras the new intent is ignored.
        if (extras == null)
            return;

        int gotoActivity = extras.getInt("PARAM_GOTO_ACTIVITY", 0);
        if (gotoActivity == 3) {
            selectTab(gotoActivity);
        } else if (gotoActivity == 1) {
            // A missing uuid reads as 0 and is looked up like any other id.
            long albumUuid = extras.getLong("PARAM_ALBUM_UUID");
            Content album = MediaService.getInstance().getContentById(albumUuid);
            // As in onCreate, an unresolved uuid leaves the current tab and tab 1 as they are.
            if (album != null) {
                onAlbumChanged(album);
                // setIntent is not called, so this updates the original launch intent that the
                // track list tab reads.
                getIntent().putExtra("album", album);
                selectTab(1);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Inventory loading is restarted each time this host resumes.
        InventoryLoader.startLoadInventory(this);
    }
}
