/*
 * The constructor adds a single ImageView. When onEvent receives COMPLETED, decodeBytes fills the
 * shared bitmap and, if setMaxWidth set a width, the scaled size; the handler then shows the image
 * and writeToCache saves the bytes to the path from getCandid. ERROR and CANCELLED post only
 * message 1, which changes nothing on screen.
 */
package net.melsafen.jhub.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;

import app.http.DownloadEvent;
import app.http.DownloadListener;
import app.http.HttpRequest;
import app.log.LoggerFactory;
import net.melsafen.jhub.JHubApp;

/**
 * Shows a movie poster received as DownloadListener and caches its bytes under a name keyed by
 * movie and poster id.
 */
public class MovieCoverImageView extends LinearLayout implements DownloadListener {

	private Long posterId;
	private Long movieId;

	private Bitmap bitmap;
	private ImageView imageView;

	private boolean loaded;
	private LoggerFactory.TagLogger log = LoggerFactory.getInstance().getLogger("LoaderPreviewImageView");

	/**
	 * Message 0 applies bitmap and the scaled size on the handler's thread; message 1 does
	 * nothing.
	 */
	private final Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				imageView.setImageBitmap(bitmap);

				if (maxWidth != -1) {
					// These sizes are applied as raw pixel values, with no density scaling.
					imageView.getLayoutParams().height = scaledHeight;
					imageView.getLayoutParams().width = scaledWidth;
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
	private int scaledHeight;
	private int scaledWidth;
	/**
	 * -1 leaves the image unscaled; setMaxWidth must run before COMPLETED arrives, since the size
	 * is worked out during decoding.
	 */
	private int maxWidth = -1;

	public MovieCoverImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		imageView = new ImageView(context);
		addView(imageView);
	}

	private void writeToCache(byte[] file) {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(getCandid());

			fos.write(file);
			fos.flush();
			fos.close();
		} catch (Exception e) {
			log.error("Unable to write screen file into the cache", e);
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception ignored) {
				}
			}
		}
	}

	private void decodeBytes(byte[] bytes) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.RGB_565;
			bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);

			if (maxWidth != -1 && bitmap != null) {
				scaledWidth = maxWidth;
				// Height follows the aspect ratio at the fixed width, with float division: a
				// 300x450 poster with maxWidth 200 gives round(450*200/300f) = 300.
				scaledHeight = Math.round(bitmap.getHeight() * scaledWidth / (float) bitmap.getWidth());
			}
		} catch (Exception e) {
			log.warn("failed creating drawable from cache stream.");
		}
	}

	private String getCandid() {
		File jhubCacheFolder = JHubApp.me.getCacheDir();

		// With movieId 7 and posterId 3 this gives movie_poster_7_3.jpg inside the cache
		// directory.
		return jhubCacheFolder.getAbsolutePath() + "/" + "movie_poster" + "_" + movieId + "_"
				+ posterId + ".jpg";
	}

	@Override
	public void onEvent(HttpRequest requestResult, DownloadEvent status) {
		if (status.equals(DownloadEvent.STARTED))
			return;
		if (status.equals(DownloadEvent.PROGRESS))
			return;
		if (status.equals(DownloadEvent.COMPLETED)) {
			decodeBytes(requestResult.getData());
			handler.sendEmptyMessage(0);
			writeToCache(requestResult.getData());
			return;
		}

		if (status.equals(DownloadEvent.ERROR) || status.equals(DownloadEvent.CANCELLED)) {
			handler.sendEmptyMessage(1);
			return;
		}
	}

	/**
	 * Returns the last decoded poster, or null before any download has decoded.
	 */
	public Bitmap getDrawable() {
		return bitmap;
	}

	public void setMaxWidth(int maxWidth) {
		this.maxWidth = maxWidth;
	}

}
