/*
 * Callback delivering a loaded page thumb together with its download event.
 */
package net.melsafen.jhub.listeners;

import app.http.DownloadEvent;
import net.melsafen.jhub.content.model.PageThumb;

public interface ThumbCallback {

	public void onThumbLoaded(PageThumb pageThumb, DownloadEvent downloadEvent);
	
}
