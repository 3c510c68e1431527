/*
 * Pulls pending cloud messages for the signed-in account and device registration id, acknowledges
 * every fetched id back to the server, and then forwards each push-type message to
 * UpdateNotifyService. Forwarding depends on the acknowledgement: if either the fetch or the
 * acknowledgement returns a non-zero error code, nothing is forwarded and only an error is logged.
 */
package net.melsafen.jhub.service;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import app.log.LoggerFactory;
import net.melsafen.jhub.json.SonCloudMessage;
import net.melsafen.jhub.json.SonCloudMessageList;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.CloudMessagingHelper;

public class CloudMessagingService extends IntentService {
	static LoggerFactory.TagLogger logger = LoggerFactory.getInstance().getLogger("CloudMessagingService");
	
	public CloudMessagingService() {
		super("CloudMessagingService");
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		
		// The fetch runs on the IntentService worker thread, so onHandleIntent returns after the
		// server calls finish.
		Runnable fetchCloudMessagingTask = new Runnable() {
			@Override
			public void run() {
				SonCloudMessageList cloudMessages = ApiService.getInstance().getCloudMessages(AccountUtil.getAuthToken(), CloudMessagingHelper.getRegistrationId());
				// A null or zero error code counts as success; any other value ends the run after
				// logging.
				if (cloudMessages.getErrorCode() != null && cloudMessages.getErrorCode() != 0) {
					logger.error("fetchCM error code is " + " " + cloudMessages.getErrorCode());
				} else if (cloudMessages.getMessages() != null){
					// Ids of all fetched messages are acknowledged, including ones of unknown type
					// that are later only logged, so the server is told every message was handled.
					List<Long> processed = new ArrayList<>();
					for (SonCloudMessage cm : cloudMessages.getMessages()) {
						processed.add(cm.getId());
					}
					// An empty message list sends no acknowledgement.
					if (processed.size() > 0){ //send ack to server
						SonSuccess srvResponse = ApiService.getInstance().updateMembers(AccountUtil.getAuthToken(), CloudMessagingHelper.getRegistrationId(), processed);
						if (srvResponse.getErrorCode() != null && srvResponse.getErrorCode() != 0) {
							logger.error("acknowledgeCM error code is " + " " + srvResponse.getErrorCode());
						} else {
							for (SonCloudMessage cm : cloudMessages.getMessages()) {
								// Only the "push" type, in any letter case, is forwarded to
								// UpdateNotifyService as the raw "message" string.
								if (cm.getType().equalsIgnoreCase("push")) {
									Intent pushIntent = new Intent();
									pushIntent.putExtra("message", cm.getMessage());
									// The explicit component points the intent at
									// UpdateNotifyService inside this app's own package.
									ComponentName cn = new ComponentName(getPackageName(), UpdateNotifyService.class.getName());
									startService(pushIntent.setComponent(cn));
								} else {
									logger.error("unknown message type"+ cm.getType());
								}
							}
						}
					}
				}

				//IntentService stops itself once all queued intents are handled
			}
		};

		fetchCloudMessagingTask.run();
	}
}
