/*
 * Handles each intent that carries a "message" extra. The extra is parsed as JSON into SonGcmData
 * with the shared Gson, then passed with the base context to PushMessageHandler on AsyncTask's
 * background executor. Messages that parse to nothing or lack a non-blank action are logged and
 * dropped.
 */
package net.melsafen.jhub.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.Gson;

import app.log.LoggerFactory;
import net.melsafen.jhub.json.SonGcmData;
import android.os.AsyncTask;

public class UpdateNotifyService extends IntentService {

	public UpdateNotifyService() {
		super(UpdateNotifyService.class.getSimpleName());
	}

	private static LoggerFactory.TagLogger log = LoggerFactory.getInstance().getLogger(
			"ManagePushMessage");

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		if (extras != null && !extras.isEmpty()
				&& intent.hasExtra("message")) {

			String message = intent.getStringExtra("message");

			Gson gson = JSonService.getGson();
			SonGcmData sonGcmData = gson.fromJson(message, SonGcmData.class);

			if (sonGcmData == null || sonGcmData.getAction() == null
					|| sonGcmData.getAction().trim().length() == 0) {
				log.error("null action. ignored.");
				return;
			}

			AsyncTask.execute(new PushMessageHandler(
					this.getBaseContext(), sonGcmData));
		}
	}
}
