/*
 * Wraps a JhubApi as a dynamic proxy handler. Before each call it checks whether the stored host
 * URL or the public key is missing; if either is, it reloads the stored values, starts a
 * background DNS lookup, and then forwards the call to the wrapped api. The background task builds
 * a resolver from the device's DNS servers, reads three TXT records, and hands them to ServerUrls
 * and JSonService. The lookup is asynchronous, so the call that triggers it still runs with
 * whatever values were loaded before the lookup finishes.
 */
package net.melsafen.jhub.service.dns;

import android.os.AsyncTask;

import app.log.LoggerFactory;
import app.log.LoggerFactory.TagLogger;

import app.dns.Resolver;
import app.dns.Query;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import net.melsafen.jhub.jstore.service.ServerUrls;
import net.melsafen.jhub.service.JSonService;
import net.melsafen.jhub.service.JhubApi;

public class DnsLookUpInterceptor implements InvocationHandler {

	private static TagLogger log = LoggerFactory.getInstance().getLogger(
			"DNSLookUpInterceptor");

	private JhubApi api;

	public DnsLookUpInterceptor(JhubApi api) {
		this.api = api;
	}

	// returns the device's IPv4 DNS servers, falling back to Google public DNS
	private String[] resolveDnsServers() {

		Set<String> dns = new HashSet<String>();

		try {
			// Get all DNS ips from System properties
			Class<?> systemProperties = Class
					.forName("android.os.SystemProperties");
			// The platform's SystemProperties.get(String) is reached by reflection. If any step
			// fails, the exception is ignored and the set keeps what it holds so far, so the
			// fallback below still applies.
			Method method = systemProperties.getMethod("get", new Class[] { String.class });
			String[] dnss = new String[] { "net.dns1", "net.dns2", "net.dns3",
					"net.dns4" };

			for (String dnsProp : dnss) {
				String dnsIp = (String) method.invoke(null, dnsProp);
				if (dnsIp == null)
					continue;
				if (dnsIp.matches("^\\d+(\\.\\d+){3}$")
						|| dnsIp.matches("^[0-9a-f]+(:[0-9a-f]*)+:[0-9a-f]+$"))
					if (!dns.contains(dnsIp))
						dns.add(dnsIp);
			}
		} catch (Exception e) {
		}

		// Only addresses containing a dot survive, so IPv6 entries are dropped here.
		Set<String> onlyIPv4 = new HashSet<String>();

		for (String ip : dns)
			if (ip.contains("."))
				onlyIPv4.add(ip);

		if (onlyIPv4.size() == 0) {
			// force to use google dns servers IPs
			onlyIPv4.add("8.8.8.8");
			onlyIPv4.add("8.8.4.4");
		}

		// The array order follows HashSet iteration, not the net.dns1 to net.dns4 order.
		return onlyIPv4.toArray(new String[0]);
	}

	private void resolveHostsAsync() {
		AsyncTask.execute(new ResolveTask());
	}

	private void resetHosts() {
		// reload the stored host, resource and key values
		ServerUrls.loadHostUrl();
		ServerUrls.loadResUrl();
		JSonService.loadPublicKeyPref();
	}

	@Override
	public Object invoke(Object obj, Method method, Object[] args)
			throws IllegalAccessException, InvocationTargetException {
		// re-resolve over DNS when a host or the key is missing, then delegate
		if (ServerUrls.getHostUrl() == null
				|| JSonService.getPublicKeyPref() == null) {
			resetHosts();
			resolveHostsAsync();
		}
		try {
			return method.invoke(api, args);
		} catch (InvocationTargetException e) {
			// The wrapped method's own exception is rethrown unwrapped, so callers see it
			// directly. The generic cast lets checked exceptions through without declaring them,
			// and rethrow never returns normally.
			throw DnsLookUpInterceptor.<RuntimeException> rethrow(e.getCause());
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable t)
			throws T {
		throw (T) t;
	}

	private class ResolveTask implements Runnable {

		@Override
		public void run() {
			String[] dnss = resolveDnsServers();
			try {
				@SuppressWarnings("resource")
				Resolver resolver = new Resolver(dnss, 3000, dnss.length);

				// each value is read from the first TXT record (class 1, type 16)
				try {
					// If there are no answers, firstElement throws; the error is logged and the
					// stored host is left unchanged.
					String host = resolver.resolve(new Query(
							"api.appstore.example"), 1, 16, true, false).answers
							.firstElement().data().toString().replaceAll("\"", "");
					ServerUrls.setHostUrl(host);
				} catch (Exception e) {
					log.error("Unable to resolve host from dns server", e);
				}

				try {
					String host = resolver.resolve(new Query(
							"res.appstore.example"), 1, 16, true, false).answers
							.firstElement().data().toString().replaceAll("\"", "");
					ServerUrls.setResUrl(host);
				} catch (Exception e) {
					log.error("Unable to resolve rest from dns server", e);
				}

				try {
					String publicKey = resolver.resolve(new Query(
							"key.appstore.example"), 1, 16, true, false).answers
							.firstElement().data().toString();
					JSonService.savePublicKeyPref(publicKey);
				} catch (Exception e) {
					log.error("Unable to resolve DK from dns server", e);
				}

				// The stored values are reloaded only after all three lookups have run.
				resolver.close();
				resetHosts();
			} catch (Exception e) {
				// This catch covers failures in creating or closing the resolver.
				log.error("Unable to make UDP connection to dns server", e);
			}
		}

	}

}
