package app.track;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics service (the "amaroid" SDK) that ViewTracker reports to: that
 * service is not rebuilt here, so each page view, error and event is written to the log only.
 */
public class AnalyticsTracker {

	private static final String TAG = "Amaroid";

	private static AnalyticsTracker instance;

	public static synchronized AnalyticsTracker getInstance() {
		if (instance == null)
			instance = new AnalyticsTracker();
		return instance;
	}

	public void trackView(Context context, String path) {
		Log.i(TAG, "view " + path);
	}

	public void trackError(Context context, Throwable throwable) {
		Log.e(TAG, "error", throwable);
	}

	public void trackEvent(String category, String action, String value) {
		Log.i(TAG, "event " + category + "/" + action + "/" + value);
	}
}
