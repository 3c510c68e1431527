/*
 * Runs one GET of a URL off the calling thread: execute submits this Runnable to AsyncTask's
 * shared executor, and run passes a NamedCallback request and the listener to an HttpConnection.
 */
package net.melsafen.jhub.jstore.service;

import android.os.AsyncTask;

import app.http.DownloadListener;
import app.http.HttpConnection;
import app.http.HttpRequest;
import net.melsafen.jhub.util.NamedCallback;

public class DownloadTask implements Runnable {

	private String url;
	private DownloadListener listener;
	
	public DownloadTask(String url, DownloadListener listener) {
		super();
		this.url = url;
		this.listener = listener;
	}

	/**
	 * Builds the task and submits it at once.
	 */
	public static DownloadTask start(String url, DownloadListener listener) {
		DownloadTask task = new DownloadTask(url, listener);
		task.execute();
		return task;
	}
	
	public void execute() {
		AsyncTask.execute(this);
	}
	
	@Override
	public void run() {
		NamedCallback request = new NamedCallback(url, HttpRequest.HttpMethod.GET);
		new HttpConnection(request, listener).execute();
	}

}
