package net.melsafen.jhub.install;

import android.content.Context;

import java.io.File;

import net.melsafen.jhub.util.GeneralUtil;

/**
 * Hands a downloaded APK to the system's package installer, then tells the callback.
 */
public class InstallLauncher {

	public static void launch(Context context, long uuid, String packageName, File apk, InstallCallback callback) {
		GeneralUtil.installContentFile(context, apk, null, "APP");
		if (callback != null)
			callback.onComplete();
	}
}
