/*
 * A layout that shows a full-size screenshot downloaded from the store, with a progress bar along
 * its bottom while the download runs. load builds the GET request from dispatch, uuid, version and
 * index. startLoad then rebuilds the children, shows a cached thumbnail named from uuid, version
 * and index if one exists, and starts the download. onEvent keeps the raw bytes for getData,
 * decodes them into the shared drawable field and posts message 0. The Handler then swaps in the
 * image and hides the progress bar. Nothing is written to the cache here.
 */
package net.melsafen.jhub.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import app.http.DownloadEvent;
import app.http.DownloadListener;
import app.http.HttpConnection;
import app.http.HttpRequest;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.R;
import net.melsafen.jhub.jstore.service.ServerUrls;
import app.log.LoggerFactory.TagLogger;
import app.log.LoggerFactory;
public class LoaderScreenShotView extends RelativeLayout implements DownloadListener {
    ImageView imageView;
    View progressView;
    private Context context;
    Drawable drawable;
    boolean loaded;
    private int index;
    private Long uuid;
    private Long version;
    private String serviceKey;
    /**
     * Raw bytes of the last completed download; null until one completes.
     */
    private byte[] data;

    private HttpConnection loader;

    public LoaderScreenShotView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private TagLogger logger = LoggerFactory.getInstance().getLogger("LoaderScreenShotView");

    /**
     * Decodes without scaling; only the thumbnail read uses it.
     */
    private Drawable loadDrawable(InputStream stream) {
        return Drawable.createFromStream(stream, "name");
    }

    private void startLoad(Context context, HttpRequest apiRequest) {
        Drawable thumbDrawable = null;

        if (loader != null) {
            loader.cancel();
        }
        this.context = context;
        imageView = new ImageView(this.context);
        imageView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

        progressView = LayoutInflater.from(getContext()).inflate(R.layout.merge_screenshot_progress_horizontal, null);
        RelativeLayout.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        progressView.setLayoutParams(params);

        setGravity(Gravity.CENTER);
        this.removeAllViews();
        // The image sits at index 0 and the progress bar at index 1, so the bar is drawn over the
        // bottom of the image.
        this.addView(imageView, 0);
        this.addView(progressView, 1);

        drawable = null;
        progressView.setVisibility(View.VISIBLE);

        // Show the cached thumbnail while the full screenshot loads
        File cacheDir = JHubApp.me.getCacheDir();
        // Example: uuid 5, version 2 and index 0 give "thumb5_2_0.jpg"; dispatch is not part of
        // this name.
        File screenFile = new File(cacheDir.getAbsolutePath() + "/thumb" + uuid + "_" + version + "_" + index + ".jpg");

        try {
            if (screenFile.exists()) {
                FileInputStream fis = new FileInputStream(screenFile);
                thumbDrawable = loadDrawable(fis);
                fis.close();
            }
        } catch (IOException e) {
            logger.error("Unable to load thumb screen file in any way", e);
        }

        // If no thumbnail is cached or it fails to decode, the image view shows empty until the
        // download finishes.
        if (thumbDrawable != null) {
            imageView.setImageDrawable(thumbDrawable);
        }
        imageView.setVisibility(View.VISIBLE);

        invalidate();

        loader = new HttpConnection(apiRequest, this);
        loader.execute();
    }

    // Message 0 shows the loaded image; 1 marks a failed load
    final private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Message 1 falls to default, so after an error or a cancel the thumbnail stays and
            // the progress bar stays visible.
            switch (msg.what) {
                case 0:
                    imageView.setImageDrawable(drawable);
                    imageView.setVisibility(View.VISIBLE);
                    progressView.setVisibility(View.GONE);
                    loaded = true;
                    break;

                default:
                    break;
            }

            return true;
        }
    });

    /**
     * dispatch is used only for the URL and parameters and is not stored. The uuid, version and
     * index fields must be set before startLoad, because it names the thumbnail file from them.
     */
    public void load(Long uuid, Long version, int index, String serviceKey, String dispatch) {
        this.index = index;
        this.uuid = uuid;
        this.version = version;
        this.serviceKey = serviceKey;
        loaded =false;

        String uri = ServerUrls.storeContentUrl(dispatch, serviceKey, uuid, index, version);

        Map<String, Object> map = new HashMap<>();
        map.put("uuid", String.valueOf(uuid.longValue()));
        map.put("version", String.valueOf(version.intValue()));

        map.put("index", String.valueOf(index));
        map.put("dispatch", dispatch);

        HttpRequest apiRequest = new HttpRequest(uri, map, HttpRequest.HttpMethod.GET);

        startLoad(getContext(), apiRequest);
    }

    @Override
    public void onEvent(HttpRequest apiRequest, DownloadEvent resultStatus) {
        // STARTED and PROGRESS events are ignored, so the progress bar gets no updates from them
        // here.
        if (!resultStatus.equals(DownloadEvent.STARTED) && !resultStatus.equals(DownloadEvent.PROGRESS)) {
            if (resultStatus.equals(DownloadEvent.COMPLETED)) {
                // The bytes are kept before decoding, so getData returns them even when they do
                // not form an image.
                data = apiRequest.getData();
                drawable = Drawable.createFromStream(new ByteArrayInputStream(apiRequest.getData()), "name");
                handler.sendEmptyMessage(0);
            } else if (resultStatus.equals(DownloadEvent.ERROR)) {
                handler.sendEmptyMessage(1);
            } else if (resultStatus.equals(DownloadEvent.CANCELLED)) {
                handler.sendEmptyMessage(1);
            }
        }
    }

    /**
     * Returns the stored array itself, so callers share it with this view.
     */
    public byte[] getData() {
        return data;
    }

    public int getIndex() {
        return index;
    }
}
