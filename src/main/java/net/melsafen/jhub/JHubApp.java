/*
 * Application entry point whose onCreate brings up process-wide state in a fixed order: native
 * library, the static self reference me, logging, activity tracking, build parameters from a
 * bundled properties asset, storage, HTTP settings, crash handling, device identifiers, the
 * database and download schedules, then the messaging and schedule services. The public static
 * fields hold those parameters and shared objects for the rest of the app. The static helpers
 * depend on that start-up: computeCrc32 logs through log and getMarketId reads resources through
 * me.
 */
package net.melsafen.jhub;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Toast;

import app.http.HttpConnection;
import app.log.LoggerFactory;
import app.log.LoggerFactory.TagLogger;
import app.track.ViewTracker;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import net.melsafen.jhub.content.model.UpdateData;
import net.melsafen.jhub.database.DbHelper;
import net.melsafen.jhub.jstore.service.AppService;
import net.melsafen.jhub.jstore.service.DownloadScheduleReceiver;
import net.melsafen.jhub.jstore.service.ScheduleService;
import net.melsafen.jhub.service.InventoryLoader;
import net.melsafen.jhub.service.file.FileHelper;
import net.melsafen.jhub.util.CloudMessagingHelper;
import net.melsafen.jhub.util.CrashLogger;
import net.melsafen.jhub.util.MelsafenNativeTools;
import net.melsafen.jhub.util.UpdateAlarmHelper;
import net.melsafen.jhub.views.ToastUtils;

public class JHubApp extends android.support.multidex.MultiDexApplication {
    public static String bundlePackageName;
    public static Long uuid;
    public static String contentType;
    public static Long campaignId = null;
    public static Long hostId = null;
    public static String analyticTag;
    public static String analyticTag2;
    public static String analyticTag3;
    static TagLogger log;
    public static int bundleVersionCode = 0;
    public static Typeface typeface;
    public static JHubApp me;
    public static HashMap<String, String> referrerHashMap = new HashMap<>();
    public static String assetApkPath = "apk/bundle.apk";

