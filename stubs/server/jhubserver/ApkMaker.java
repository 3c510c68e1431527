package jhubserver;

import com.google.gson.JsonObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Makes, for the store server's stand-in, a real minimal Android package for a catalogue app: a
 * manifest with the app's package name and version and its launcher activity, packed by Debian's
 * aapt against the framework resources (an unsigned APK with only AndroidManifest.xml, as a package
 * installer reads it).
 */
final class ApkMaker {

	private static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

	private ApkMaker() {
	}

	/** The package of a catalogue item with a packageName, versionCode, versionName and title. */
	static byte[] make(JsonObject item) {
		try {
			return make(item.get("packageName").getAsString(), item.get("versionCode").getAsLong(),
					item.get("versionName").getAsString(), item.get("title").getAsString());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] make(String packageName, long versionCode, String versionName, String label) throws Exception {
		File dir = Files.createTempDirectory("apk").toFile();
		File manifest = new File(dir, "AndroidManifest.xml");
		File apk = new File(dir, packageName + ".apk");
		Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
				+ " package=\"" + packageName + "\" android:versionCode=\"" + versionCode + "\""
				+ " android:versionName=\"" + versionName + "\">\n"
				+ "  <application android:label=\"" + label + "\">\n"
				+ "    <activity android:name=\".Main\"><intent-filter><action android:name=\"android.intent.action.MAIN\" />"
				+ "<category android:name=\"android.intent.category.LAUNCHER\" /></intent-filter></activity>\n"
				+ "  </application>\n</manifest>\n").getBytes(StandardCharsets.UTF_8));
		File log = new File(dir, "aapt.log");
		Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I", FRAMEWORK,
				"-F", apk.getPath()).redirectErrorStream(true).redirectOutput(log).start();
		if (aapt.waitFor() != 0)
			throw new IllegalStateException("aapt: " + new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
		byte[] bytes = Files.readAllBytes(apk.toPath());
		apk.delete();
		manifest.delete();
		log.delete();
		dir.delete();
		return bytes;
	}
}
