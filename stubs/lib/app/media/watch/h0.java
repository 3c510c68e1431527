package app.media.watch;
/*
 * Stand-in (stubs/lib) for parts of the media player library that the app imports under renamed
 * packages (app.media.*). The library is served by no registry; plain stand-in with only the
 * members the app calls.
 */

import android.content.Context;
import android.os.Build;

/** Player utilities. */
public final class h0 {

    /** The user agent that the player's http requests send: the app's name and the system's. */
    public static String a(Context context, String applicationName) {
        return applicationName + " (Linux;Android " + Build.VERSION.RELEASE + ")";
    }
}
