package net.melsafen.jhub.jstore.service;

import android.os.Bundle;

import app.http.DownloadEvent;
import app.http.DownloadListener;
import app.http.HttpRequest;
import net.melsafen.jhub.content.model.Content;
import net.melsafen.jhub.util.BroadcastHandler;
import net.melsafen.jhub.util.ContentImporter;

public class IconDownloadTask extends DownloadTask {
	
	/**
	 * The first argument is passed on as the URL to fetch.
	 */
	public IconDownloadTask(String content, DownloadListener listener) {
		super(content, listener);
	}
	
	/**
	 * Starts the fetch immediately. Only COMPLETED is acted on: the bytes become the content's cover,
	 * and the content's uuid is broadcast so views refresh the icon.
	 */
	public static IconDownloadTask create(final Content content, String url) {

		IconDownloadTask task = new IconDownloadTask(url, new DownloadListener() {
			
			@Override
			public void onEvent(HttpRequest request, DownloadEvent event) {
				if(event.equals(DownloadEvent.COMPLETED)) {
					
					new ContentImporter().saveCover(content, request.getData());
					
					Bundle b = new Bundle();
					b.putLong("PARAM_UUID", content.getUuid());

					BroadcastHandler.sendBroadcastWithExtras("BROADCAST_UPDATE_ICON", b);
				}
			}
		});
		
		task.execute();
		
		return task;
	}
}
