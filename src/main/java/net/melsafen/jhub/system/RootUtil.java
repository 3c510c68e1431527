package net.melsafen.jhub.system;

import java.io.File;

/**
 * Whether the device is rooted, told by an su binary in one of the usual places.
 */
public class RootUtil {

	private static final String[] SU_PATHS = { "/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su",
			"/system/sd/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/bin/failsafe/su" };

	public static boolean isRooted() {
		for (String path : SU_PATHS)
			if (new File(path).exists())
				return true;
		return false;
	}
}
