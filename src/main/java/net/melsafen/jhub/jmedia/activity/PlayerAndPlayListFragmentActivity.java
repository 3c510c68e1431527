/*
 * Shows a player fragment above a tabbed pager with one playlist fragment per playlist, and offers
 * buttons to save a copy of, rename or delete the playlist on the current tab. Playlists come from
 * the PlayListService singleton, are sorted into the local list, and are shown in reverse: pager
 * position p maps to list index size - p - 1, and the adapter, the button handlers and back
 * handling all use that formula. Each change made here is followed by refreshPlaylists,
 * notifyDataSetChanged and a new setupWithViewPager, so pages and tab titles are rebuilt. While
 * resumed, five receivers pass playback broadcasts to every attached playlist fragment and then to
 * the player fragment, and an equalizer broadcast opens the equalizer activity.
 */
package net.melsafen.jhub.jmedia.activity;


import net.melsafen.jhub.views.ToastUtils;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.R;
import net.melsafen.jhub.jmedia.fragment.PlayerFragment;
import net.melsafen.jhub.jmedia.fragment.PlayListFragment;
import net.melsafen.jhub.service.PlayList;
import net.melsafen.jhub.service.PlayListService;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.util.DialogPal;
public class PlayerAndPlayListFragmentActivity extends FragmentActivity {

    /**
     * The five receivers are created once in onCreate, registered in onResume and unregistered in
     * onPause.
     */
    private BroadcastReceiver updateReceiver;
    private BroadcastReceiver startReceiver;
    private BroadcastReceiver pauseReceiver;
    private BroadcastReceiver stopReceiver;
    private BroadcastReceiver equalizerReceiver;
    private PlayerFragment playerFragment;
    /**
     * Sorted copy of the service's playlists that the pager, the tab titles and the index math
     * read; refreshPlaylists refills it in place.
     */
    private List<PlayList> playlists = new ArrayList<PlayList>();
    private ViewPager viewPager;
    private TabLayout tabLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        updateReceiver = new UpdateReceiver();
        startReceiver = new StartReceiver();
        pauseReceiver = new PauseReceiver();
        stopReceiver = new StopReceiver();
        equalizerReceiver = new EqualizerReceiver();

        // The returned instance is discarded, so this call is kept only for what getInstance does
        // before the playlists are read.
        PlayListService.getInstance();

        setContentView(R.layout.player_and_equalizer_fragment_layout);

