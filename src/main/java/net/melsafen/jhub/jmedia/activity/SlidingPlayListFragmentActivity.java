/*
 * Shows each playlist from PlayListService as a tab in a ViewPager and offers save-as, rename and
 * delete for the page in view. Tab position p always maps to index size-1-p of the local sorted
 * list, in the adapter, the dialogs and back handling alike. After any change refreshPages reloads
 * the list, makes the pager rebuild every fragment and then picks a page. Playback broadcasts are
 * registered in onResume, dropped in onPause and relayed to every attached PlayListFragment. A
 * refresh broadcast rebuilds the pages and jumps to the first tab.
 */
package net.melsafen.jhub.jmedia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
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
import net.melsafen.jhub.jmedia.fragment.PlayListFragment;
import net.melsafen.jhub.jstore.activity.BaseFragmentActivity;
import net.melsafen.jhub.service.PlayList;
import net.melsafen.jhub.service.PlayListService;
import net.melsafen.jhub.util.BroadcastHandler;
import net.melsafen.jhub.util.DialogPal;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.views.ToastUtils;

public class SlidingPlayListFragmentActivity extends BaseFragmentActivity {

	/**
	 * Local sorted copy that the adapter and all index math read; it must be reloaded through
	 * reloadPlaylists to reflect the service.
	 */
	private List<PlayList> playLists = new ArrayList<PlayList>();

	private BroadcastReceiver updateReceiver;
	private BroadcastReceiver startReceiver;
	private BroadcastReceiver pauseReceiver;
	private BroadcastReceiver stopReceiver;
	private BroadcastReceiver refreshReceiver;

	private ViewPager viewPager;
	private TabLayout tabLayout;

	/**
	 * With a position given, the page jump is posted 200 ms later so it runs after this call
	 * returns; with null, the page of a changed playlist is chosen. The buttons are updated from
	 * the current item before either jump.
	 */
	private void refreshPages(final Integer currentItem) {
		reloadPlaylists();
		viewPager.getAdapter().notifyDataSetChanged();
		GeneralUtil.styleTabLayout(tabLayout);
		updateListButtons(viewPager.getCurrentItem());
		if (currentItem != null)
			viewPager.postDelayed(new Runnable() {
				@Override
				public void run() {
					viewPager.setCurrentItem(currentItem);
				}
			}, 200);
		else
			selectActivePage(playLists);
	}

	// Pages are shown in reverse order of the playlists.
	private void selectActivePage(List<PlayList> playLists) {
		List<PlayList> temp = new ArrayList<>();
		temp.addAll(playLists);
		Collections.reverse(temp);
		// No early exit: if several playlists are changed, the last match wins, which is the
		// lowest playlist index. With 3 playlists and only index 0 changed, page 2 is selected. If
		// none is changed, the page stays as it is.
		for (int i = 0; i < temp.size(); i++) {
			if (temp.get(i).isChanged())
				viewPager.setCurrentItem(i);
		}
	}

	private void updateListButtons(int position) {
		// The last tab shows playlist index 0, the first after sorting, so it can never be deleted
		// or renamed here.
		if (position == playLists.size() - 1 || playLists.size() == 0) {
			findViewById(R.id.btnDeleteList).setVisibility(View.GONE);
			findViewById(R.id.btnEditList).setVisibility(View.GONE);
		} else {
			findViewById(R.id.btnDeleteList).setVisibility(View.VISIBLE);
			findViewById(R.id.btnEditList).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Called after deletion but before the reload, so playLists still has the old size n. With n=4
	 * and removedIndex=1, the list is [0,2,3], reversed to [3,2,0]. A current playlist index of 1
	 * then gives 2, and an index of 5 is clamped to the last entry, 0.
	 */
	private int findNextIndex(int removedIndex) {
		List<Integer> available = new ArrayList<>();
		int position = PlayListService.getInstance().getCurrentPlaylistIndex();
		try {
			for (int i = 0; i < playLists.size(); i++) {
				available.add(i);
			}
			// List<Integer>.remove(int) removes by position; it works here because each value
			// equals its position.
			available.remove(removedIndex);
			Collections.reverse(available);
			return available.get(position >= available.size() ? available.size() - 1 : position);
		} catch (Exception e) {
			return available.get(0);
		}
	}

	private void confirmDeletePlaylist() {
		// Converts the visible tab to a playlist index; it is captured now, so the dismiss
		// callback deletes the playlist shown when the dialog opened.
		final int index = playLists.size() - 1 - viewPager.getCurrentItem();
		DialogPal.showAlert(this, getString(R.string.delete),
				getString(R.string.are_you_want_to) + " " + getString(R.string.playlist_title) + " " + "\"" + PlayListService.getInstance().getPlaylistName(index) + "\"" + " " + getString(R.string.remove),
				getString(R.string.yes), getString(R.string.no), new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						PlayListService.getInstance().deletePlaylist(index);
						refreshPages(findNextIndex(index));
					}
				}, null);
	}

