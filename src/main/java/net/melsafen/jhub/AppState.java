package net.melsafen.jhub;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * Whether the app is on screen, counted from the activity lifecycle that JHubApp registers it
 * for: running while one of its activities is started, app running while one exists at all.
 */
public class AppState implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {

	private static AppState instance;

	private int created;
	private int started;

	public static synchronized AppState getInstance() {
		if (instance == null)
			instance = new AppState();
		return instance;
	}

	/** An activity of the app is in the foreground. */
	public boolean isRunning() {
		return started > 0;
	}

	/** The app has an activity, in the foreground or behind another app. */
	public boolean isAppRunning() {
		return created > 0;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		created++;
	}

	@Override
	public void onActivityStarted(Activity activity) {
		started++;
	}

	@Override
	public void onActivityResumed(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivityStopped(Activity activity) {
		started = Math.max(0, started - 1);
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		created = Math.max(0, created - 1);
	}

	@Override
	public void onTrimMemory(int level) {
		// The whole UI went to the background.
		if (level == TRIM_MEMORY_UI_HIDDEN)
			started = 0;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	}

	@Override
	public void onLowMemory() {
	}
}
