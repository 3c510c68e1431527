/*
 * A layout that shows one full screen image from the store, cached in the app cache directory
 * under a name made of dispatch, uuid, version and index. load records those keys, clears loaded,
 * swaps in a fresh hidden ImageView, requests garbage collection and calls loadImage. loadImage
 * decodes the cached file if one exists, and otherwise starts an HTTP GET that reports back
 * through onEvent. Either path leaves the image, optionally scaled to maxHeight, in the shared
 * drawable field and posts message 0 so a Handler shows it. Downloaded bytes are cached only when
 * they decode.
 */
package net.melsafen.jhub.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import app.http.DownloadEvent;
import app.http.DownloadListener;
import app.http.HttpConnection;
import app.http.HttpRequest;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.jstore.service.ServerUrls;
import app.log.LoggerFactory.TagLogger;
import app.log.LoggerFactory;
public class LoaderScreenImageView extends LinearLayout implements DownloadListener {
    ImageView imageView;
    Drawable drawable;
    private Context context;
    /**
     * Cleared at the start of each load and set once the handler shows the image.
     */
    boolean loaded;
    private int index;
    private Long uuid;
    private Long version;
    private String serviceKey;
    private String dispatch;

    /**
     * Current download; loadImage cancels it before starting another.
     */
    private HttpConnection loader;

    public LoaderScreenImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private TagLogger logger = LoggerFactory.getInstance().getLogger("LoaderScreenImageView");

    /**
     * The drawable is reset here, so a failed load cannot show the previous image. The loaded flag
     * is reset in load instead.
     */
    private void createImageView(Context context) {
        this.context = context;
        imageView = new ImageView(this.context);
        imageView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

        setGravity(Gravity.CENTER);
        this.removeAllViews();
        this.addView(imageView);
        drawable = null;
        imageView.setVisibility(View.GONE);
        invalidate();

    }

    /**
     * Stores into drawable instead of returning. A failed decode leaves null. If the drawable is
     * not a BitmapDrawable, the cast throws; that exception is logged and the unscaled drawable
     * stays in place.
     */
    private void loadDrawable(InputStream stream) {
        try {
            drawable = Drawable.createFromStream(stream, "name");
            if (maxHeight != -1 && drawable != null) {
                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                if (bitmap != null) {
                    int h = Math.round(maxHeight * getResources().getDisplayMetrics().density);
                    // Example: maxHeight 80 at density 1.5 gives h = 120; a 400×240 bitmap gets w
                    // = 400 × 120 / 240 = 200, which keeps the aspect ratio.
                    int w = Math.round((long) (bitmap.getWidth() * h) / bitmap.getHeight());
                    Bitmap scaleBitmap = Bitmap.createScaledBitmap(bitmap, w, h, false);
                    drawable = new BitmapDrawable(getResources(), scaleBitmap);
                }
            }
        } catch (Exception e) {
            logger.error("failed creating drawable from cache stream.");
        }
    }

    /**
     * Stores the undecoded response bytes under the file name loadImage looks for. On failure the
     * error is only logged, and finally closes the stream again in every case.
     */
    private void saveToCache(byte[] data) {
        File cacheDir = JHubApp.me.getCacheDir();

        FileOutputStream out = null;
        try {
            // Example: dispatch "x", uuid 5, version 2 and index 0 give "x5_2_0.jpg". With no
            // prefix, these names differ from the "pre" and "thumb" files the other views use.
            out = new FileOutputStream(cacheDir.getAbsolutePath() + "/" + dispatch + uuid + "_" + version + "_" + index + ".jpg");
            out.write(data);
            out.flush();
            out.close();
        } catch (Exception e) {
            logger.error("Unable to write screen file into the cache", e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    private void loadImage() {

        File cacheDir = JHubApp.me.getCacheDir();
        File screenFile = new File(cacheDir.getAbsolutePath() + "/" + dispatch + uuid + "_" + version + "_" + index + ".jpg");

        try {
            if (screenFile.exists()) {
                FileInputStream fis = new FileInputStream(screenFile);
                loadDrawable(fis);

                fis.close();

                // A cache file that fails to decode is removed, so a later load fetches it from
                // the server.
                if (drawable!=null) {
                    handler.sendEmptyMessage(0);
                } else {
                    screenFile.delete();
                    handler.sendEmptyMessage(1);
                }
            } else {

                String uri = ServerUrls.storeContentUrl(dispatch, serviceKey, uuid, index, version);

                Map<String, Object> map = new HashMap<>();
                // Both boxed keys are unboxed here, so they must be non-null.
                map.put("uuid", String.valueOf(uuid.longValue()));
                map.put("version", String.valueOf(version.intValue()));
                map.put("index", String.valueOf(index));
                map.put("dispatch", dispatch);

                HttpRequest apiRequest = new HttpRequest(uri, map, HttpRequest.HttpMethod.GET);

                if (loader != null) {
                    loader.cancel();
                }
                // Passing this routes the download's events to onEvent.
                loader = new HttpConnection(apiRequest, this);
                loader.execute();
            }
        } catch (IOException e) {
            logger.error("Unable to load thumb screen file in any way", e);
        }

    }

    // Message 0 shows the loaded image; 1 marks a failed load
    final private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Bound to the looper of the thread that created the view. Message 1 reaches default
            // and leaves the image hidden with loaded false.
            switch (msg.what) {
                case 0:
                    imageView.setImageDrawable(drawable);
                    imageView.setVisibility(View.VISIBLE);
                    loaded = true;
                    break;

                default:
                    break;
            }

            return true;
        }
    });

    public void load(Long uuid, Long version, int index, String serviceKey, String dispatch) {
        this.index = index;
        this.uuid = uuid;
        this.version = version;
        this.serviceKey = serviceKey;
        this.dispatch=dispatch;
        // loaded is reset here because this class's createImageView does not clear it.
        loaded = false;

        createImageView(getContext());
        // The collection request comes after the old child and drawable have been dropped, so they
        // can be freed.
        System.gc();

        loadImage();
    }

    @Override
    public void onEvent(HttpRequest apiRequest, DownloadEvent resultStatus) {
        // Only the end of a request sends a message; its start and progress send none.
        if (!resultStatus.equals(DownloadEvent.STARTED) && !resultStatus.equals(DownloadEvent.PROGRESS)) {
            if (resultStatus.equals(DownloadEvent.COMPLETED)) {
                // Null data skips decoding; drawable is then still null from createImageView and
                // message 1 follows.
                if (apiRequest.getData() != null)
                    loadDrawable(new ByteArrayInputStream(apiRequest.getData()));

                if (drawable != null) {
                    handler.sendEmptyMessage(0);
                    // Saving only after a successful decode keeps responses that gave no image out
                    // of the cache.
                    saveToCache(apiRequest.getData());
                } else {
                    handler.sendEmptyMessage(1);
                }
            } else if (resultStatus.equals(DownloadEvent.ERROR)) {
                handler.sendEmptyMessage(1);
            } else if (resultStatus.equals(DownloadEvent.CANCELLED)) {
                handler.sendEmptyMessage(1);
            }
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    public int getIndex() {
        return index;
    }

    /**
     * -1 disables scaling. Any other value is multiplied by density in loadDrawable, and it must
     * be set before load to take effect.
     */
    private int maxHeight = -1;

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

}
