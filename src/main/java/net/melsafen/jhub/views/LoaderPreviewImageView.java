/*
 * A layout that shows one preview image from the store's content URL. The image is cached in the
 * app cache directory under a name built from a "pre" prefix, dispatch, uuid, version and index.
 * load stores those keys and rebuilds the hidden child image view. loadImage then decodes the
 * cached file, or if there is none starts an HTTP GET whose events arrive in onEvent. Both paths
 * put the image, optionally scaled to maxHeight, in the shared drawable field and post message 0
 * to a Handler that shows it and sets loaded. Only downloaded bytes that decode are written to the
 * cache.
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
public class LoaderPreviewImageView extends LinearLayout implements DownloadListener {
    ImageView imageView;
    Drawable drawable;
    private Context context;
    /**
     * Set only when the handler shows an image; createImageView clears it for each new load.
     */
    boolean loaded;
    private int index;
    private Long uuid;
    private Long version;
    private String serviceKey;
    private String dispatch;
    /**
     * Connection for the current download; loadImage cancels it before starting another.
     */
    private HttpConnection loader;

    public LoaderPreviewImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private TagLogger logger = LoggerFactory.getInstance().getLogger("LoaderPreviewImageView");

    /**
     * Each call discards the earlier child and drawable, so an image from a previous key is not
     * shown for a new one. The new image view stays gone until message 0 arrives.
     */
    private void createImageView(Context context) {
        this.context = context;
        imageView = new PreviewImageView(this.context);
        imageView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

        setGravity(Gravity.CENTER);
        this.removeAllViews();
        this.addView(imageView);

        drawable = null;
        loaded = false;
        imageView.setVisibility(View.GONE);

        invalidate();
    }

    /**
     * Leaves its result in the drawable field instead of returning it. Any exception is logged,
     * and drawable keeps whatever was last assigned, which may be null.
     */
    private void loadDrawable(InputStream stream) {
        try {
            drawable = Drawable.createFromStream(stream, "name");
            if (maxHeight != -1 && drawable != null) {
                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                if (bitmap != null) {
                    // maxHeight is scaled by display density, and the width follows the bitmap's
                    // aspect ratio. Example: maxHeight 100 at density 2 gives h = 200; a 300×600
                    // bitmap then gets w = 300 × 200 / 600 = 100.
                    int h = Math.round(maxHeight * getResources().getDisplayMetrics().density);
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
     * Writes the raw downloaded bytes, not the scaled image, under the name loadImage reads, so a
     * later load decodes and scales the file again. Write errors are logged and otherwise ignored.
     */
    private void saveToCache(byte[] data) {
        File cacheDir = JHubApp.me.getCacheDir();

        FileOutputStream out = null;
        try {
            // Example: dispatch "x", uuid 5, version 2 and index 0 give "prex5_2_0.jpg" in the
            // cache directory.
            out = new FileOutputStream(cacheDir.getAbsolutePath() + "/pre" + dispatch + uuid + "_" + version + "_" + index + ".jpg");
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
        File screenFile = new File(cacheDir.getAbsolutePath() + "/pre" + dispatch + uuid + "_" + version + "_" + index + ".jpg");

        try {
            if (screenFile.exists()) {
                FileInputStream fis = new FileInputStream(screenFile);
                loadDrawable(fis);

                fis.close();

                // A cached file that does not decode is deleted, so the next load for this key
                // downloads it again.
                if (drawable!=null) {
                    handler.sendEmptyMessage(0);
                } else {
                    screenFile.delete();
                    handler.sendEmptyMessage(1);
                }
            } else {
                String uri = ServerUrls.storeContentUrl(dispatch, serviceKey, uuid, index, version);

                Map<String, Object> map = new HashMap<>();
                // uuid and version must be non-null here, and version is sent as its int value.
                map.put("uuid", String.valueOf(uuid.longValue()));
                map.put("version", String.valueOf(version.intValue()));
                map.put("index", String.valueOf(index));
                map.put("dispatch", dispatch);

                HttpRequest apiRequest = new HttpRequest(uri, map, HttpRequest.HttpMethod.GET);

                if (loader != null) {
                    loader.cancel();
                }
                // This view is the listener, so download events come back through onEvent.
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
            // The handler is bound to the looper of the thread that created the view, so these
            // updates run there whichever thread posts the message. Message 1 falls to default and
            // changes nothing, leaving the image view gone and loaded false.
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

    /**
     * The keys are stored before createImageView and loadImage run, because the cache file name
     * and the request are both built from these fields.
     */
    public void load(Long uuid, Long version, int index, String serviceKey, String dispatch) {
        this.index = index;
        this.uuid = uuid;
        this.version = version;
        this.serviceKey = serviceKey;
        this.dispatch=dispatch;

        createImageView(getContext());

        loadImage();
    }

    @Override
    public void onEvent(HttpRequest apiRequest, DownloadEvent resultStatus) {
        // Only the end of a request sends a message; its start and progress send none.
        if (!resultStatus.equals(DownloadEvent.STARTED) && !resultStatus.equals(DownloadEvent.PROGRESS)) {
            if (resultStatus.equals(DownloadEvent.COMPLETED)) {
                // With null data, drawable is still null from createImageView, so message 1
                // follows.
                if (apiRequest.getData() != null)
                    loadDrawable(new ByteArrayInputStream(apiRequest.getData()));

                if (drawable != null) {
                    handler.sendEmptyMessage(0);
                    // Caching only after a successful decode keeps data that gave no image out of
                    // the cache.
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

    /**
     * True only once the handler has shown an image for the current load.
     */
    public boolean isLoaded() {
        return loaded;
    }

    public int getIndex() {
        return index;
    }

    /**
     * -1 turns scaling off. Other values are density-independent units, since loadDrawable
     * multiplies them by display density. Set it before load, because it is read while decoding.
     */
    private int maxHeight = -1;

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }
}
