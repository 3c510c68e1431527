/*
 * Hosts the movie screens as two tabs, the list at index 0 and the detail at index 1, and routes
 * launch intents between them. The detail tab is hidden on creation and shown once
 * PARAM_ALBUM_UUID resolves through MediaService. The movie is stored under "album" in the launch
 * intent, where MovieFragmentActivity reads it via its parent. Unlike the audio hosts, every goto
 * value other than 1 selects the list tab, and a null movie removes the detail tab without any
 * broadcast.
 */
package net.melsafen.jhub.jmedia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import app.log.LoggerFactory;
import net.melsafen.jhub.R;
import net.melsafen.jhub.content.model.Content;
import net.melsafen.jhub.jstore.activity.ThemedActivityHelper;
import net.melsafen.jhub.service.MediaService;

public class NormalJMovieTabsActivity extends TabGroupActivity {

    public NormalJMovieTabsActivity() {
        LoggerFactory.getInstance().getLogger("NormalJMovieTabsActivity");
    }

    @Override
    public void setupTabs() {
        addTab(new Intent().setClass(this, MovieListFragmentActivity.class),
                getString(R.string.movie_list_title), R.drawable.ic_local_movies_white,
                R.drawable.jf_btn_tab);
        addTab(new Intent().setClass(this, MovieFragmentActivity.class),
                getString(R.string.movie_title), R.drawable.ic_movie_white,
                R.drawable.jf_btn_tab);
        selectTab(0);
    }

    @Override
    public void onTabSelected(int index, int visibility) {
        // Besides toggling the indicator, any change to tab 1 resets tab 0's icon background to
        // jf_btn_tab.
        tabHost.getTabWidget().getChildTabViewAt(index).setVisibility(visibility);
        if (index == 1)
            ((ImageView) tabHost.getTabWidget().getChildTabViewAt(0)
                    .findViewById(R.id.tab_icon)).setBackgroundResource(R.drawable.jf_btn_tab);
    }

    @Override
    public void onAlbumChanged(Content movie) {
        // Hides the detail indicator before removing that tab.
        if (movie == null) {
            onTabSelected(1, View.GONE);
            removeTab(1);
        } else {
            onTabSelected(1, View.VISIBLE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.movie);
        ThemedActivityHelper.setTranslucentStatus(this);
        setContentView(R.layout.jm_startup_activity);
        initTabHost();
        onTabSelected(1, View.GONE);
        int gotoActivity = getIntent().getIntExtra("PARAM_GOTO_ACTIVITY", 0);
        // A missing extra or a value such as 2 selects tab 0. A 1 whose uuid does not resolve
        // selects no tab here.
        if (gotoActivity == 1) {
            long albumUuid = getIntent().getLongExtra("PARAM_ALBUM_UUID", 0L);
            Content movie = MediaService.getInstance().getContentById(albumUuid);
            if (movie != null) {
                onAlbumChanged(movie);
                // Must be stored before selectTab(1), because the detail tab reads it in onResume.
                getIntent().putExtra("album", movie);
                selectTab(1);
            }
        } else {
            selectTab(0);
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Bundle extras = intent.getExtras();
        // Without extras nothing changes and the current tab stays selected.
        if (extras != null) {
            int gotoActivity = extras.getInt("PARAM_GOTO_ACTIVITY", 0);
            if (gotoActivity == 1) {
                long albumUuid = extras.getLong("PARAM_ALBUM_UUID");
                Content movie = MediaService.getInstance().getContentById(albumUuid);
                // As in onCreate, an unresolved uuid leaves the current tab and the detail tab as
                // they are.
                if (movie != null) {
                    onAlbumChanged(movie);
                    getIntent().putExtra("album", movie);
                    selectTab(1);
                }
            } else {
                // Any value other than 1, including the default 0, returns to the list tab.
                selectTab(0);
            }
        }
    }
}
