/*
 * Loads a thumbnail with a disk cache. load stores the identifying fields, and setupView replaces
 * the children with a hidden ImageView. loadThumb decodes the cache file if it exists and
 * otherwise downloads the image. onEvent decodes the download and writes the bytes to the same
 * file name. The handler shows the bitmap, sized to maxHeight scaled by screen density when a
 * maxHeight is set. Subclasses reuse request and setupView.
 */
package net.melsafen.jhub.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;

import app.http.DownloadEvent;
import app.http.DownloadListener;
import app.http.HttpConnection;
import app.http.HttpRequest;
import app.log.LoggerFactory;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.jstore.service.ServerUrls;
import net.melsafen.jhub.util.NamedCallback;

public class LoaderScreenShotThumb extends LinearLayout implements DownloadListener {
	private LoggerFactory.TagLogger logger;
	private ImageView imageView;
	private Long id;
	private Long sortKey;
	private Bitmap thumbnail;
	private boolean loaded;
	private String kind;

	/**
	 * This field is protected so subclasses can cancel it and start their own request.
	 */
	protected HttpConnection request;
	private Context context;
	private int scaledHeight;
	private int scaledWidth;
	/**
	 * -1 turns scaling off; any other value is a target height in dp.
	 */
	private int maxHeight = -1;
	private String key;

	private int index;

	public LoaderScreenShotThumb(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.logger = LoggerFactory.getInstance().getLogger("LoaderScreenImageView");
	}

	/**
	 * Message 0 shows the bitmap; other codes do nothing, so a failed load leaves the image
	 * hidden.
	 */
	private final Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == 0) {
				imageView.setImageBitmap(thumbnail);
				if (maxHeight != -1) {
					// The dp sizes become pixels here: a maxHeight of 100 at density 2 gives a
					// height of 200 px.
					imageView.getLayoutParams().height = (int) (scaledHeight * getResources().getDisplayMetrics().density);
					imageView.getLayoutParams().width = (int) (scaledWidth * getResources().getDisplayMetrics().density);
					imageView.requestLayout();
				}
				imageView.setVisibility(View.VISIBLE);
				loaded = true;
			}
			return true;
		}
	});

	private void loadThumb() {
		// For example, key "k", kind "APP", id 7, sortKey 0 and index 2 give "kAPP7_0_2.jpg".
		// saveToCache builds the same name, and that is what produces cache hits.
		File file = new File(JHubApp.me.getCacheDir().getAbsolutePath() + "/" + key + kind + id + "_" + sortKey + "_" + index
				+ ".jpg");

		try {
			if (request != null) {
				request.cancel();
			}
			if (file.exists()) {
				decodeCacheFile(file);

				if (thumbnail != null)
					handler.sendEmptyMessage(0);
				else {
					// An undecodable cache file is deleted, so the next load downloads the image
					// again.
					file.delete();
					handler.sendEmptyMessage(1);
				}
			} else {
				String url = ServerUrls.storeContentUrl(kind, key, id, index, sortKey);
				NamedCallback namedCallback = new NamedCallback(url, HttpRequest.HttpMethod.GET);

				request = new HttpConnection(namedCallback, this);
				request.execute();
			}
		} catch (Throwable t) {
			logger.error("Unable to load thumb screen file in any way", t);
		}

	}

	private void decodeCacheFile(File f) {
		try {
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inPreferredConfig = Bitmap.Config.RGB_565;

			thumbnail = BitmapFactory.decodeFile(f.getAbsolutePath(), o);
			if (maxHeight != -1 && thumbnail != null) {
				scaledHeight = maxHeight;
				// The width keeps the aspect ratio: an 800×600 bitmap with maxHeight 150 gets a
				// width of 800*150/600 = 200.
				scaledWidth = Math.round((long) (thumbnail.getWidth() * scaledHeight) / thumbnail.getHeight());
			}
		} catch (Throwable t) {
			logger.error("failed creating drawable from cache stream.", t);
		}
	}

	/**
	 * Works like decodeCacheFile but decodes downloaded bytes, with the same scaling rule.
	 */
	private void decodeBytes(byte[] bytes) {
		try {
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inPreferredConfig = Bitmap.Config.RGB_565;

			thumbnail = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, o);
			if (maxHeight != -1 && thumbnail != null) {
				scaledHeight = maxHeight;
				scaledWidth = Math.round((long) (thumbnail.getWidth() * scaledHeight) / thumbnail.getHeight());
			}
		} catch (Throwable t) {
			logger.error("failed creating drawable from cache stream.", t);
		}
	}

	/**
	 * Writes to the path that loadThumb reads. Failures are only logged, and close is also
	 * attempted in finally.
	 */
	private void saveToCache(byte[] bytes) {
		File dir = JHubApp.me.getCacheDir();

		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(dir.getAbsolutePath() + "/" + key + kind + id + "_" + sortKey + "_"
					+ index + ".jpg");
			fos.write(bytes);
			fos.flush();
			fos.close();
		} catch (Exception e) {
			logger.error("Unable to write screen file into the cache", e);
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception ignored) {
				}
			}
		}
	}

	/**
	 * Clears thumbnail and hides the new image until the handler shows a decoded bitmap, so no
	 * stale image appears during a load.
	 */
	protected void setupView(Context context) {
		this.context = context;

		imageView = new ImageView(context);
		imageView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		setGravity(Gravity.CENTER);

		removeAllViews();

		addView(imageView);

		thumbnail = null;
		imageView.setVisibility(View.GONE);
		invalidate();
	}

	@Override
	public void onEvent(HttpRequest httpRequest, DownloadEvent downloadEvent) {
		if (downloadEvent.equals(DownloadEvent.STARTED) || downloadEvent.equals(DownloadEvent.PROGRESS)) {
		} else if (downloadEvent.equals(DownloadEvent.COMPLETED)) {
			// When the data is null, thumbnail stays null after setupView, so code 1 is sent.
			if (httpRequest.getData() != null)
				decodeBytes(httpRequest.getData());

			if (thumbnail != null) {
				handler.sendEmptyMessage(0);

				// The bytes are cached only after they decode, so unreadable downloads are never
				// written.
				saveToCache(httpRequest.getData());
			} else {
				handler.sendEmptyMessage(1);
			}
		} else if (downloadEvent.equals(DownloadEvent.CANCELLED) || downloadEvent.equals(DownloadEvent.ERROR)) {
			handler.sendEmptyMessage(1);

		}
	}

	/**
	 * A null sortKey is stored as 0 and appears as "0" in the cache file name.
	 */
	public void load(String kind, Long id, Long sortKey, int index, String key) {
		this.index = index;
		this.id = id;
		if (sortKey != null)
			this.sortKey = sortKey;
		else
			this.sortKey = 0L;
		this.key = key;
		this.kind = kind;

		setupView(getContext());

		loadThumb();
	}

	public int getIndex() {
		return index;
	}

	/**
	 * This must be set before load, because the scaled sizes are worked out at decode time.
	 */
	public void setMaxHeight(int maxHeight) {
		this.maxHeight = maxHeight;
	}
}
