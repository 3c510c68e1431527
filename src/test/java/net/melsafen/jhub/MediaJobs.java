package net.melsafen.jhub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Service;
import android.content.Intent;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import net.melsafen.jhub.jstore.service.ServerUrls;
import net.melsafen.jhub.service.ApiService;
import net.melsafen.jhub.service.AudioEffects;
import net.melsafen.jhub.service.JSonService;
import net.melsafen.jhub.service.PlaybackService;
import net.melsafen.jhub.util.GeneralUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** The media jobs' common steps: sign-in as the app stores it, a detail page, the device's services, tabs. */
final class MediaJobs {

	private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

	private MediaJobs() {
	}

	/** The store stand-in, the storage permission granted, and account "sara" signed in as after sign-in. */
	static void signIn() throws Exception {
		services.clear();
		// as in a fresh process: no API instance holds another server's key
		ReflectionHelpers.setStaticField(ApiService.class, "instance", null);
		StartTest.startServer();
		ServerUrls.loadHostUrl(); // as the app's start reads its host and key settings
		ServerUrls.loadResUrl();
		JSonService.loadPublicKeyPref();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		AccountJobs.signIn("sara");
	}

	/** The item's detail page, once the store's answer shows. */
	static Activity detail(String type, long uuid) throws Exception {
		Activity detail = Screens.start(GeneralUtil.createContentIntent(JHubApp.me, type, uuid, null, null, null, null,
				null, null, null, null, null));
		for (int i = 0; i < 100 && detail.findViewById(R.id.contentPanel).getVisibility() != View.VISIBLE; i++)
			Screens.idle(50);
		return detail;
	}

	/** Lets the time pass in quarter seconds, running each service that is started as the device does. */
	static void run(int quarters) throws Exception {
		for (int i = 0; i < quarters; i++) {
			Screens.idle(250);
			Intent intent;
			while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
				String name = intent.getComponent().getClassName();
				if (!services.containsKey(name))
					services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create());
				services.get(name).withIntent(intent).startCommand(0, 1);
			}
		}
	}

	/** The screen that the tab group shows now. */
	static Activity current(Activity tabs) {
		return ((ActivityGroup) tabs).getLocalActivityManager().getCurrentActivity();
	}

	/** Taps the group's tab. */
	static Activity tab(Activity tabs, int index) throws Exception {
		((TabHost) tabs.findViewById(R.id.tabhost)).getTabWidget().getChildTabViewAt(index).performClick();
		run(4);
		return current(tabs);
	}

	/** The player plays the track (its position moves), and its media session says so. */
	static void plays(Activity player, String title) throws Exception {
		SeekBar position = player.findViewById(R.id.stream_progress_bar);
		int start = position.getProgress();
		run(12);
		assertEquals(title, ((TextView) player.findViewById(R.id.player_track_title)).getText().toString());
		assertTrue(position.getProgress() > start);
		assertEquals(PlaybackStateCompat.STATE_PLAYING, sessionState());
	}

	/** Its play button pauses the player (the position stays), its next button goes on to the next track. */
	static void pausesAndSkipsTo(Activity player, String next) throws Exception {
		SeekBar position = player.findViewById(R.id.stream_progress_bar);
		player.findViewById(R.id.btn_play).performClick();
		run(8);
		int paused = position.getProgress();
		run(8);
		assertEquals(paused, position.getProgress());
		assertEquals(PlaybackStateCompat.STATE_PAUSED, sessionState());
		player.findViewById(R.id.btn_next).performClick();
		run(8);
		assertEquals(next, ((TextView) player.findViewById(R.id.player_track_title)).getText().toString());
		assertEquals(PlaybackStateCompat.STATE_PLAYING, sessionState());
	}

	/** The state of the player's media session, as a controller of the system (lock screen, headset) reads it. */
	private static int sessionState() throws Exception {
		MediaSessionCompat session = ReflectionHelpers.getField(ReflectionHelpers.getField(PlaybackService.getInstance(), "controller"), "mediaSession");
		return new MediaControllerCompat(JHubApp.me, session.getSessionToken()).getPlaybackState().getState();
	}

	/** The player's equalizer with its third band dragged to the given quarter of its bar; the band's level. */
	static short thirdBandAt(Activity equalizer, int quarters) {
		equalizer.findViewById(R.id.band_three_).performClick();
		SeekBar band = equalizer.findViewById(R.id.equalizer_bar_);
		shadowOf(band).getOnSeekBarChangeListener().onProgressChanged(band, band.getMax() * quarters / 4, true);
		return AudioEffects.getEqualizer().getBandLevel((short) 2);
	}
}
