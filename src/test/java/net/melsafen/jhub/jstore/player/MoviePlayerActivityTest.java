/*
 * Plays an empty file that ShadowMediaPlayer reports as a 60-second video, with 20 s saved earlier
 * as the movie's place. The player must start at 20 s. Once the remaining 40 s have played, the
 * screen must finish and the saved place must read -1.
 */
package net.melsafen.jhub.jstore.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.time.Duration;

import net.melsafen.jhub.jstore.service.AppService;
import net.melsafen.jhub.util.GeneralUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MoviePlayerActivityTest {

	@Test
	public void aMovieResumesWhereItWasLeftAndForgetsThePlaceAtItsEnd() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File movie = new File(context.getFilesDir(), "movie.mp4");
		// Only the file's existence matters, because ShadowMediaPlayer supplies the media info for
		// its data source.
		assertTrue(movie.createNewFile());
		Intent intent = GeneralUtil.createMoviePlayerIntent(context, movie.getPath(), 77L);
		// the device's decoder: a one-minute video
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, intent.getData()),
				new ShadowMediaPlayer.MediaInfo(60000, 0));
		// 20000 ms is saved for uuid 77 before the screen starts, so the screen has to seek to it.
		AppService.getInstance().savePlayerMeta(77L, 20000L);

		MoviePlayerActivity activity = Robolectric.buildActivity(MoviePlayerActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(3, activity.player.getPlaybackState());
		assertEquals(20000L, activity.player.u());

		// From 20 s, 40 s are left to reach the 60 s end; one more second makes sure the end has
		// been passed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(41));

		assertTrue(activity.isFinishing());
		// -1: no place kept
		assertEquals(Long.valueOf(-1), AppService.getInstance().getPlayerPosition(77L));
	}
}
