package net.melsafen.jhub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import java.util.Arrays;

import net.melsafen.jhub.jmedia.activity.AudioBookFragmentActivity;
import net.melsafen.jhub.jmedia.activity.AudioBookPlayerFragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Audiobooks: a free audiobook taken from its detail page shows with its parts in the audiobook tabs, beside its own player. */
@RunWith(RobolectricTestRunner.class)
public class AudioBookJobTest {

	@Test
	public void aFreeAudioBookFromItsPageShowsItsPartsBesideItsPlayer() throws Exception {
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

		Activity player = MediaJobs.tab(tabs, 2);
		assertTrue(player instanceof AudioBookPlayerFragmentActivity);
		assertTrue(Screens.texts(player.getWindow().getDecorView()).contains(player.getString(R.string.player_title)));
	}
}
