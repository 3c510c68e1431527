/*
 * Keeps a single observer that records whether the app is in the foreground. Each time the app
 * enters the foreground, it checks that APK storage is writable, and if it is not, it shows a
 * toast and sends the user to the home screen. One second later, if the app is still in the
 * foreground, it walks the pending installs from DownloadService. Entries whose version check
 * passes and whose APK file exists and is non-empty go to ApkInstaller, and every other entry has
 * its pending flag cleared.
 */
package net.melsafen.jhub;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import java.io.File;

import app.log.LoggerFactory;
import net.melsafen.jhub.apkhelper.ApkInstaller;
import net.melsafen.jhub.jstore.model.Dwn;
import net.melsafen.jhub.jstore.service.DownloadService;
import net.melsafen.jhub.service.storage.ApkStorage;
import net.melsafen.jhub.util.MiscUtils;
import net.melsafen.jhub.views.ToastUtils;

public class ApplicationLifecycleObserver implements LifecycleObserver {

    private static ApplicationLifecycleObserver instance;

    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    public static ApplicationLifecycleObserver getInstance() {
        if (instance == null)
            instance = new ApplicationLifecycleObserver();
        return instance;
    }

    private boolean foreground;
    private LoggerFactory.TagLogger logger = LoggerFactory.getInstance().getLogger("ApplicationLifecycleObserver");

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onEnterBackground() {
        // The delayed install task reads this flag to skip its work if the app left the
        // foreground.
        foreground = false;
        logger.info("background");
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onEnterForeground() {
        foreground = true;
        logger.info("foreground");
        checkStorage();
        installPendingApps();
    }

    /**
     * checkWritable reports failure by throwing, and any exception is treated as having no
     * writable storage.
     */
    private void checkStorage() {
        try {
            ApkStorage.checkWritable();
        } catch (Exception e) {
            logger.info("No writable Storage found on device, model is " + android.os.Build.MODEL);
            ToastUtils.makeText(JHubApp.me.getBaseContext(), R.string.no_writable_storage,
                    Toast.LENGTH_LONG).show();
            try {
                Intent startMain = new Intent(Intent.ACTION_MAIN);
                startMain.addCategory(Intent.CATEGORY_HOME);
                // NEW_TASK is needed because the activity is started from a non-activity context.
                // A failure to launch is ignored.
                startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                JHubApp.me.getBaseContext().startActivity(startMain);
            } catch (Exception e1) {
            }
        }
    }

    private void installPendingApps() {
        // The Handler posts to the calling thread's looper. The 1 s delay plus the foreground
        // check below skip installs if the app goes to the background right after starting.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!foreground)
                        return;
                    MiscUtils.prepare();

                    for (Dwn dwn : DownloadService.getInstance().getPendingInstalls()) {
                        // extra checks of real installed app and validity of pending app
                        boolean isCorrectInstallVersion = DownloadService.getInstance()
                                .isCorrectInstallVersion(dwn.getPackageName(), dwn.getVersionCode());

                        File pendingApk = ApkStorage.getApkFile(dwn.getPackageName(),
                                String.valueOf(dwn.getVersionCode()));

                        // Entries that fail the version check, or whose file is missing or empty,
                        // are marked not pending, so later starts skip them.
                        if (isCorrectInstallVersion) {
                            if (pendingApk.exists() && pendingApk.length() > 0) {

                                ApkInstaller.install(JHubApp.me.getBaseContext(),
                                        dwn.getUuid(),
                                        dwn.getTitle(), dwn.getPackageName(),
                                        dwn.getVersionCode(),
                                        pendingApk, null);
                            } else {
                                DownloadService.getInstance().setPendingInstall(dwn.getUuid(), dwn.getPackageName(),
                                        dwn.getVersionCode(), false);
                            }
                        } else
                            DownloadService.getInstance().setPendingInstall(dwn.getUuid(), dwn.getPackageName(),
                                    dwn.getVersionCode(), false);

                    }
                } catch (Exception e) {
                    // Any exception aborts all entries left in the loop.
                    logger.info("unable to prop install", e);
                }
            }
        }, 1000);
    }

    public boolean isForeground() {
        return foreground;
    }
}
