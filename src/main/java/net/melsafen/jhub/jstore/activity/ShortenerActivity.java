/*
 * Resolves a short link passed in the "url" extra and opens the page it points to. onCreate reads
 * the extra and calls followRedirect. That method shows the progress view and sends one GET on a
 * worker thread with redirects turned off, so the redirect reply itself can be read. The Location
 * header of a 301, 302, 303, 307 or 308 reply goes to openUrl, which launches a VIEW intent and
 * finishes. Any other status, a missing header or a network error shows a connection error toast
 * and finishes.
 */
package net.melsafen.jhub.jstore.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import app.log.LoggerFactory;
import net.melsafen.jhub.R;
import net.melsafen.jhub.views.ToastUtils;

public class ShortenerActivity extends BaseActivity {
    /**
     * Tagged logger for the debug and error messages below.
     */
    LoggerFactory.TagLogger log = LoggerFactory.getInstance().getLogger("ShortenerActivity");

    /**
     * Short link read from the intent in onCreate and later used by the worker thread in
     * followRedirect.
     */
    private String url;

    /**
     * Opens u with ACTION_VIEW; finish runs whether or not the launch succeeded, so this screen
     * never stays behind the opened target.
     */
    private void openUrl(String u) {
        try {
            log.debug("Launching url: " + u);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse(u));
            PackageManager pm = getPackageManager();
            // Lists every activity able to handle the VIEW intent so the loop can check whether
            // this app is among them.
            List<ResolveInfo> resolveInfo = pm.queryIntentActivities(intent, 0);
            // Keep the url inside this app when one of its activities can handle it
            boolean force = false;
            if (resolveInfo != null) {
                for (ResolveInfo info : resolveInfo) {
                    // One match from this package is enough, so the scan stops at the first.
                    if (info.activityInfo.packageName.equals(getPackageName())) {
                        force = true;
                        break;
                    }
                }
            }
            if (force) {
                // Pinning the intent to this package skips other handlers. For example, a link
                // that both a browser and one of this app's activities accept opens in this app.
                intent.setPackage(getPackageName());
            }
            startActivity(intent);
        } catch (Throwable t) {
            log.error("there is no activity to manage url: " + u, t);
        }
        finish();
    }

    private void followRedirect() {
        showProgress(true);
        // The network call runs off the main thread; UI changes return through runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection con = null;
                try {
                    con = (HttpURLConnection) new URL(url).openConnection();
                    // 30 * 1000 = 30,000 ms for each of the connect and read timeouts.
                    con.setConnectTimeout(30 * 1000);
                    con.setReadTimeout(30 * 1000);
                    con.setDefaultUseCaches(false);
                    con.setUseCaches(false);
                    con.setAllowUserInteraction(false);
                    // Redirects are not followed, so the status and Location of the short link
                    // itself are returned instead of the final page.
                    con.setInstanceFollowRedirects(false);
                    con.setRequestMethod("GET");
                    con.setRequestProperty("Accept-Encoding", "deflate");
                    con.setRequestProperty("Cache-Control", "no-cache");
                    con.setRequestProperty("Connection", "Keep-Alive");
                    con.connect();

                    // The short link resolves to the target given in the redirect's Location header
                    String loc = null;
                    int code = con.getResponseCode();
                    // 301, 302 and 303 use HttpURLConnection constants; 307 and 308 are written as
                    // literals because the class has no constants for them.
                    if (code == HttpURLConnection.HTTP_MOVED_PERM ||
                            code == HttpURLConnection.HTTP_MOVED_TEMP ||
                            code == HttpURLConnection.HTTP_SEE_OTHER ||
                            code == 307 || code == 308) {
                        loc = con.getHeaderField("Location");
                    } else {
                        log.error("error code: " + code);
                    }
                    // loc is null both for a non-redirect code and for a redirect with no Location
                    // header; the throw sends both to the error toast in the catch.
                    if (loc == null) {
                        throw new IOException("Could not get url");
                    }

                    openUrl(loc);
                } catch (Throwable t) {
                    log.error(t.getMessage(), t);
                    // Skips the toast when the activity is already finishing, such as after the
                    // user has left.
                    if (!isFinishing()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtils.makeText(ShortenerActivity.this, R.string.error_connecting, Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        });
                    }
                } finally {
                    // disconnect sits in finally so the connection is released on success and on
                    // every failure path.
                    if (con != null) {
                        con.disconnect();
                    }
                }
            }
        }).start();
    }

    /**
     * Posts the visibility change to the UI thread, so followRedirect can call this from any
     * thread.
     */
    public void showProgress(final boolean progress) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.progressOnscreen)
                        .setVisibility(progress ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Theme and translucent status are set before super.onCreate so they apply when the window
        // is created.
        ThemedActivityHelper.setTranslucentStatus(this);
        setTheme(R.style.global_dialog);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.shortener_activity);
        try {
            // A missing extra leaves url null; new URL(null) then throws on the worker thread and
            // ends in the error toast there, not in the catch below.
            url = getIntent().getStringExtra("url");
            log.debug("data is " + url);
            followRedirect();
        } catch (Throwable ex) {
            ToastUtils.makeText(this, getString(R.string.invalid_parameters), Toast.LENGTH_SHORT).show();
            finish();
        }
    }
}
