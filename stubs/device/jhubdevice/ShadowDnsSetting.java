package jhubdevice;

import android.os.SystemProperties;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * Stand-in for the device's part (stubs/device): the DNS server of the device's network, which a
 * device holds in net.dns1 before any app starts. Robolectric's device has none, so the app would
 * ask a public server; here it is this machine's, the JVM's system property net.dns1 (mvn
 * -Dnet.dns1=ADDRESS), else 127.0.0.1. A value set later (ShadowSystemProperties.override) is kept.
 */
@Implements(value = SystemProperties.class, isInAndroidSdk = false)
public class ShadowDnsSetting extends ShadowSystemProperties {

	@Implementation
	protected static String native_get(String key) {
		return native_get(key, "");
	}

	@Implementation
	protected static String native_get(String key, String def) {
		String value = ShadowSystemProperties.native_get(key, def);
		return key.equals("net.dns1") && value.isEmpty() ? System.getProperty("net.dns1", "127.0.0.1") : value;
	}
}
