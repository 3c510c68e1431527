package net.melsafen.jhub.jstore.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;

import jhubserver.StoreServer;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.R;
import net.melsafen.jhub.jstore.service.ServerUrls;
import net.melsafen.jhub.util.GeneralUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** A tile opens the detail screen of its content type, which shows the item as the store server gives it. */
@RunWith(RobolectricTestRunner.class)
public class DetailScreenTest {

	@Test
	public void detailScreenShowsTheItemAndBuyOpensItsBuyPage() throws Exception {
		StoreServer server = new StoreServer(0, new File("stubs/server/catalog.json"));
		for (String[] f : new String[][] { { "net.melsafen.jhub.service.JSonService", "publicKeyPref" },
				{ "net.melsafen.jhub.service.ApiService", "instance" } }) {
			Field field = Class.forName(f[0]).getDeclaredField(f[1]);
			field.setAccessible(true);
			field.set(null, null);
		}
		PreferenceManager.getDefaultSharedPreferences(JHubApp.me).edit()
				.putString("PREFS_HOST_HTTPS", server.url()).putString("PREFS_RES_HTTP", server.url())
				.putString("PREFS_PUBLIC_KEY", server.publicKey()).commit();
		ServerUrls.loadHostUrl();
		ServerUrls.loadResUrl();

		Activity book = open("BOOK", 202L);
		assertEquals("Night Train", ((TextView) book.findViewById(R.id.textTitle)).getText().toString());
		assertEquals("A. Karimi", ((TextView) book.findViewById(R.id.textSubTitle)).getText().toString());
		assertEquals(book.getString(R.string.do_buy), ((TextView) book.findViewById(R.id.btnBuy)).getText().toString());
		book.findViewById(R.id.btnBuy).performClick();
		assertEquals(book.getString(R.string.schemeName) + "://menu/buycontent/BOOK/202",
				Shadows.shadowOf(book).getNextStartedActivity().getDataString());

		Activity app = open("APP", 101L);
		assertEquals("Pocket Notes", ((TextView) app.findViewById(R.id.textTitle)).getText().toString());
		assertEquals(app.getString(R.string.download), ((TextView) app.findViewById(R.id.btnBuy)).getText().toString());
	}

	private static Activity open(String type, Long uuid) throws Exception {
		Intent intent = GeneralUtil.createContentIntent(JHubApp.me, type, uuid, null, null, null, null, null, null,
				null, null, null);
		Activity activity = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		for (int i = 0; i < 100 && activity.findViewById(R.id.contentPanel).getVisibility() != View.VISIBLE; i++) {
			Thread.sleep(50);
			Shadows.shadowOf(Looper.getMainLooper()).idle();
		}
		return activity;
	}
}
