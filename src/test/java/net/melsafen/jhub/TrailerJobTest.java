package net.melsafen.jhub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import b.b.a.a.j0;
import net.melsafen.jhub.jstore.service.ServerUrls;
import net.melsafen.jhub.util.GeneralUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Trailers: a movie's trailer, as a store row's thumbnail opens it, plays from the stand-in; an album has none. */
@RunWith(RobolectricTestRunner.class)
public class TrailerJobTest {

	@Test
	public void aMoviesTrailerPlaysAndAnAlbumHasNone() throws Exception {
		MediaJobs.signIn();
		assertEquals(3, trailer(402L).getPlaybackState());
		assertEquals(30000L, trailer(402L).q());
		assertNotEquals(3, trailer(301L).getPlaybackState());
	}

	/** The trailer player on the URL that a movie row's thumbnail builds, after a second. */
	private static j0 trailer(long uuid) throws Exception {
		String url = ServerUrls.trailerUrl("MOVIE", uuid, null, JHubApp.me.getString(R.string.marketId));
		Intent intent = GeneralUtil.createTrailerPlayerIntent(JHubApp.me, url, uuid, "MOVIE");
		assertTrue(JHubApp.me.getPackageManager().resolveActivity(intent, 0) != null);
		Activity player = Screens.start(intent);
		MediaJobs.run(4);
		return ReflectionHelpers.getField(player, "player");
	}
}
