package net.melsafen.jhub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;

import net.melsafen.jhub.jmedia.activity.ABookEqualizerFragmentActivity;
import net.melsafen.jhub.jmedia.activity.AudioBookFragmentActivity;
import net.melsafen.jhub.jmedia.activity.AudioBookPlayerFragmentActivity;
import net.melsafen.jhub.service.InventoryLoader;
import net.melsafen.jhub.util.GeneralUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Audiobooks: a free audiobook taken from its detail page shows with its parts in the audiobook tabs; its parts play
 * online, with a subscription, in its own player.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AudioBookJobTest {

	@Test
	public void aFreeAudioBookFromItsPageShowsItsPartsThatPlayPauseAndSkipWithASubscription() throws Exception {
		MediaJobs.signIn();
		// a paid audiobook stays unpaid: its page offers only to buy it
		Activity paid = MediaJobs.detail("ABOOK", 701L);
		assertEquals(paid.getString(R.string.do_buy), ((TextView) paid.findViewById(R.id.btnBuy)).getText().toString());

		Activity detail = MediaJobs.detail("ABOOK", 702L);
		detail.findViewById(R.id.btnBuy).performClick();
		MediaJobs.run(4);
		Activity tabs = Screens.next(detail, 3000);
		Activity book = MediaJobs.current(tabs);
		assertTrue(book instanceof AudioBookFragmentActivity);
		assertTrue(Screens.texts(book.getWindow().getDecorView()).containsAll(
				Arrays.asList("Village Tales (read aloud)", "The Well", "The Mill")));
		Screens.shot(tabs.getWindow().getDecorView(), "audiobook");

		RecyclerView parts = book.findViewById(R.id.track_list);
		assertEquals(View.GONE, parts.getChildAt(0).findViewById(R.id.track_list_row_play).getVisibility()); // no subscription

		// subscribed (the store's payment stays unpaid: a test's own call), as the app loads its purchases
		StartTest.startServer().markPaid(JHubApp.me.getResources().getInteger(R.integer.ugc_subscriber_uuid));
		InventoryLoader.loadInventory(JHubApp.me);
		tabs = Screens.start(GeneralUtil.createAudioBookTabsIntent(JHubApp.me, 1, 702L));
		book = MediaJobs.current(tabs);
		parts = book.findViewById(R.id.track_list);
		parts.getChildAt(0).findViewById(R.id.track_list_row_play).performClick();
		MediaJobs.run(4);
		Activity player = MediaJobs.tab(tabs, 2);
		assertTrue(player instanceof AudioBookPlayerFragmentActivity);
		MediaJobs.plays(player, "The Well");
		Screens.shot(tabs.getWindow().getDecorView(), "audiobook-player");

		MediaJobs.pausesAndSkipsTo(player, "The Mill");

		// its own equalizer: the third band lowered by dragging its bar
		player.findViewById(R.id.btnEqu).performClick();
		Activity equalizer = Screens.next(player, 1000);
		assertTrue(equalizer instanceof ABookEqualizerFragmentActivity);
		assertEquals(-750, MediaJobs.thirdBandAt(equalizer, 1));
	}
}
