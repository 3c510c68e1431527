/*
 * Loads a larger screenshot or cover into a layout that has a centred progress indicator. load
 * builds the URL from the kind and clears the views when the id changes. loadImage shows a cached
 * file from disk as a placeholder if one exists and then downloads the image. onEvent decodes the
 * bytes into thumbnail and sends message 0. The handler runs on the looper of the thread that
 * built the view; it swaps in the image and hides the progress indicator. Message 1, sent on
 * failure, has no effect, so the progress indicator stays visible.
 */
package net.melsafen.jhub.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.File;

import app.http.DownloadEvent;
import app.http.DownloadListener;
import app.http.HttpConnection;
import app.http.HttpRequest;
import app.log.LoggerFactory;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.R;
import net.melsafen.jhub.jstore.service.ServerUrls;
import net.melsafen.jhub.util.NamedCallback;

public class LoaderScreenShotBig extends RelativeLayout implements DownloadListener {

	private LoggerFactory.TagLogger logger;

	private ImageView imageView;
	private View progressView;

	/**
	 * sortKey is stored as 0 when the caller passes null.
	 */
	private Long id, sortKey;

	private Bitmap thumbnail;

	private boolean loaded;

	private String kind;

	/**
	 * The raw bytes of the last completed download are kept for getData.
	 */
	private byte[] data;

	private HttpConnection request;

	private int index;

	private Context context;

	public LoaderScreenShotBig(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.logger = LoggerFactory.getInstance().getLogger("LoaderScreenShotView");
	}

	/**
	 * Message 0 shows the decoded thumbnail; any other code is acknowledged and does nothing.
	 */
	private final Handler handler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			if (msg.what == 0) {
				imageView.setImageBitmap(thumbnail);
				imageView.setVisibility(View.VISIBLE);
				progressView.setVisibility(View.GONE);
				loaded = true;
			}
			return true;
		}
	});

	private static Bitmap decodeThumb(File f) {
		BitmapFactory.Options o = new BitmapFactory.Options();
		// RGB_565 uses 2 bytes per pixel instead of the 4 used by ARGB_8888, but it drops alpha.
		o.inPreferredConfig = Bitmap.Config.RGB_565;

		return BitmapFactory.decodeFile(f.getAbsolutePath(), o);
	}

	private void loadImage(final Context context, final HttpRequest httpRequest) {
		// Any earlier download is cancelled so that a stale result cannot overwrite this one.
		if (request != null) {
			request.cancel();
		}
		this.context = context;

		// The image and progress views are created only here; load nulls them when the id changes,
		// so they are rebuilt once per id.
		if (imageView == null) {
			imageView = new ImageView(context);
			imageView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

			progressView = LayoutInflater.from(getContext()).inflate(R.layout.merge_simple_progress, null);
			LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(CENTER_IN_PARENT);
			progressView.setLayoutParams(layoutParams);

			addView(imageView, 0);
			addView(progressView, 1);
		}

		setGravity(Gravity.CENTER);
		// A thumbnail already decoded for this id is shown again without a download.
		if (thumbnail != null)
			handler.sendEmptyMessage(0);
		else {
			progressView.setVisibility(VISIBLE);

			File dir;
			// For example, kind APP with id 12, sortKey 3 and index 1 reads "thumbAPP12_3_1.jpg"
			// from the cache directory; any other kind reads "w0u12v3". This class only reads
			// these files.
			if ("APP".equals(kind) || "GAME".equals(kind) || "AUTHOR".equals(kind)) {
				dir = JHubApp.me.getCacheDir();
				dir = new File(dir.getAbsolutePath() + "/thumb" + kind + id + "_" + sortKey + "_" + index + ".jpg");
			} else
				dir = new File(JHubApp.me.getCacheDir().getAbsolutePath() + "/w0u" + id + "v" + sortKey);

			Bitmap thumb = null;
			try {
				if (dir.exists())
					thumb = decodeThumb(dir);
			} catch (Throwable t) {
				logger.error("Unable to load thumb screen file in any way", t);
				System.gc();
			}

			if (thumb != null) {
				imageView.setImageBitmap(thumb);
			}
			// The cached image, if any, stays visible under the progress indicator while the
			// download runs.
			imageView.setVisibility(VISIBLE);
			invalidate();

			request = new HttpConnection(httpRequest, this);
			request.execute();
		}
	}

	@Override
	public void onEvent(HttpRequest httpRequest, DownloadEvent downloadEvent) {
		// The STARTED and PROGRESS events are ignored.
		if (downloadEvent.equals(DownloadEvent.STARTED) || downloadEvent.equals(DownloadEvent.PROGRESS)) {
		} else if (downloadEvent.equals(DownloadEvent.COMPLETED)) {

			data = httpRequest.getData();
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPreferredConfig = Bitmap.Config.RGB_565;

				thumbnail = BitmapFactory.decodeByteArray(httpRequest.getData(), 0, httpRequest.getData().length,
						options);

				// A null result from decoding, meaning unreadable image bytes, sends code 1, which
				// leaves the progress indicator visible.
				handler.sendEmptyMessage(thumbnail != null ? 0 : 1);
			} catch (Throwable t) {
				handler.sendEmptyMessage(1);
			}
		} else if (downloadEvent.equals(DownloadEvent.CANCELLED) || downloadEvent.equals(DownloadEvent.ERROR)) {

			handler.sendEmptyMessage(1);
		}
	}

	/**
	 * The request is cancelled only if it belongs to the given id, which must not be null because
	 * equals is called on it.
	 */
	public void cancelRequest(Long id) {
		if (id.equals(this.id) && request != null)
			request.cancel();
	}

	/**
	 * Views and the decoded thumbnail are reset only when the id changes. A call with the same id
	 * but a different index keeps showing the earlier thumbnail.
	 */
	public void load(Long id, Long sortKey, int index, String type, String alias) {
		if (!id.equals(this.id)) {
			thumbnail = null;
			imageView = null;
			progressView = null;
			this.removeAllViews();
		}
		this.index = index;
		this.id = id;
		if (sortKey != null)
			this.sortKey = sortKey;
		else
			this.sortKey = 0L;
		this.kind = type;

		String url;

		if ("APP".equals(kind) || "GAME".equals(kind) || "AUTHOR".equals(kind)) {
			url = ServerUrls.storeContentUrl(type, alias, id, index, sortKey);
		} else {
			url = ServerUrls.coverUrl(type, id);
		}

		NamedCallback namedCallback = new NamedCallback(url, HttpRequest.HttpMethod.GET);

		loadImage(getContext(), namedCallback);
	}

	public byte[] getData() {
		return data;
	}

	public int getIndex() {
		return index;
	}
}
