package net.melsafen.jhub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import b.b.a.a.j0;
import net.melsafen.jhub.jstore.player.LivePlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Live streams: a jhub://live/NAME link plays the channel's DASH stream from the stand-in; an unknown channel plays nothing. */
@RunWith(RobolectricTestRunner.class)
public class LiveJobTest {

	@Test
	public void aLiveLinkPlaysItsChannelAndAnUnknownOneDoesNot() throws Exception {
		StartTest.startServer().startLive();
		j0 news = live("news");
		assertEquals(3, news.getPlaybackState());
		assertEquals(120000L, news.q());
		long position = news.u();
		MediaJobs.run(4);
		assertTrue(news.u() > position);
		// an unknown channel plays nothing, and once its screen is gone no retry builds a player on it
		ActivityController<LivePlayerActivity> sports = Robolectric.buildActivity(LivePlayerActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("jhub://live/sports"))).setup();
		MediaJobs.run(4);
		assertNotEquals(3, ((j0) ReflectionHelpers.getField(sports.get(), "player")).getPlaybackState());
		sports.pause().stop().destroy();
		MediaJobs.run(4);
		assertNull(ReflectionHelpers.getField(sports.get(), "player"));
	}

	/** The player that the link opens, as a browser sends it, after a second. */
	private static j0 live(String name) throws Exception {
		Activity player = LinksTest.open(new Intent(Intent.ACTION_VIEW, Uri.parse("jhub://live/" + name))
				.addCategory(Intent.CATEGORY_BROWSABLE));
		assertTrue(player instanceof LivePlayerActivity);
		MediaJobs.run(4);
		return ReflectionHelpers.getField(player, "player");
	}
}
