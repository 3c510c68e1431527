package net.melsafen.jhub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TabHost;
import android.support.v7.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import java.util.Arrays;

import net.melsafen.jhub.jmedia.activity.AlbumListFragmentActivity;
import net.melsafen.jhub.jstore.activity.SettingsActivity;
import net.melsafen.jhub.service.file.FileHelper;
import net.melsafen.jhub.util.GeneralUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Music: a free album taken from its detail page shows in the Mediahub tabs, and a track plays, pauses and skips. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MusicJobTest {

	@Test
	public void aFreeAlbumFromItsPageDownloadsAndItsTracksPlayPauseAndSkip() throws Exception {
		MediaJobs.signIn();
		// a wrong album (none such here): the tabs stay on the album list, the tracks tab hidden
		Activity none = Screens.start(GeneralUtil.createMediaTabsIntent(JHubApp.me, 1, 999L));
		assertTrue(MediaJobs.current(none) instanceof AlbumListFragmentActivity);
		assertEquals(View.GONE, ((TabHost) none.findViewById(R.id.tabhost)).getTabWidget().getChildTabViewAt(1).getVisibility());

		Activity detail = MediaJobs.detail("MUSIC", 301L);
		detail.findViewById(R.id.btnBuy).performClick();
		Activity tabs = Screens.next(detail, 3000);
		Activity album = MediaJobs.current(tabs);
		assertTrue(Screens.texts(album.getWindow().getDecorView()).containsAll(Arrays.asList("Morning Album", "First Light", "Open Window")));
		album.findViewById(R.id.btnDownloadAll).performClick();
		MediaJobs.run(40);
		assertTrue(FileHelper.getTrackFile(301L, 3013L, "Q_mp3").length() > 0);

		// the first track into the default playlist
		RecyclerView tracks = album.findViewById(R.id.track_list);
		tracks.getChildAt(0).findViewById(R.id.root_layout).performClick();
		album.findViewById(R.id.btn_add_all).performClick();
		GridView playlists = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_grid);
		playlists.performItemClick(playlists.getChildAt(0), 0, 0);
		MediaJobs.run(1);

		tracks.getChildAt(0).findViewById(R.id.track_list_row_play).performClick();
		MediaJobs.run(4);
		Activity player = MediaJobs.tab(tabs, 3);
		MediaJobs.plays(player, "First Light");
		Screens.shot(tabs.getWindow().getDecorView(), "music-player");
		NotificationManager notifications = (NotificationManager) JHubApp.me.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("First Light", shadowOf(notifications).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));

		// the player bar of another screen shows the playing track
		Activity settings = Screens.start(new Intent(JHubApp.me, SettingsActivity.class));
		assertTrue(Screens.texts(settings.findViewById(R.id.linear_player)).containsAll(Arrays.asList("First Light", "Morning Album")));
		settings.finish();

		MediaJobs.pausesAndSkipsTo(player, "Open Window");

		// the equalizer: the third band raised by dragging its bar
		player.findViewById(R.id.btnEqu).performClick();
		Activity equalizer = Screens.next(player, 1000);
		assertEquals(750, MediaJobs.thirdBandAt(equalizer, 3));
		Screens.shot(equalizer.getWindow().getDecorView(), "music-equalizer");
		equalizer.finish();

		Activity playlist = MediaJobs.tab(tabs, 2);
		assertTrue(Screens.texts(playlist.getWindow().getDecorView()).contains("Morning Album - First Light"));

		Activity list = MediaJobs.tab(tabs, 0);
		RecyclerView albums = list.findViewById(R.id.recycler_view);
		albums.scrollToPosition(albums.getAdapter().getItemCount() - 1);
		MediaJobs.run(2);
		assertTrue(Screens.texts(list.getWindow().getDecorView()).contains("Morning Album"));
		Screens.shot(tabs.getWindow().getDecorView(), "music-albums");

		// away from the tabs and back (the system pauses and resumes them): the list's back goes one tab back, to the playlist
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(tabs);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(tabs);
		list.onBackPressed();
		MediaJobs.run(1);
		assertSame(playlist, MediaJobs.current(tabs));
		assertFalse(tabs.isFinishing());
	}
}
