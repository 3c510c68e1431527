/*
 * Handles uncaught exceptions. It reports the crash to the view tracker, then writes a fatal log
 * file with memory, storage, device and app details plus the cause chain. Finally it passes the
 * crash on to the handler that was the default when this instance was built. Each report section
 * sits in its own try, so one failing section does not stop the rest. The forward to the previous
 * handler runs in a finally, whatever happened before it.
 */
package net.melsafen.jhub.util;

import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.log.LoggerFactory;
import net.melsafen.jhub.DeviceInfo;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.R;
import app.track.ViewTracker;
import net.melsafen.jhub.service.file.FileHelper;

public class CrashLogger implements Thread.UncaughtExceptionHandler {
    private static CrashLogger instance = null;
    private static LoggerFactory.TagLogger logger = LoggerFactory.getInstance()
	    .getLogger("FileLoggerUncaughtExHandler");

    private Thread.UncaughtExceptionHandler defaultHandler;

    /**
     * The handler captured is whichever one was the default when getInstance first ran; installing
     * this instance as the default before that call would make it forward to itself.
     */
    private CrashLogger() {
	defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    public static CrashLogger getInstance() {
	if (instance == null) {
	    instance = new CrashLogger();
	}

	return instance;
    }

    @Override
    public synchronized void uncaughtException(Thread thread, Throwable ex) {
	try {
	    ViewTracker.trackError(JHubApp.me, ex);
	} catch (Exception e) {
	    logger.error("Unable to log to the amaroid", e);
	}
	
	try {
	    NumberFormat nf = NumberFormat.getInstance(Locale.US);

	    SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss",
		    Locale.US);

	    Date encounterDate = new Date();

	    // Grouping uses US separators; for example, 12,582,912 free bytes print as 12,288 KB.
	    nf.setGroupingUsed(true);
	    File outputFile = FileHelper.getFatalLogFile(encounterDate);

	    // The file name comes from the crash time, and append is false, so an existing file with
	    // that name is overwritten.
	    FileWriter fileWriter = new FileWriter(outputFile, false);
	    PrintWriter printWriter = new PrintWriter(fileWriter);

	    printWriter.println("Uncaught Exception Occurred at "
		    + df.format(encounterDate));

	    try {
		printWriter.println("Memory:");
		printWriter.printf("\t Free: %16sKB\n", nf.format(Runtime
			.getRuntime().freeMemory() / 1024));
		printWriter.printf("\tTotal: %16sKB\n", nf.format(Runtime
			.getRuntime().totalMemory() / 1024));
		printWriter.printf("\t  Max: %16sKB\n", nf.format(Runtime
			.getRuntime().maxMemory() / 1024));
		printWriter.println();
	    } catch (Throwable t) {
		logger.error("logging memory status failed", t);
	    }

	    try {
		printWriter.println("Storage:");
		printWriter.printf("\t Free SD: %16sKB\n", nf.format(FileHelper
			.getAvailableStorageBytes() / 1024));
		printWriter.printf("\tTotal SD: %16sKB\n", nf.format(FileHelper
			.getTotalStorageBytes() / 1024));
		printWriter.println();
	    } catch (Throwable t) {
		logger.error("logging storage status failed", t);
	    }

	    try {
		printWriter.println("Device:");
		printWriter.println("\tFinger Print: " + Build.FINGERPRINT);
		printWriter.println("\tFeature Mask: 0x"
			+ Long.toHexString(DeviceInfo.getFeatureMask()));
		printWriter.println("\t Native Mask: 0x"
			+ Long.toHexString(DeviceInfo.getNativeMask()));
		printWriter.println();
	    } catch (Throwable t) {
		logger.error("logging device info failed", t);
	    }

	    try {
		printWriter.println(JHubApp.me
			.getString(R.string.store_fatal_name) + ":");
		printWriter.println("\tVersion Code: "
			+ GeneralUtil.getVersionCode(JHubApp.me));
		printWriter.println("\tVersion Name: "
			+ GeneralUtil.getAppVersionName(JHubApp.me));
		printWriter.println("\t Install Apk: "
			+ JHubApp.me
				.getPackageManager()
				.getPackageInfo(JHubApp.me.getPackageName(),
					PackageManager.GET_META_DATA).applicationInfo.sourceDir);
		printWriter.println();
	    } catch (Throwable t) {
		logger.error("logging app info failed", t);
	    }

	    printCauseChain(printWriter, ex);

	    printWriter.flush();
	    printWriter.close();
	} catch (Throwable t) {
	    logger.error("Unable to log to the file", t);
	} finally {
	    defaultHandler.uncaughtException(thread, ex);
	}
    }

    /**
     * Prints each throwable in the chain followed by its stack, stopping after 10 levels so that a
     * cause cycle cannot loop forever. A null message prints as an empty string, and these lines
     * end in \r\n, unlike the println lines above.
     */
    public static void printCauseChain(PrintWriter printWriter, Throwable ex) {
	int i = 10;

	Throwable cause = ex;
	while (cause != null && i > 0) {
	    StackTraceElement[] stackTrace = cause.getStackTrace();

	    printWriter.printf(Locale.US, "%s: %s\r\n", cause.getClass()
		    .getName(), cause.getMessage() == null ? "" : cause
		    .getMessage());

	    for (StackTraceElement stackTraceElement : stackTrace) {
		printWriter.printf(Locale.US, "\tat %s.%s(%s:%d)\r\n",
			stackTraceElement.getClassName(), stackTraceElement
				.getMethodName(), stackTraceElement
				.getFileName(), stackTraceElement
				.getLineNumber());
	    }
	    cause = cause.getCause();
	    // For example, an exception with two nested causes prints three blocks and leaves i at 7.
	    i--;
	}
    }
}
