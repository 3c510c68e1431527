/*
 * Checks GeneralUtil's routing. Each content type maps to its details activity and is passed on as
 * PARAM_THEME. A download row opens its content's screen in a new task. A section type maps to its
 * intro shop screen, and cleanUri strips stray spaces and slashes from a deep link.
 */
package net.melsafen.jhub.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import net.melsafen.jhub.jstore.model.Dwn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GeneralUtilTest {

	/**
	 * The package prefix is joined to each simple class name below to form the full name that is
	 * compared.
	 */
	private static final String P = "net.melsafen.jhub.jstore.activity.";

	@Test
	public void eachContentTypeOpensItsDetailsScreen() {
		Application app = RuntimeEnvironment.getApplication();
		// There are 13 types: APP and GAME share AppNContentActivity, and BOOK, EBOOK and PBOOK
		// share BookNContentActivity.
		String[][] routes = { { "APP", "AppNContentActivity" }, { "GAME", "AppNContentActivity" },
				{ "BOOK", "BookNContentActivity" }, { "EBOOK", "BookNContentActivity" },
				{ "PBOOK", "BookNContentActivity" }, { "MAGAZINE", "MagazineNContentActivity" },
				{ "MUSIC", "MusicNContentActivity" }, { "ABOOK", "AudioBookNContentActivity" },
				{ "MOVIE", "MovieNContentActivity" }, { "CLIP", "ClipNContentActivity" },
				{ "POST", "PostNContentActivity" }, { "AUTHOR", "AuthorNContentActivity" },
				{ "BASKET", "BasketNContentActivity" } };
		for (String[] route : routes) {
			// Every argument except the type is fixed, so any difference in the result can come
			// only from the type.
			Intent i = GeneralUtil.createContentIntent(app, route[0], 42L, null, "pkg", false, 3, true, "T", 7L,
					null, null);
			// The type is the assertion message, so a failure names the route that broke.
			assertEquals(route[0], P + route[1], i.getComponent().getClassName());
			assertEquals(route[0], i.getStringExtra("PARAM_THEME"));
		}
	}

	@Test
	public void aDownloadRowOpensTheScreenOfItsContent() {
		Application app = RuntimeEnvironment.getApplication();
		Dwn dwn = new Dwn();
		dwn.setType("MOVIE");
		dwn.setUuid(9L);
		dwn.setTitle("Film");
		GeneralUtil.openDownload(app, dwn, null);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(P + "MovieNContentActivity", started.getComponent().getClassName());
		assertEquals(9L, started.getLongExtra("PARAM_UUID", 0));
		// The download is opened from the Application context, not from an activity, and starting
		// an activity from there requires FLAG_ACTIVITY_NEW_TASK.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	@Test
	public void sectionHomesAndDeepLinkCleaning() {
		Application app = RuntimeEnvironment.getApplication();
		Intent shop = GeneralUtil.createIntroShopIntent(app, "MUSIC", true);
		assertEquals(P + "MusicIntroShopActivity", shop.getComponent().getClassName());
		// The shop's data URI carries the type in path segment 1 and "local" in segment 2.
		assertEquals("local", shop.getData().getPathSegments().get(2));
		assertEquals("MUSIC", shop.getData().getPathSegments().get(1));
		// GAME goes to the app shop, just as it shares the app details screen above.
		assertEquals(P + "AppIntroShopActivity",
				GeneralUtil.createIntroShopIntent(app, "GAME", false).getComponent().getClassName());
		assertEquals("jhub://menu/MUSIC/local",
				GeneralUtil.cleanUri(android.net.Uri.parse(" jhub://menu//MUSIC/local/ ")).toString());
	}
}
