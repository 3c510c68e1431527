package net.melsafen.jhub.service;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jhubserver.DnsResponder;
import jhubserver.StoreServer;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.jstore.model.Dwn;
import net.melsafen.jhub.jstore.service.AppDownloadService;
import net.melsafen.jhub.jstore.service.AppService;
import net.melsafen.jhub.jstore.service.ServerUrls;
import net.melsafen.jhub.service.file.FileHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * The API path as the screens use it (ApiService.getInstance()), against the store server's
 * stand-in. The app learns host and key once per process, from the DNS stand-in that the device's
 * net.dns1 names; the first test to run does that.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiServiceTest {

	private static StoreServer server;
	private static DnsResponder dns;

	@Before
	public void learnHostsFromDns() throws Exception {
		if (server != null)
			return;
		// as in a fresh process: no host, key or API instance loaded yet, once the app's start is done
		// with the background (its purchases' request learns the host from the device's DNS first)
		for (int i = 0; i < 2; i++) {
			CountDownLatch done = new CountDownLatch(1);
			AsyncTask.execute(done::countDown);
			done.await(60, TimeUnit.SECONDS);
		}
		for (String[] f : new String[][] { { "net.melsafen.jhub.jstore.service.ServerUrls", "hostUrl" },
				{ "net.melsafen.jhub.jstore.service.ServerUrls", "resUrl" },
				{ "net.melsafen.jhub.service.JSonService", "publicKeyPref" },
				{ "net.melsafen.jhub.service.ApiService", "instance" } }) {
			Field field = Class.forName(f[0]).getDeclaredField(f[1]);
			field.setAccessible(true);
			field.set(null, null);
		}
		server = new StoreServer(0, new File("stubs/server/catalog.json"));
		Random random = new Random();
		String address = "127." + (1 + random.nextInt(250)) + "." + random.nextInt(250) + "." + (2 + random.nextInt(250));
		dns = server.startDns(address);
		ShadowSystemProperties.override("net.dns1", address);
		// The stored host is stale (nothing listens there) and no key is stored yet.
		int closed;
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		PreferenceManager.getDefaultSharedPreferences(JHubApp.me).edit()
				.putString("PREFS_HOST_HTTPS", "http://127.0.0.1:" + closed + "/")
				.putString("PREFS_RES_HTTP", "http://127.0.0.1:" + closed + "/").commit();

		SonSuccess first = ApiService.getInstance().getCategories("app");
		assertEquals(Integer.valueOf(98), first.getErrorCode());
		for (int i = 0; i < 100 && !server.url().equals(ServerUrls.getHostUrl()); i++)
			Thread.sleep(100);
	}

	@Test
	public void hostResourceHostAndKeyComeFromDns() {
		assertEquals(server.url(), ServerUrls.getHostUrl());
		assertEquals(server.url(), ServerUrls.getResUrl());
		assertEquals(server.publicKey(), JSonService.getPublicKeyPref());
	}

	@Test
	public void freeAppDownloadsWholeIntoItsApkFile() throws Exception {
		// as the download queue starts it: a new row, then the service with the row's fields
		Dwn dwn = new Dwn();
		dwn.setUuid(101L);
		dwn.setVersionCode(3L);
		dwn.setTitle("Pocket Notes");
		dwn.setType("APP");
		dwn.setPackageName("org.example.notes");
		dwn.setStatus(Dwn.DownloadStatus.INITTING);
		long id = AppService.getInstance().saveDownload(dwn);
		Intent intent = new Intent(JHubApp.me, AppDownloadService.class).putExtra("uuid", 101L).putExtra("versionCode", 3L)
				.putExtra("title", "Pocket Notes").putExtra("type", "APP").putExtra("packageName", "org.example.notes")
				.putExtra("dwnId", id);
		Robolectric.buildService(AppDownloadService.class, intent).create().startCommand(0, 1);
		File apk = FileHelper.getApkFile("org.example.notes", "3");
		for (int i = 0; i < 100 && !apk.exists(); i++)
			Thread.sleep(100);

		// a whole APK is moved into place for install (a patch would be applied to the installed app)
		assertEquals("org.example.notes", JHubApp.me.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0).packageName);
	}

	@Test
	public void emptyBodyGives99() {
		// no mobile number is known off an operator's network: the answer is empty
		assertEquals(Integer.valueOf(99), ApiService.getInstance().ping().getErrorCode());
	}

	@Test
	public void answerSignedWithAnotherKeyGives401() throws Exception {
		StoreServer other = new StoreServer(0, new File("stubs/server/catalog.json"));
		try {
			pointAt(other.url());
			assertEquals(Integer.valueOf(401), ApiService.getInstance().getCategories("app").getErrorCode());
		} finally {
			pointAt(server.url());
			other.stop();
		}
		assertEquals(Integer.valueOf(0), ApiService.getInstance().getCategories("app").getErrorCode());
	}

	private static void pointAt(String url) {
		PreferenceManager.getDefaultSharedPreferences(JHubApp.me).edit().putString("PREFS_HOST_HTTPS", url).commit();
		ServerUrls.loadHostUrl();
	}
}
