package net.melsafen.jhub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import b.b.a.a.j0;
import net.melsafen.jhub.jstore.activity.SettingsActivity;
import net.melsafen.jhub.jstore.player.MoviePlayerActivity;
import net.melsafen.jhub.jstore.player.StreamPlayerActivity;
import net.melsafen.jhub.util.ContentImporter;
import net.melsafen.jhub.util.GeneralUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Movies: a free movie taken from its detail page shows in the Movie tabs, downloads (listed as
 * downloaded) and plays, and plays online; an unbought one's Watch online opens its buy page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MovieJobTest {

	/** The phone's video player takes the movie, a content:// file it is allowed to read. */
	private static void opensInVideoPlayer(Intent intent) {
		assertEquals("content", intent.getData().getScheme());
		assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		assertTrue(Social.resolves(intent));
	}

	@Test
	public void aFreeMovieFromItsPageDownloadsAndPlaysInTheMoviePlayerAndOnline() throws Exception {
		MediaJobs.signIn();
		// a paid movie stays unpaid: its page offers only to buy it
		Activity paid = MediaJobs.detail("MOVIE", 401L);
		assertEquals(paid.getString(R.string.do_buy), ((TextView) paid.findViewById(R.id.btnBuy)).getText().toString());
		assertEquals(View.GONE, paid.findViewById(R.id.btnRun).getVisibility());

		Activity detail = MediaJobs.detail("MOVIE", 402L);
		assertEquals(detail.getString(R.string.do_download), ((TextView) detail.findViewById(R.id.btnRun)).getText().toString());
		detail.findViewById(R.id.btnRun).performClick();
		MediaJobs.run(2);
		// the Movie tabs on this movie, opened from the movie library
		Activity tabs = Screens.start(Books.fromLibrary("MOVIE"));
		Activity movie = MediaJobs.current(tabs);
		assertTrue(Screens.texts(movie.getWindow().getDecorView()).contains("Salt Lake"));
		RecyclerView rows = movie.findViewById(R.id.vertical_detail_recycler);
		rows.getChildAt(0).performClick();
		MediaJobs.run(1);
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick(); // download
		MediaJobs.run(40);
		Screens.shot(tabs.getWindow().getDecorView(), "movie-tab");
		assertTrue(DeviceSteps.downloads(movie.getString(R.string.downloaded)).contains(movie.getString(R.string.downloaded)));

		while (shadowOf(movie).getNextStartedActivity() != null) // screens started before (the download's notices)
			;
		rows.getChildAt(0).performClick();
		MediaJobs.run(1);
		ShadowDialog.getLatestDialog().findViewById(R.id.btnParshub).performClick(); // the app's own player
		Activity player = Screens.next(movie, 1000);
		assertTrue(player instanceof MoviePlayerActivity);
		MediaJobs.run(8);
		j0 film = ReflectionHelpers.getField(player, "player");
		assertEquals(3, film.getPlaybackState());
		assertEquals(60000L, film.q()); // the stand-in's one-minute film, as downloaded
		assertTrue(film.u() > 0);

		// Settings: movies open in the phone's player (a video player is installed); a tap on the
		// downloaded movie, in the Movie tabs and on its page, hands the file to it
		Activity settings = Screens.start(new Intent(JHubApp.me, SettingsActivity.class));
		assertTrue(Social.scrollTo(settings.getWindow().getDecorView(), settings.getString(R.string.option_movie_player)));
		Social.clickText(settings.getWindow().getDecorView(), settings.getString(R.string.option_movie_player));
		Screens.idle(200);
		Social.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "پلیر گوشی");
		settings.finish();
		ComponentName videos = new ComponentName("org.example.videos", "org.example.videos.PlayerActivity");
		shadowOf(JHubApp.me.getPackageManager()).addActivityIfNotPresent(videos);
		IntentFilter video = new IntentFilter(Intent.ACTION_VIEW);
		video.addCategory(Intent.CATEGORY_DEFAULT);
		video.addDataScheme("content");
		video.addDataScheme("file");
		video.addDataType("video/*");
		shadowOf(JHubApp.me.getPackageManager()).addIntentFilterForActivity(videos, video);
		rows.getChildAt(0).performClick();
		MediaJobs.run(1);
		opensInVideoPlayer(shadowOf(movie).getNextStartedActivity());
		while (shadowOf(detail).getNextStartedActivity() != null)
			;
		((ViewGroup) detail.findViewById(R.id.linTrackList)).getChildAt(0).performClick();
		opensInVideoPlayer(shadowOf(detail).getNextStartedActivity());

		movie.findViewById(R.id.btnShowOnline).performClick();
		Activity online = Screens.next(movie, 3000);
		assertTrue(online instanceof StreamPlayerActivity);
		MediaJobs.run(8);
		j0 stream = ReflectionHelpers.getField(online, "player");
		assertEquals(3, stream.getPlaybackState());
		assertTrue(stream.u() > 0);

		// the paid movie in the library unbought (stored as its page's Download stores one): Watch online opens its buy page
		new ContentImporter().saveMovie(ReflectionHelpers.getField(paid, "content"));
		Activity unbought = MediaJobs.current(Screens.start(Books.resolved(GeneralUtil.createMovieTabsIntent(JHubApp.me, 1, 401L))));
		MediaJobs.run(4);
		unbought.findViewById(R.id.btnShowOnline).performClick();
		Activity buy = AccountJobs.next(unbought);
		assertTrue(AccountJobs.shows(buy.getWindow().getDecorView(), "Desert Birds"));
		Screens.shot(buy.getWindow().getDecorView(), "movie-buy");
	}
}
