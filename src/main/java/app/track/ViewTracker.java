/*
 * Turns a string, activity or fragment into a screen path and forwards it to the AnalyticsTracker
 * singleton, which also receives errors and events. An activity reports its TrackedName value or
 * its simple class name. A platform or support fragment reports its host activity's name, then
 * '#', then its own name. Only view tracking catches and logs tracker failures; trackError and
 * trackEvent let them propagate.
 */
package app.track;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.util.Log;

public class ViewTracker {

    public static void trackView(Context context, Object trackSubject) {
	// Starts empty so the fragment branches can append the activity part first and then the '#'
	// part.
	String path = "";
	if (trackSubject instanceof String) {
	    path = (String) trackSubject;
	} else if (trackSubject instanceof Activity) {
	    if (trackSubject.getClass() == null)
		throw new IllegalArgumentException(
			"Invalid trackSubject type: "
				+ trackSubject.getClass().getName());
	    TrackedName trackedName = trackSubject.getClass().getAnnotation(
		    TrackedName.class);
	    if (trackedName != null)
		path = trackedName.value();
	    else
		path = trackSubject.getClass().getSimpleName();
	} else if (trackSubject instanceof Fragment) {
	    Fragment f = (Fragment) trackSubject;
	    // A fragment not attached to an activity has no host to name, so it is rejected instead of
	    // being reported with a partial path.
	    if (f.getActivity() == null
		    || f.getActivity().getClass() == null)
		throw new IllegalArgumentException(
			"Invalid trackSubject type: "
				+ trackSubject.getClass().getName());
	    TrackedName trackedName = f.getActivity().getClass()
		    .getAnnotation(TrackedName.class);
	    if (trackedName != null)
		path += trackedName.value();
	    else
		path += f.getActivity().getClass().getSimpleName();
	    // Example: an activity annotated TrackedName("Library") hosting an unannotated
	    // AlbumFragment gives "Library#AlbumFragment".
	    trackedName = trackSubject.getClass().getAnnotation(
		    TrackedName.class);
	    if (trackedName != null)
		path += "#" + trackedName.value();
	    else
		path += "#" + trackSubject.getClass().getSimpleName();
	} else if (trackSubject instanceof android.support.v4.app.Fragment) {
	    android.support.v4.app.Fragment f = (android.support.v4.app.Fragment) trackSubject;
	    if (f.getActivity() == null
		    || f.getActivity().getClass() == null)
		throw new IllegalArgumentException(
			"Invalid trackSubject type: "
				+ trackSubject.getClass().getName());
	    TrackedName trackedName = f.getActivity().getClass()
		    .getAnnotation(TrackedName.class);
	    if (trackedName != null)
		path += trackedName.value();
	    else
		path += f.getActivity().getClass().getSimpleName();
	    trackedName = trackSubject.getClass().getAnnotation(
		    TrackedName.class);
	    if (trackedName != null)
		path += "#" + trackedName.value();
	    else
		path += "#" + trackSubject.getClass().getSimpleName();
	} else {
	    // Any other type, such as Integer, is rejected with its class name in the message.
	    throw new IllegalArgumentException(
		    "Invalid trackSubject type: "
			    + trackSubject.getClass().getName());
	}

	// Failures inside the tracker are logged and swallowed so that a tracking problem does not
	// reach the caller.
	try {
	    AnalyticsTracker.getInstance().trackView(context, path);
	} catch (Exception e) {
	    Log.e("Amaroid", "Unable to Track View", e);
	}
    }

    public static void trackError(Context context, Throwable throwable) {
	AnalyticsTracker.getInstance().trackError(context, throwable);
    }

    public static void trackEvent(String category, String action, String value) {
	AnalyticsTracker.getInstance().trackEvent(category, action, value);
    }
}
