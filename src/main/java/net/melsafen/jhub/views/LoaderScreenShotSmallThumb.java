/*
 * Shows one screenshot thumbnail, reading a JPEG from the cache directory when present and
 * otherwise downloading it through HttpConnection with this view as the DownloadListener. load
 * stores the key fields, rebuilds the child ImageView through reset and then calls loadThumb. The
 * cache name and the download URL are built from the same prefix, source, itemId, subId and index.
 * Decoding fills the shared bitmap field and, when a max height is set, the thumbnail size. The
 * handler then shows the image, and downloaded bytes reach the cache only when they decoded.
 */
package net.melsafen.jhub.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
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

public class LoaderScreenShotSmallThumb extends LinearLayout implements DownloadListener {

	private Context context;
	private int index;
	private Long itemId;
	private Long subId;
	private String prefix;
	private String source;
	private HttpConnection loadTask;

	private Bitmap bitmap;
	private ImageView imageView;

	private boolean loaded;
	private LoggerFactory.TagLogger log = LoggerFactory.getInstance().getLogger("LoaderScreenImageView");

	/**
	 * Message 0 shows the decoded bitmap and message 1 leaves the view hidden. Handler(Callback)
	 * binds to the Looper of the thread that builds the view, so download callbacks reach
	 * imageView on that thread.
	 */
	private final Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				imageView.setImageBitmap(bitmap);

				if (maxHeight != -1) {
					// thumbHeight and thumbWidth are dp values scaled by display density here, so
					// maxHeight 100 at density 2.0 gives 200 pixels of height.
					imageView.getLayoutParams().height = (int) (thumbHeight * getResources()
							.getDisplayMetrics().density);
					imageView.getLayoutParams().width = (int) (thumbWidth * getResources()
							.getDisplayMetrics().density);
					imageView.requestLayout();
				}

				imageView.setVisibility(VISIBLE);

				loaded = true;
				break;

			case 1:
				break;
			}

			return true;
		}
	});
	private int thumbHeight, thumbWidth;
	/**
	 * -1 forces no size, so the image fills the view through MATCH_PARENT.
	 */
	private int maxHeight = -1;

	public LoaderScreenShotSmallThumb(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private void loadThumb() {
		File jhubCacheFolder = JHubApp.me.getCacheDir();
		// This name must match the one built in writeToCache, or downloaded thumbnails are never
		// found again; with subId 0 and index 2 it ends in _0_2.jpg.
		File img = new File(jhubCacheFolder.getAbsolutePath() + "/" + prefix + source + itemId
				+ "_" + subId + "_" + index + ".jpg");
		try {
			// Only one request is kept per view; the previous one is cancelled before the
			// item is loaded or the field is replaced.
			if (loadTask != null) {
				loadTask.cancel();
				loadTask = null;
			}

			if (img.exists()) {
				decodeFile(img);

				if (bitmap != null)
					handler.sendEmptyMessage(0);
				else {
					// A cached file that no longer decodes is removed so the next load downloads
					// it again.
					img.delete();
					handler.sendEmptyMessage(1);
				}
			} else {
				String url = ServerUrls.storeContentUrl(source, prefix, itemId, index, subId);

				HttpRequest request = new HttpRequest(url, HttpRequest.HttpMethod.GET);

				loadTask = new HttpConnection(request, this);

				// The result arrives later through onEvent; loadTask is kept so that a newer load
				// can cancel it.
				loadTask.execute();
			}
		} catch (Throwable t) {
			log.error("Unable to load thumb screen file in any way", t);
		}
	}

	private void reset(Context context) {
		this.context = context;
		imageView = new ImageView(this.context);
		imageView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		setGravity(Gravity.CENTER);

		// A fresh ImageView replaces any earlier one, and staying GONE until message 0 keeps the
		// previous item's picture off screen while the new one loads.
		removeAllViews();
		addView(imageView);

		bitmap = null;
		imageView.setVisibility(GONE);

		invalidate();
	}

	private void decodeFile(File img) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			bitmap = BitmapFactory.decodeFile(img.getAbsolutePath(), options);

			if (maxHeight != -1 && bitmap != null) {
				thumbHeight = maxHeight;
				// Width follows the aspect ratio at the fixed height: a 400x300 image with
				// maxHeight 150 gives 400*150/300 = 200.
				thumbWidth = Math.round(bitmap.getWidth() * thumbHeight / bitmap.getHeight());
			}
		} catch (Throwable t) {
			log.error("failed creating drawable from cache stream.", t);
		}
	}

	private void writeToCache(byte[] file) {
		File jhubCacheFolder = JHubApp.me.getCacheDir();
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(jhubCacheFolder.getAbsolutePath() + "/" + prefix + source
					+ itemId + "_" + subId + "_" + index + ".jpg");

			fos.write(file);
			fos.flush();
			fos.close();
		} catch (Exception e) {
			log.error("Unable to write screen file into the cache", e);
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
					log.error("Unable to close the cache file", e);
				}
			}
		}
	}

	private void decodeBytes(byte[] bytes) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);

			if (maxHeight != -1 && bitmap != null) {
				thumbHeight = maxHeight;
				thumbWidth = Math.round(bitmap.getWidth() * thumbHeight / bitmap.getHeight());
			}
		} catch (Throwable t) {
			log.error("failed creating drawable from cache stream.", t);
		}
	}

	public void load(String source, Long itemId, Long subId, int index, String prefix) {
		this.index = index;
		this.itemId = itemId;
		// A null subId becomes 0, so the cache name and the URL always contain a number.
		if (subId != null)
			this.subId = subId;
		else
			this.subId = (long) 0;
		this.prefix = prefix;
		this.source = source;

		reset(getContext());

		loadThumb();
	}

	@Override
	public void onEvent(HttpRequest requestResult, DownloadEvent status) {
		if (status.equals(DownloadEvent.STARTED))
			return;
		if (status.equals(DownloadEvent.PROGRESS))
			return;
		if (status.equals(DownloadEvent.COMPLETED)) {
			// With null data, bitmap stays null as reset left it, and message 1 is sent.
			if (requestResult.getData() != null)
				decodeBytes(requestResult.getData());

			if (bitmap != null) {// only cache data that decoded to an image
				handler.sendEmptyMessage(0);
				writeToCache(requestResult.getData());
			} else {
				handler.sendEmptyMessage(1);
			}

			return;
		}

		if (status.equals(DownloadEvent.ERROR) || status.equals(DownloadEvent.CANCELLED)) {
			handler.sendEmptyMessage(1);
			return;
		}
	}

	public int getIndex() {
		return index;
	}

	public void setMaxHeight(int maxHeight) {
		this.maxHeight = maxHeight;
	}

}
