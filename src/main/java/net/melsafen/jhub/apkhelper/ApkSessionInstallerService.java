/*
 * Handles results from PackageInstaller sessions sent with the action
 * "SESSION_API_PACKAGE_INSTALLED". When the installer needs user action, it starts the
 * confirmation activity the installer supplied. Success, the listed failure codes and any unknown
 * status are only logged. As an IntentService, it handles one intent at a time on a worker thread.
 */
package net.melsafen.jhub.apkhelper;

import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Bundle;

import app.log.LoggerFactory;
public class ApkSessionInstallerService extends IntentService {

    private static LoggerFactory.TagLogger logger = LoggerFactory.getInstance().getLogger("ApkSessionInstallerService");

    public ApkSessionInstallerService() {
        super(ApkSessionInstallerService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        // Intents with any other action are ignored.
        if ("SESSION_API_PACKAGE_INSTALLED".equals(intent.getAction())) {
            int status = extras.getInt(PackageInstaller.EXTRA_STATUS);
            String message = extras.getString(PackageInstaller.EXTRA_STATUS_MESSAGE);
            String packageName = extras.getString(PackageInstaller.EXTRA_PACKAGE_NAME);
            switch (status) {
                case PackageInstaller.STATUS_PENDING_USER_ACTION:
                    Intent confirmIntent = (Intent) extras.get(Intent.EXTRA_INTENT);
                    // A service has no task of its own, so starting the activity requires
                    // NEW_TASK.
                    confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(confirmIntent);
                    break;

                case PackageInstaller.STATUS_SUCCESS:
                    logger.info("Install " + packageName + " succeeded!");
                    break;

                // All seven failure codes share one log line carrying the status and the
                // installer's message.
                case PackageInstaller.STATUS_FAILURE:
                case PackageInstaller.STATUS_FAILURE_ABORTED:
                case PackageInstaller.STATUS_FAILURE_BLOCKED:
                case PackageInstaller.STATUS_FAILURE_CONFLICT:
                case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
                case PackageInstaller.STATUS_FAILURE_INVALID:
                case PackageInstaller.STATUS_FAILURE_STORAGE:
                    logger.info("Install " + packageName + " failed! " + status + ", " + message);
                    break;

                // Any status not listed above is logged with the package name.
                default:
                    logger.info("Unrecognized status received from installer: "
                            + packageName + " " + status);
            }
        }
    }
}