	private void showRenameDialog() {
		final int index = playLists.size() - 1 - viewPager.getCurrentItem();
		final PlayListService service = PlayListService.getInstance();
		DialogPal.readStringInput(SlidingPlayListFragmentActivity.this, getString(R.string.edit), service.getPlaylistName(index), new DialogPal.InputListener() {
			@Override
			public void onInput(String input) {
				// The keyboard is hidden before the rename is handled, so it is gone whether the
				// rename succeeds or fails.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
				input = input.trim();
				// The service's boolean decides the outcome: pages are rebuilt on success, and a
				// long toast is shown on refusal.
				if (service.renamePlaylist(index, input))
					refreshPages(null);
				else
					ToastUtils.makeText(SlidingPlayListFragmentActivity.this, getText(R.string.cant_rename), Toast.LENGTH_LONG).show();
			}
		});
	}

	private void saveAsPlaylist() {
		final int index = playLists.size() - 1 - viewPager.getCurrentItem();
		final PlayListService service = PlayListService.getInstance();
		// A null or empty item list stops here with a toast, so no dialog is opened for it.
		if (service.getPlaylistItems(index) == null || service.getPlaylistItems(index).size() == 0) {
			ToastUtils.makeText(SlidingPlayListFragmentActivity.this, getString(R.string.empty_playlist_for_save), Toast.LENGTH_SHORT).show();
			return;
		}
		DialogPal.readStringInput(SlidingPlayListFragmentActivity.this, getString(R.string.save_as), null, new DialogPal.InputListener() {
			@Override
			public void onInput(String input) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
				// Unlike rename, the name is passed untrimmed. Afterwards the view jumps to tab 0,
				// which shows the last playlist index.
				PlayListService.getInstance().createPlaylistFromItems(service.getPlaylistItems(index), input);
				refreshPages(0);
			}
		});
	}

	public void reloadPlaylists() {
		playLists.clear();
		List<PlayList> allList = PlayListService.getInstance().getPlaylists();
		// Sorts the list returned by the service in place so that playlists with repeat set come
		// first. Collections.sort is stable, so the service's order holds within each group.
		Collections.sort(allList, new Comparator<PlayList>() {
			@Override
			public int compare(PlayList o1, PlayList o2) {
				return Boolean.valueOf(o2.repeat).compareTo(o1.repeat);
			}
		});
		playLists.addAll(allList);
	}

	@Override
	public void onBackPressed() {
		// Back is swallowed while a fragment showing the current playlist is refreshing; otherwise
		// "SWITCH_TAB" is sent. The activity is never finished here.
		boolean refreshing = false;
		int playlistIndex = playLists.size() - 1 - viewPager.getCurrentItem();

		for (Fragment fragment : getSupportFragmentManager().getFragments()) {
			if (fragment instanceof PlayListFragment)
				if (playlistIndex == ((PlayListFragment) fragment).getPlaylistIndex())
					refreshing |= ((PlayListFragment) fragment).isRefreshing();
		}

		if (!refreshing)
			BroadcastHandler.sendBroadcast("SWITCH_TAB");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The receivers are created once here but registered only while resumed.
		updateReceiver = new UpdateReceiver();
		startReceiver = new StartReceiver();
		pauseReceiver = new PauseReceiver();
		stopReceiver = new StopReceiver();
		refreshReceiver = new RefreshReceiver();

		PlayListService.getInstance();

		setContentView(R.layout.sliding_playlis_fragment_layout);

		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.btnSaveList).setVisibility(View.VISIBLE);
		findViewById(R.id.btnSaveList).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveAsPlaylist();
			}
		});
		findViewById(R.id.btnDeleteList).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmDeletePlaylist();
			}
		});
		findViewById(R.id.btnEditList).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showRenameDialog();
			}
		});
		((TextView) findViewById(R.id.textTitle)).setText(R.string.playlist_title);

		viewPager = (ViewPager) findViewById(R.id.viewpager);
		// The adapter is set before setupWithViewPager so the tabs take their titles from
		// getPageTitle.
		viewPager.setAdapter(new PlayListPagerAdapter(getSupportFragmentManager()));

		tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
		tabLayout.setupWithViewPager(viewPager);
		GeneralUtil.styleTabLayout(tabLayout);

		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageSelected(int position) {
				updateListButtons(position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

		// Runs after the adapter and tabs exist. Null selects the page of a changed playlist.
		refreshPages(null);
	}

	@Override
	public void onPause() {
		super.onPause();

		GeneralUtil.unregisterSafely(this, startReceiver);
		GeneralUtil.unregisterSafely(this, pauseReceiver);
		GeneralUtil.unregisterSafely(this, updateReceiver);
		GeneralUtil.unregisterSafely(this, stopReceiver);
		GeneralUtil.unregisterSafely(this, refreshReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();
		registerReceiver(updateReceiver, new IntentFilter("net.melsafen.jhub.jmediahub.UPDATE"), JHubApp.me.getReceiverPermission(), null);
		registerReceiver(startReceiver, new IntentFilter("net.melsafen.jhub.jmediahub.START"), JHubApp.me.getReceiverPermission(), null);
		registerReceiver(pauseReceiver, new IntentFilter("net.melsafen.jhub.jmediahub.PAUSE"), JHubApp.me.getReceiverPermission(), null);
		registerReceiver(stopReceiver, new IntentFilter("net.melsafen.jhub.jmediahub.STOP"), JHubApp.me.getReceiverPermission(), null);
		registerReceiver(refreshReceiver, new IntentFilter("refreshSlidingTabView"), JHubApp.me.getReceiverPermission(), null);

		// Pages are rebuilt only when the playlist count differs; otherwise only the changed
		// playlist's page is selected.
		if (PlayListService.getInstance().getPlaylists().size() != playLists.size())
			refreshPages(null);
		else
			selectActivePage(playLists);
	}

	/**
	 * Each playback receiver relays the intent to every attached PlayListFragment, not only the
	 * visible one, and each fragment decides what to do with it.
	 */
	private class UpdateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			for (Fragment fragment : getSupportFragmentManager().getFragments()) {
				if (fragment instanceof PlayListFragment)
					((PlayListFragment) fragment).onPlaybackUpdated(intent);
			}
		}
	}

	private class StartReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			for (Fragment fragment : getSupportFragmentManager().getFragments()) {
				if (fragment instanceof PlayListFragment)
					((PlayListFragment) fragment).onPlaybackStarted(intent);
			}
		}
	}

	private class PauseReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			for (Fragment fragment : getSupportFragmentManager().getFragments()) {
				if (fragment instanceof PlayListFragment)
					((PlayListFragment) fragment).onPlaybackPaused(intent);
			}
		}
	}

	private class StopReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			for (Fragment fragment : getSupportFragmentManager().getFragments()) {
				if (fragment instanceof PlayListFragment)
					((PlayListFragment) fragment).onPlaybackStopped(intent);
			}
		}
	}

	private class RefreshReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A refresh broadcast always lands on tab 0, the last playlist index.
			refreshPages(0);
		}
	}

	/**
	 * Built each time as a fresh fragment, because deletes shift which playlist each position
	 * shows.
	 */
	class PlayListPagerAdapter extends FragmentStatePagerAdapter {

		PlayListPagerAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
		}

		@Override
		public int getCount() {
			return playLists.size();
		}

		@Override
		public Fragment getItem(int position) {
			// Reverses the order: with 3 playlists, position 0 gets index 2. The same value is
			// passed for both factory arguments.
			int workingPosition = playLists.size() - 1 - position;
			PlayListFragment fragment = PlayListFragment.newInstance(workingPosition, workingPosition);
			return fragment;
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes every notifyDataSetChanged destroy and recreate all pages, so no
			// fragment keeps a stale index.
			return POSITION_NONE;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			int workingPosition = playLists.size() - 1 - position;
			return playLists.get(workingPosition).getName();
		}

	}
}
