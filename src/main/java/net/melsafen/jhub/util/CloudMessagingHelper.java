/*
 * Keeps this device's cloud messaging registration with the server current and restarts the local
 * MessagingService when the registration changes. registerAsync runs on a background thread: with
 * no stored id it registers, otherwise it asks needsUpdate and, if so, updates. The registration
 * id, its time and a hash of the last sent request live in private shared preferences. needsUpdate
 * compares a freshly built request against that hash, and register and update each return whether
 * the service must be restarted.
 */
package net.melsafen.jhub.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import app.log.LoggerFactory;
import net.melsafen.cloud.MessagingService;
import net.melsafen.jhub.DeviceInfo;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.json.ReqGcm;
import net.melsafen.jhub.json.SonCloudRegister;
import net.melsafen.jhub.service.ApiService;
import net.melsafen.jhub.service.JSonService;

public class CloudMessagingHelper {
	private static LoggerFactory.TagLogger log = LoggerFactory.getInstance()
			.getLogger("CMHelper");

	/**
	 * Every key shares one private preferences file named after JHubApp's simple class name.
	 */
	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(
				JHubApp.class.getSimpleName(),
				Context.MODE_PRIVATE);
	}
	
	private static void saveRegistrationId(String regId) {
		SharedPreferences prefs = getPreferences(JHubApp.me
				.getApplicationContext());
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("registration_id", regId);
		editor.apply();
	}
	
	private static void saveRequestHash(ReqGcm reqGcm) {
		SharedPreferences prefs = getPreferences(JHubApp.me
				.getApplicationContext());
		SharedPreferences.Editor editor = prefs.edit();
		// Only the hashCode of the request's JSON form is kept, which lets needsUpdate tell
		// whether any request field has changed.
		editor.putInt("request_gcm_registration_id", JSonService.getGson().toJson(reqGcm).hashCode());
		editor.apply();
	}

	/**
	 * Unless forced, a running service is left alone, and without a registration id nothing is
	 * started. The two-second sleep between stop and start blocks the calling thread; an interrupt
	 * only cuts it short.
	 */
	public static void restartService(boolean force) {
		if (!force && isMessagingServiceRunning())
			return;

		if (getRegistrationId()==null)
			return;

		Intent i = new Intent(JHubApp.me, MessagingService.class);
		JHubApp.me.stopService(i);
		try {
			Thread.sleep(2000);
		} catch (InterruptedException e) {
		}
		JHubApp.me.startService(i);
	}

	/**
	 * Gets the current registration ID for application on GCM service, if there
	 * is one.
	 * <p>
	 * If result is null, the app needs to register.
	 * 
	 * @return registration ID, or null if there is no existing
	 *         registration ID.
	 */
	public static String getRegistrationId() {
		SharedPreferences prefs = getPreferences(JHubApp.me
				.getApplicationContext());
		return prefs.getString("registration_id", null);
	}

	private static Long getRegistrationTime() {
		SharedPreferences prefs = getPreferences(JHubApp.me
				.getApplicationContext());
		// This is 0 when nothing has been saved, which makes needsUpdate report that an update is
		// due.
		return prefs.getLong("registration_id_time", 0);
	}
	
	private static Integer getRequestHash() {
		SharedPreferences prefs = getPreferences(JHubApp.me
				.getApplicationContext());
		return prefs.getInt("request_gcm_registration_id", 0);
	}

	private static boolean isMessagingServiceRunning() {
		log.debug("messaging service running: " + MessagingService.isRunning());
		return MessagingService.isRunning();
	}

	/**
	 * Builds the request the same way update does, then returns true if its JSON hash differs from
	 * the stored one. It also returns true if the last registration is more than 43,200,000 ms (12
	 * hours) away from now, in either direction.
	 */
	private static boolean needsUpdate() {
		ReqGcm reqGcm = new ReqGcm();
		reqGcm.setTicket(AccountUtil.getAuthToken());
		reqGcm.setHostId(JHubApp.hostId);
		reqGcm.setRegId(CloudMessagingHelper.getRegistrationId());
		DeviceInfo.fillClientData(reqGcm);
		
		return JSonService.getGson().toJson(reqGcm).hashCode() != CloudMessagingHelper.getRequestHash()
				|| Math.abs(System.currentTimeMillis() - CloudMessagingHelper.getRegistrationTime()) > 43200000;
	}

	/**
	 * The receive action is broadcast only within this app's package, and only once a registration
	 * id exists.
	 */
	public static void sendRefreshBroadcast() {
		if (CloudMessagingHelper.getRegistrationId()==null)
			return;
		
		Intent i = new Intent(
				"net.melsafen.dwall.c2dm.intent.RECEIVE");
		i.setPackage(JHubApp.me.getPackageName());
		JHubApp.me.sendBroadcast(i);
	}

	/**
	 * Shared lock that makes overlapping registerAsync threads run one after another.
	 */
	static final private Boolean syncLock = false;

	public static void registerAsync() {
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				synchronized (syncLock) {
					try {
						boolean needsRestart;
						if (getRegistrationId()==null) {
							// A failed register returns false, and restartService(false) then
							// finds no id, so nothing is restarted.
							needsRestart = CloudMessagingHelper.register();
							restartService(needsRestart);
						} else if (CloudMessagingHelper.needsUpdate()) {
							needsRestart = CloudMessagingHelper.update();
							restartService(needsRestart);
						}
					} catch (Exception e) {
						log.error(
								"Unable to register or update cloud messaging information",
								e);
					}
				}
			}
		});
		t.start();
	}

	/**
	 * On an error code the stored state is left untouched. On success it saves the time, the
	 * server's id, and the hash of the request with that id filled in, which matches what
	 * needsUpdate builds next time; true then forces a service restart.
	 */
	private static boolean register() {
		String ticket = AccountUtil.getAuthToken();

		ReqGcm reqGcm = new ReqGcm();
		reqGcm.setTicket(ticket);
		reqGcm.setHostId(JHubApp.hostId);
		DeviceInfo.fillClientData(reqGcm);

		SonCloudRegister sonCloudRegister = ApiService.getInstance()
				.registerCloudDevice(ticket, reqGcm);

		if (sonCloudRegister.getErrorCode() != null
				&& sonCloudRegister.getErrorCode() != 0) {
			log.info("failed register CM, error code is  "
					+ sonCloudRegister.getErrorCode());
			return false;
		}

		log.info("#registered CM with server OK.");

		saveRegistrationTime();
		saveRegistrationId(sonCloudRegister.getRegId());

		reqGcm.setRegId(sonCloudRegister.getRegId());
		saveRequestHash(reqGcm);
		
		return true;
	}

	private static void saveRegistrationTime() {
		SharedPreferences prefs = getPreferences(JHubApp.me
				.getApplicationContext());
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("registration_id_time", System.currentTimeMillis());
		editor.apply();
	}


	/**
	 * Sends the current request through unregisterCloudDevice and treats the reply like a
	 * registration. Error code 185 clears the stored id and falls back to a full register; any
	 * other error returns false with nothing saved.
	 */
	private static boolean update() {
		String ticket = AccountUtil.getAuthToken();

		ReqGcm reqGcm = new ReqGcm();
		reqGcm.setTicket(ticket);
		reqGcm.setHostId(JHubApp.hostId);
		reqGcm.setRegId(getRegistrationId());
		DeviceInfo.fillClientData(reqGcm);

		SonCloudRegister sonCloudRegister = ApiService.getInstance()
				.unregisterCloudDevice(ticket, reqGcm);

		if (sonCloudRegister.getErrorCode() != null
				&& sonCloudRegister.getErrorCode() != 0) {
			log.info("failed update CM, error code is  "
					+ sonCloudRegister.getErrorCode());
			if (sonCloudRegister.getErrorCode() == 185) {
				saveRegistrationId(null);
				return register();
			}
			return false;
		}

		log.info("#updated CM with server OK.");
		
		saveRegistrationTime();		
	
		// The time is saved on every successful reply, restarting the 12-hour window. Only a
		// changed id forces a restart, while an unchanged one just refreshes the hash.
		if (!sonCloudRegister.getRegId().equals(CloudMessagingHelper.getRegistrationId())) {
			saveRegistrationId(sonCloudRegister.getRegId());
			reqGcm.setRegId(sonCloudRegister.getRegId());
			saveRequestHash(reqGcm);
			return true;
		} else {
			saveRequestHash(reqGcm);
			return false;
		}
	}
}
