/*
 * Loads a movie cover for a clip id, reusing the thumbnail loader. loadClip resets the view with
 * setupView and then starts a GET for the cover URL. The download events are handled by the
 * inherited onEvent.
 */
package net.melsafen.jhub.views;

import android.content.Context;
import android.util.AttributeSet;

import app.http.HttpConnection;
import app.http.HttpRequest;
import net.melsafen.jhub.jstore.service.ServerUrls;
import net.melsafen.jhub.util.NamedCallback;

public class LoaderClipScreenShot extends LoaderScreenShotThumb {
	private String clipId;

	public LoaderClipScreenShot(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private void loadThumb() {
		String url = ServerUrls.movieCoverUrl(clipId);
		NamedCallback namedCallback = new NamedCallback(url, HttpRequest.HttpMethod.GET);
		// Any earlier download is cancelled, so only the latest clip's result reaches onEvent.
		if (request != null)
			request.cancel();
		request = new HttpConnection(namedCallback, this);
		request.execute();
	}

	public void loadClip(String clipId) {
		// The view is reset before the request starts, so the previous image is not shown while
		// the new one loads.
		setupView(getContext());
		this.clipId = clipId;
		loadThumb();
	}

}
