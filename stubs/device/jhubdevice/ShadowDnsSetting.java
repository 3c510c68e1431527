package jhubdevice;

import android.os.SystemProperties;

import java.util.Collections;
import java.util.Random;

import jhubserver.DnsResponder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * Stand-in for the device's part (stubs/device): the DNS server of the device's network, which a
 * device holds in net.dns1 before any app starts. Robolectric's device has none, so the app would
 * ask a public server; here it is the JVM's system property net.dns1 (mvn -Dnet.dns1=ADDRESS), else
 * a DNS stand-in that this starts on a loopback address of this machine, which, like a network's
 * DNS, knows none of the store's names. A value set later (ShadowSystemProperties.override) is kept.
 */
@Implements(value = SystemProperties.class, isInAndroidSdk = false)
public class ShadowDnsSetting extends ShadowSystemProperties {

	private static String network;

	@Implementation
	protected static String native_get(String key) {
		return native_get(key, "");
	}

	@Implementation
	protected static synchronized String native_get(String key, String def) {
		String value = ShadowSystemProperties.native_get(key, def);
		if (!key.equals("net.dns1") || !value.isEmpty())
			return value;
		if (network == null)
			network = System.getProperty("net.dns1");
		if (network == null)
			try {
				String address = "127.0." + new Random().nextInt(250) + "." + (2 + new Random().nextInt(250));
				new DnsResponder(address, 53, Collections.emptyMap());
				network = address;
			} catch (Exception e) {
				throw new IllegalStateException("the network's DNS stand-in did not start (UDP port 53 needs root)", e);
			}
		return network;
	}
}