        // The player fragment comes from the layout, so it exists once setContentView returns; the
        // equalizer button, volume keys and all receivers call it.
        playerFragment = (PlayerFragment) getSupportFragmentManager().findFragmentById(R.id.player_);

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.btnEqu).setVisibility(View.VISIBLE);
        findViewById(R.id.btnEqu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playerFragment.onEqualizerPressed();
            }
        });

        findViewById(R.id.btnSaveList).setVisibility(View.VISIBLE);
        findViewById(R.id.btnSaveList).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savePlaylist();
            }
        });

        findViewById(R.id.btnDeleteList).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deletePlaylist();
            }
        });

        findViewById(R.id.btnEditList).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editPlaylist();
            }
        });

        TextView textTitle = (TextView) findViewById(R.id.textTitle);
        textTitle.setText(R.string.player_title);

        // Must run before the adapter is set, because getCount and getPageTitle read the playlists
        // field.
        refreshPlaylists();

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(new PlaylistPagerAdapter(getSupportFragmentManager()));

        tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
        tabLayout.setupWithViewPager(viewPager);
        GeneralUtil.styleTabLayout(tabLayout);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                updateButtons(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // onPageSelected does not fire for the page shown at start, so the buttons are set once
        // here for the initial item.
        updateButtons(viewPager.getCurrentItem());
    }

    private void updateButtons(int position) {
        // Hides delete and edit on the last pager position, which maps to list index 0, and when
        // there are no playlists. With 3 playlists, position 2 gives index 3 - 2 - 1 = 0 and both
        // buttons are hidden; positions 0 and 1 map to indexes 2 and 1 and show them.
        if (position == playlists.size() - 1 || playlists.size() == 0) {
            findViewById(R.id.btnDeleteList).setVisibility(View.GONE);
            findViewById(R.id.btnEditList).setVisibility(View.GONE);
        } else {
            findViewById(R.id.btnDeleteList).setVisibility(View.VISIBLE);
            findViewById(R.id.btnEditList).setVisibility(View.VISIBLE);
        }
    }


    public void refreshPlaylists() {
        playlists.clear();
        List<PlayList> templist = PlayListService.getInstance().getPlaylists();
        // Boolean.compareTo orders false before true, and the arguments are swapped, so read-only
        // playlists sort ahead of writable ones; Collections.sort is stable, so each group keeps
        // its given order. For example, [A writable, B read-only] becomes [B, A], and B lands on
        // the last tab.
        Collections.sort(templist, new Comparator() {

            @Override
            public int compare(Object object1, Object object2) {
                return comparePlaylists((PlayList) object1, (PlayList) object2);
            }

            public int comparePlaylists(PlayList playlist1, PlayList playlist2) {
                int ret = 0;
                // If reading or comparing the flags throws, the pair counts as equal and the sort
                // goes on.
                try {
                    ret = ((Boolean) playlist2.readOnly).compareTo((Boolean) playlist1.readOnly);
                } catch (Throwable e) {
                }
                return ret;
            }

        });
        // The field is refilled rather than replaced because the adapter and all handlers read it
        // directly.
        playlists.addAll(templist);
    }

    private void savePlaylist() {
        // Reverses the pager position into a list index: with 4 playlists on item 1, index is 4 -
        // 1 - 1 = 2. With no playlists the result is -1 and the method returns before indexing.
        final int index = playlists.size() - viewPager.getCurrentItem() - 1;
        if (index < 0) {
            return;
        }
        // Fetches from the service's list with an index computed from the sorted local list, so
        // both lists must be in the same order for this to be the shown playlist.
        final PlayList playlist = PlayListService.getInstance().getPlaylists().get(index);
        if (playlist.getTracks() == null || playlist.getTracks().size() == 0) {
            ToastUtils.makeText(this, getString(R.string.empty_playlist_for_save), Toast.LENGTH_SHORT).show();
            return;
        }
        DialogPal.readStringInput(this, getString(R.string.save_as), null, new DialogPal.InputListener() {
            @Override
            public void onInput(String input) {
                // Hides the soft keyboard the input dialog left open before the pager is rebuilt.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(
                            getWindow().getDecorView().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }

                String listName = input.trim();
                // Creates a new playlist from the current playlist's tracks under the trimmed name
                // entered in the dialog.
                PlayListService.getInstance().createPlaylistFromItems(playlist.getTracks(), listName);

                refreshPlaylists();
                // Because getItemPosition returns POSITION_NONE, every page is recreated and each
                // fragment gets its new index; setupWithViewPager then rebuilds the tabs from
                // getPageTitle, which is why they are styled again.
                viewPager.getAdapter().notifyDataSetChanged();
                tabLayout.setupWithViewPager(viewPager);
                GeneralUtil.styleTabLayout(tabLayout);
            }
        });

    }

    private void editPlaylist() {
        // Same reversed index as in savePlaylist but with no negative check; it relies on
        // updateButtons hiding the edit button when there are no playlists.
        final int index = playlists.size() - viewPager.getCurrentItem() - 1;
        final PlayList playlist = PlayListService.getInstance().getPlaylists().get(index);
        DialogPal.readStringInput(this, getString(R.string.edit), playlist.getName(), new DialogPal.InputListener() {
            @Override
            public void onInput(String input) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(
                            getWindow().getDecorView().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }

                String listName = input.trim();
                // rename reports success as a boolean; only on true is the pager rebuilt,
                // otherwise a long toast is shown and nothing else changes.
                if (playlist.rename(listName)) {
                    refreshPlaylists();
                    viewPager.getAdapter().notifyDataSetChanged();
                    tabLayout.setupWithViewPager(viewPager);
                    GeneralUtil.styleTabLayout(tabLayout);
                } else {
                    ToastUtils.makeText(PlayerAndPlayListFragmentActivity.this, getText(R.string.cant_rename),
                            Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void deletePlaylist() {
        final int index = playlists.size() - viewPager.getCurrentItem() - 1;
        final PlayList playlist = PlayListService.getInstance().getPlaylists().get(index);
        // The prompt is built from string resources with the playlist's name in quotes.
        DialogPal.showAlert(this, getString(R.string.delete),
                getString(R.string.are_you_want_to) + " " + getString(R.string.playlist_title) + " \"" + playlist.getName() + "\" " + getString(R.string.remove),
                getString(R.string.yes), getString(R.string.no), new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Deletes by the index captured when the dialog opened, then rebuilds the
                        // pages so the remaining playlists get shifted indexes.
                        PlayListService.getInstance().deletePlaylist(index);

                        refreshPlaylists();
                        viewPager.getAdapter().notifyDataSetChanged();
                        tabLayout.setupWithViewPager(viewPager);
                        GeneralUtil.styleTabLayout(tabLayout);
                    }
                }, null);

    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters all five receivers; it pairs with onResume, since unregistering a receiver
        // that is not registered throws.
        unregisterReceivers();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Receivers are registered only while the activity is in the foreground.
        registerReceivers();
    }

    @Override
    public void onBackPressed() {
        // Becomes true only when the fragment showing the current tab returns true from
        // isRefreshing.
        boolean b = false;
        // Only the fragment whose playlist index matches the current pager item may consume back. If
        // none does, the activity finishes.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof PlayListFragment) {
                PlayListFragment playlistFragment = (PlayListFragment) fragment;
                // With 5 playlists on pager item 0 this matches only the fragment holding index 4.
                if (playlists.size() - viewPager.getCurrentItem() - 1 == playlistFragment.getPlaylistIndex())
                    b |= playlistFragment.isRefreshing();
            }
        }
        if (!b) {
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
                // Both volume keys go to the player fragment with a step of +1 for up or -1 for
                // down, and returning true keeps super from applying its own volume handling.
                playerFragment.adjustVolume(keyCode, keyCode == KeyEvent.KEYCODE_VOLUME_UP ? 1 : -1);
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Builds one PlayListFragment per playlist in reverse list order, so the last playlist is on
     * the first tab.
     */
    class PlaylistPagerAdapter extends FragmentStatePagerAdapter {

        PlaylistPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged drop and recreate every page, so no
            // fragment keeps an index that a save, rename or delete has shifted.
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int position) {
            // Maps the pager position to a list index; with 3 playlists, position 0 gives index 2.
            position = playlists.size() - position - 1;
            // The same reversed index is passed for both arguments.
            return PlayListFragment.newInstance(position, position);
        }

        @Override
        public int getCount() {
            return playlists.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Uses the same reversal as getItem so each tab title names the playlist on its page.
            position = playlists.size() - position - 1;
            return playlists.get(position).getName();
        }
    }

    /**
     * Opens the equalizer activity whenever the equalizer broadcast arrives while this activity is
     * resumed.
     */
    private class EqualizerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Intent equIntent = new Intent(PlayerAndPlayListFragmentActivity.this, EqualizerFragmentActivity.class);
            startActivity(equIntent);
        }
    }

    /**
     * Handles the UPDATE broadcast and passes the intent unchanged to every receiver of it.
     */
    private class UpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every attached PlayListFragment is notified first, then the player fragment.
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof PlayListFragment)
                    ((PlayListFragment) fragment).onPlaybackUpdated(intent);
            }
            playerFragment.handlePlaybackUpdate(intent);
        }
    }

    /**
     * On STOP, each attached playlist fragment gets the intent before the player fragment is told
     * playback stopped.
     */
    private class StopReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof PlayListFragment)
                    ((PlayListFragment) fragment).onPlaybackStopped(intent);
            }
            playerFragment.onPlaybackStopped();

        }
    }

    /**
     * On PAUSE, playlist fragments are notified with the intent, then the player fragment resets
     * its play button.
     */
    private class PauseReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof PlayListFragment)
                    ((PlayListFragment) fragment).onPlaybackPaused(intent);
            }
            playerFragment.resetPlayButton();
        }
    }

    /**
     * On START, playlist fragments are notified first, then the player fragment handles resuming
     * from the same intent.
     */
    private class StartReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof PlayListFragment)
                    ((PlayListFragment) fragment).onPlaybackStarted(intent);
            }
            playerFragment.handleResuming(intent);

        }
    }

    private void registerReceivers() {
        // Each filter is registered with the app's receiver permission, so only senders holding it
        // are delivered; the null scheduler runs onReceive on the main thread, where fragment
        // calls are made.
        registerReceiver(updateReceiver, new IntentFilter("net.melsafen.jhub.jmediahub.UPDATE"), JHubApp.me.getReceiverPermission(), null);
        registerReceiver(startReceiver, new IntentFilter("net.melsafen.jhub.jmediahub.START"), JHubApp.me.getReceiverPermission(), null);
        registerReceiver(pauseReceiver, new IntentFilter("net.melsafen.jhub.jmediahub.PAUSE"), JHubApp.me.getReceiverPermission(), null);
        registerReceiver(stopReceiver, new IntentFilter("net.melsafen.jhub.jmediahub.STOP"), JHubApp.me.getReceiverPermission(), null);
        registerReceiver(equalizerReceiver, new IntentFilter("press_equalizer"), JHubApp.me.getReceiverPermission(), null);
    }

    private void unregisterReceivers() {
        // Unregisters the same five receivers that registerReceivers added; the order differs but
        // does not matter.
        unregisterReceiver(startReceiver);
        unregisterReceiver(pauseReceiver);
        unregisterReceiver(updateReceiver);
        unregisterReceiver(stopReceiver);
        unregisterReceiver(equalizerReceiver);
    }

}
