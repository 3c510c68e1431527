/*
 * Downloads one book page as a PDF into a temporary file, copies it to the thumb's path and
 * reports each state to a ThumbCallback. run blocks on AccountManager getResult, so it must not
 * run on the main thread. It gets an auth token when an account exists, asks ApiService for a
 * download ticket, opens the temporary file and starts an HttpConnection with this object as
 * listener. onEvent turns each HTTP event into a numeric state on the thumb and forwards it to the
 * callback.
 */
package net.melsafen.jhub.jstore.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import app.http.DownloadEvent;
import app.http.DownloadListener;
import app.http.HttpConnection;
import app.http.HttpRequest;
import app.log.LoggerFactory;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.content.model.PageThumb;
import net.melsafen.jhub.exception.RuntimeAppException;
import net.melsafen.jhub.json.SonDownload;
import net.melsafen.jhub.listeners.ThumbCallback;
import net.melsafen.jhub.service.ApiService;
import net.melsafen.jhub.service.file.FileHelper;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.FileCopier;
import net.melsafen.jhub.util.NamedCallback;

public class PageThumbDownloader implements Runnable, DownloadListener {

	static LoggerFactory.TagLogger log = LoggerFactory.getInstance().getLogger("NewsThumbDownloader");

	private ThumbCallback callback;
	private PageThumb thumb;
	/**
	 * Current request; onEvent uses it to drop events from any other request.
	 */
	private HttpRequest request;

	private String authToken;
	private HttpConnection task;
	
	private File tempFile;
	
	public PageThumbDownloader(PageThumb thumb, ThumbCallback callback, String extra) {
		this.callback = callback;
		this.thumb = thumb;
	}

	public void cancel() {
		if(task != null)
			task.cancel();
	}

	private void closeOutput(HttpRequest request) {
		try {
			request.outputStream.close();
		} catch (Exception e) {
			log.error("closeOutput", e);
		}
	}

	@Override
	public void onEvent(HttpRequest request, DownloadEvent event) {

		// A null request comes from run failing before a connection existed. Only ERROR changes
		// the state then, and the callback still gets the event.
		if (request == null) {
			// this means task could not be created
			if (event.equals(DownloadEvent.ERROR))
				thumb.setDownloadStete((short) 4);
		} else {
			// After run replaces request, events from an older connection no longer match and are
			// dropped without reaching the callback.
			if (!this.request.equals(request))
				return;

			// Each event maps to a fixed state code: STARTED 2, PROGRESS 5 with the percent, ERROR
			// 4, CANCELLED 6, COMPLETED 3.
			if (event.equals(DownloadEvent.STARTED)) {
				thumb.setDownloadStete((short) 2);
			} else if (event.equals(DownloadEvent.PROGRESS)) {
				thumb.setDownloadStete((short) 5);
				thumb.setDownloadPercent(request.percent);
			} else if (event.equals(DownloadEvent.ERROR)) {
				closeOutput(request);
				thumb.setDownloadStete((short) 4);
			} else if (event.equals(DownloadEvent.CANCELLED)) {
				closeOutput(request);
				thumb.setDownloadStete((short) 6);
			} else if (event.equals(DownloadEvent.COMPLETED)) {
				FileCopier copier = new FileCopier();
				try {
					// The stream must be flushed and closed before copying, or the copy may miss
					// buffered bytes. On failure the recursive ERROR call notifies the callback,
					// and the return keeps it from being notified again as done.
					request.outputStream.flush();
                    request.outputStream.close();
					copier.copyFile(tempFile, thumb.getPath(), thumb.getUuid());
				} catch (Exception e) {
					log.error("downloadUpdated", e);
					onEvent(request, DownloadEvent.ERROR);
					return;
				}

				thumb.setDownloadStete((short) 3);
			}
		}
		// Reached by every matching event and every null-request event.
		callback.onThumbLoaded(thumb, event);
	}

	@Override
	public void run() {
		
		// Reset on each run; with no account the token stays null and is passed on as null.
		authToken = null;
		
		AccountManager am = AccountManager.get(JHubApp.me);
		Account account = AccountUtil.getAccount();
		if(account != null) {
			Bundle b;
			try {
				b = am.getAuthToken(account, "net.melsafen.account.token", null, null, null, null).getResult();
				authToken = b.getString(AccountManager.KEY_AUTHTOKEN);
			} catch (Exception e) {
				log.error("NewsThumbDownloader > run() failed", e);
				onEvent(null, DownloadEvent.ERROR);
				return;
			}
		}
		
		
		// Asks for the page's file by name, e.g. page 7 becomes "7.pdf"; a missing ticket ends the
		// run with ERROR.
		SonDownload downloadInfo = ApiService.getInstance().getDownloadInfo(authToken, 
				"book",
				"part",
				Long.valueOf(thumb.getUuid()), null, null, null, null,
				thumb.getPageNumber() + ".pdf",
				Boolean.valueOf(false));

		if (downloadInfo == null || downloadInfo.getDownloadTicket() == null) {
			log.error("could not get ticket.");
			onEvent(null, DownloadEvent.ERROR);
			return;
		}

		log.debug("got download ticket " + downloadInfo.getDownloadTicket());

		final String downloadUrl = ServerUrls.contentDownloadUrl(downloadInfo.getDownloadTicket(), authToken);

		request = new NamedCallback(downloadUrl, HttpRequest.HttpMethod.GET);

		try {
			tempFile = FileHelper.getTempDirectory();
			request.setOutputStream(new FileOutputStream(tempFile));
		} catch (FileNotFoundException | RuntimeAppException e) {
			log.error("NewsThumbDownloader.run", e);
			onEvent(null, DownloadEvent.ERROR);
			return;
		}

		// Cancels any earlier connection before replacing it.
		if(task != null)
			task.cancel();
		
		task = new HttpConnection(request, this);

		task.execute();
	}
}