    static {
        // Runs when the class loads, before onCreate and any activity, and enables AppCompat
        // vector drawables loaded from resources.
        android.support.v7.app.AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    public static Long computeCrc32(String filePath) {
        try {
            // Streams the file through CRC32 in 10 KB chunks, so a large file is never held in
            // memory whole; the result is the unsigned 32-bit checksum stored in a long.
            Checksum checksum = new CRC32();

            try (FileInputStream fis = new FileInputStream(filePath)) {
                byte[] buffer = new byte[10240];
                for (; ; ) {
                    int bytesRead = fis.read(buffer, 0, buffer.length);
                    if (-1 == bytesRead)
                        break;
                    checksum.update(buffer, 0, bytesRead);
                }
            }

            return checksum.getValue();

        } catch (Exception e) {
            log.error("Could not analyze file for CRC32", e);
        }

        // Any failure, such as a missing file or a read error, is logged and reported as null
        // rather than thrown.
        return null;
    }

    public static long getMarketId() {
        // Throws NumberFormatException if the marketId string resource is not a whole number.
        return Long.parseLong(me.getResources().getString(R.string.marketId));
    }

    public static boolean isMainMarket() {
        return (getMarketId() == 1);
    }

    public int getUpdateCount(boolean includeDownloads) {
        int updateCount = 0;
        try {
            List<UpdateData> enabledUpdates;
            // Holds the updateDao lock while reading, so this read does not interleave with other
            // code that locks the same object.
            synchronized (AppService.getInstance().updateDao) {
                enabledUpdates = AppService.getInstance().getEnabledUpdates(false);
            }
            if (includeDownloads)
                updateCount = AppService.getInstance().getUnreadCloudMessageCount();
            if (enabledUpdates != null)
                updateCount += enabledUpdates.size();
        } catch (Throwable t) {
            log.error("failed setting updatenumber", t);
            return 0;
        }
        // Capped at 99: 5 unread messages plus 120 enabled updates gives 125, reported as 99. Any
        // failure returns 0 instead.
        if (updateCount > 99)
            updateCount = 99;
        return updateCount;
    }

    public String getReceiverPermission() {
        // MessagingService registers its TIMER receiver with this permission, so only senders that
        // hold it reach that receiver.
        return getPackageName() + ".permission.BroadcastReceiver";
    }

    public void showToast(Intent intent, final String message) {
        // Posting to the main looper lets callers on any thread show the toast.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ToastUtils.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    public Typeface getTypeface() {
        // Loaded once and cached in the static field; later calls reuse it.
        if (typeface == null)
            typeface = Typeface.createFromAsset(getAssets(), "fonts/IRANSans_Light.ttf");

        return typeface;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        System.loadLibrary("jhub");

        // MessagingService and the static helpers reach the application through this field, so it
        // is set before anything that may use them.
        me = this;

        LoggerFactory.initialize("JHubApp");
        // computeCrc32 and the error paths below log through this field, so it is assigned right
        // after logging is initialised.
        log = LoggerFactory.getInstance().getLogger("JHubApp");

        // Setup AppState
        registerActivityLifecycleCallbacks(AppState.getInstance());
        registerComponentCallbacks(AppState.getInstance());

        try {
            Properties p = new Properties();
            // Every key is optional; a missing key leaves its field at the default.
            try (InputStream is = getAssets().open("apk/params.properties")) {
                p.load(is);
            }
            if (p.containsKey("bundle.packageName")) {
                bundlePackageName = p.getProperty("bundle.packageName");
            }
            // uuid and versionCode share one catch, so an unparsable uuid also skips
            // bundle.versionCode; campaign.id and host.id each have their own catch.
            try {
                if (p.containsKey("bundle.uuid")) {
                    uuid = Long.parseLong(p.getProperty("bundle.uuid"));
                }
                if (p.containsKey("bundle.versionCode")) {
                    bundleVersionCode = Integer.parseInt(p.getProperty("bundle.versionCode"));
                }
            } catch (Exception ignore) {
            }
            if (p.containsKey("bundle.contentType")) {
                contentType = p.getProperty("bundle.contentType");
            }
            if (p.containsKey("campaign.id")) {
                try {
                    campaignId = Long.parseLong(p.getProperty("campaign.id"));
                } catch (Exception ignore) {
                }
            }
            if (p.containsKey("host.id")) {
                try {
                    hostId = Long.parseLong(p.getProperty("host.id"));
                } catch (Exception ignore) {
                }
            }
            if (p.containsKey("analytic.tag")) {
                analyticTag = p.getProperty("analytic.tag");
            }
            if (p.containsKey("analytic.tag2")) {
                analyticTag2 = p.getProperty("analytic.tag2");
            }
            if (p.containsKey("analytic.tag3")) {
                analyticTag3 = p.getProperty("analytic.tag3");
            }
            // Reached only if the asset was read; if opening or loading it fails, tracking is
            // skipped and only the error is logged.
            ViewTracker.trackEvent(analyticTag, analyticTag2, analyticTag3);
        } catch (Exception e) {
            log.error("Unable to read properties from asset");
        }

        FileHelper.ensureDirectories();

        HttpConnection.initCookies();
        HttpConnection.setKeepAlive(true);

        new e.g.a.c.a.a.d_2();
        new e.g.a.c.a.b.a_2(this);

        CrashLogger crashLogger = CrashLogger.getInstance();
        // From here on, threads without a handler of their own report uncaught exceptions to
        // CrashLogger.
        Thread.setDefaultUncaughtExceptionHandler(crashLogger);

        DeviceInfo.loadIdentifiers();

        ApplicationInfo appInfo = null;
        PackageManager pm = getPackageManager();
        try {
            appInfo = pm.getApplicationInfo(me.getPackageName(), 0);
        } catch (final PackageManager.NameNotFoundException ignored) {
        }
        // Passes the path of the installed APK file, taken from the package's ApplicationInfo.
        MelsafenNativeTools.prepareAndroid(appInfo.sourceDir);
        DbHelper dh = new DbHelper(this);
        // The database is opened for writing and closed straight away, before the download steps
        // that follow.
        dh.getWritableDatabase().close();
        DownloadScheduleReceiver.getInstance().fixStuckDownloads();
        DownloadScheduleReceiver.getInstance().rescheduleAll();

        UpdateAlarmHelper.ensureUpdateAlarm(this);

        PackageInfo packageInfo = null;
        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException ignore) {
        }

        int oldVersionCode = PreferenceManager.getDefaultSharedPreferences(this).getInt("versionCode", 0);

        // Cleanup runs on its own thread only when a stored versionCode exists and differs from
        // the installed one: stored 41 with installed 42 cleans, while a missing value, read as 0,
        // does not.
        if (packageInfo != null && packageInfo.versionCode != oldVersionCode && oldVersionCode != 0)
            new Thread(new Runnable() {
                @Override
                public void run() {
                    FileHelper.cleanFatalLogs();
                    FileHelper.trimCache(true);
                }
            }).start();

        CloudMessagingHelper.restartService(false);

        InventoryLoader.startLoadInventory(this);

        Intent msgIntent = new Intent(this, ScheduleService.class);
        startService(msgIntent);

    }
}
