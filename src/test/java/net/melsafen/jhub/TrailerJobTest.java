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

/** Trailers: a movie's trailer, opened from its card's picture in the movie shop, plays from the stand-in; an album has none. */
@RunWith(RobolectricTestRunner.class)
public class TrailerJobTest {

	@Test
	public void aMoviesTrailerPlaysFromItsCardAndAnAlbumHasNone() throws Exception {
		MediaJobs.signIn();
		// the movie shop, as the dashboard's Movie tile opens it: its first movie card's picture
		Activity shop = Screens.start(Books.resolved(GeneralUtil.createIntroShopIntent(JHubApp.me, "MOVIE", false)));
		MediaJobs.run(8);
		shop.findViewById(R.id.loaderPreView).performClick();
		Activity player = Screens.next(shop, 1000);
		MediaJobs.run(4);
		j0 trailer = ReflectionHelpers.getField(player, "player");
		assertEquals(3, trailer.getPlaybackState());
		assertEquals(30000L, trailer.q());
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
