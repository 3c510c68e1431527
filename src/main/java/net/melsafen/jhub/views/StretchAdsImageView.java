/*
 * A container that shows one ad image, loaded by ad id either from ImageFileCache or over HTTP,
 * and sized to fit configured height and width limits. loadAdWithUrl records currentAdId and
 * clears the view. It then hands the view to the cache or starts an AdDownloadThread. A finished
 * download is decoded, sized by updateSize, and sent as message 0 to handler, which rebuilds the
 * ImageView child and shows it. Results for any id other than currentAdId are dropped, so only the
 * most recently requested ad is displayed.
 */
package net.melsafen.jhub.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.http.DownloadEvent;
import app.http.DownloadListener;
import app.http.HttpConnection;
import app.http.HttpRequest;
import app.log.LoggerFactory;
import net.melsafen.jhub.iconcache.ImageFileCache;
import net.melsafen.jhub.jstore.service.ServerUrls;
import net.melsafen.jhub.util.NamedCallback;

public class StretchAdsImageView extends LinearLayout {
    public interface WidthListener {
        void onWidth(int width);
    }

    private class AdDownloadThread extends Thread implements DownloadListener {
        /**
         * Id this download belongs to; compared with currentAdId to discard results for ads that
         * are no longer requested.
         */
        private Long adId;
        private String url;

        public AdDownloadThread(Long adId, String url) {
            this.adId = adId;
            this.url = url;
        }

        @Override
        public void onEvent(final HttpRequest request,
                                    DownloadEvent event) {

            // Bitmaps are decoded as RGB_565 (no alpha, 2 bytes per pixel) and only for the
            // current ad. The raw bytes are cached even for a stale ad, so a later request for
            // that id can find them in the cache.
            if (event.equals(DownloadEvent.COMPLETED)) {
                if (adId.equals(currentAdId)) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    bitmap = BitmapFactory.decodeByteArray(request.getData(), 0,
                            request.getData().length, options);

                    updateSize();

                    Message msg = new Message();
                    msg.what = 0;
                    handler.sendMessage(msg);
                }
                ImageFileCache.saveBitmap(adId, request.getData());

            } else if (event.equals(DownloadEvent.ERROR)
                    || event.equals(DownloadEvent.CANCELLED)) {
                // Message 1 reaches the handler, but only what == 0 has a branch there, so it is
                // consumed without changing the view.
                handler.sendEmptyMessage(1);
            }
        }

        /**
         * An explicit URL takes precedence; without one, the URL is built from the ad id by
         * ServerUrls.
         */
        private String resolveUrl() {
            String url = this.url;

            if (url != null)
                return url;

            return ServerUrls.adImageUrl(adId);
        }

        @Override
        public void run() {
            // The thread only builds the request; the reset and the HTTP call are posted to the
            // main looper. The view is cleared there only if this ad is still current. This thread
            // object is the download listener.
            HttpRequest callback = new NamedCallback(resolveUrl(), HttpRequest.HttpMethod.GET);

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (adId.equals(currentAdId))
                        reset(getContext());
                    new HttpConnection(callback, AdDownloadThread.this).execute();
                }
            });

        }
    }

    protected Context context;

    protected Bitmap bitmap;
    long currentAdId;
    /**
     * Bound to the looper of the thread that constructs the view. Message 0 replaces any child
     * with a new MATCH_PARENT ImageView, makes the parent visible, and applies the size from
     * updateSize when maxHeight is set. The bitmap field is then cleared; the ImageView keeps
     * showing the bitmap.
     */
    protected final Handler handler = new Handler(
            new Handler.Callback() {

                @Override
                public boolean handleMessage(Message msg) {
                    if (msg.what == 0) {
                        removeAllViews();
                        imageView = new ImageView(context);
                        imageView.setLayoutParams(new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT));
                        addView(imageView);
                        ((ViewGroup) getParent()).setVisibility(VISIBLE);

                        imageView.setImageBitmap(bitmap);
                        imageView.setVisibility(View.VISIBLE);
                        if (maxHeight != -1) {
                            imageView.getLayoutParams().height = height;
                            imageView.getLayoutParams().width = width;
                            imageView.requestLayout();
                        }

                        // width is still MATCH_PARENT (-1) when no maxHeight was set, so the
                        // listener is called only after a real width has been computed.
                        if (width != -1 && drawListener != null && bitmap != null)
                            drawListener.onWidth(width);

                        loaded = true;
                        bitmap = null;

                    }
                    return true;
                }
            });
    private ImageView imageView;
    /**
     * -1 means no limit. 0 means fill the available width and derive the height from the image. A
     * positive value is a height in dp.
     */
    protected int maxHeight = -1;
    /**
     * Width limit in pixels; -1 means the display width is used.
     */
    protected int maxWidth = -1;
    protected boolean loaded;
    private int width;
    private int height;
    private WidthListener drawListener;

    public StretchAdsImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LoggerFactory.getInstance().getLogger("StretchAdsImageView");
        setGravity(Gravity.CENTER);
    }

    /**
     * Requires bitmap to be set. For example, with maxHeight 50 dp at density 3, the height is
     * 150. A 728×90 bitmap then gives a width of round(150 × 728 / 90) = 1213. On a 1080 px wide
     * screen that is clamped to 1080, and the height is recomputed as round(1080 × 90 / 728) =
     * 134. height is left unchanged when maxHeight is -1.
     */
    private void updateSize() {
        width = ViewGroup.LayoutParams.MATCH_PARENT;
        if (maxHeight != -1) {
            if (maxHeight == 0) {
                float pixelDensity = maxWidth != -1 ? maxWidth : getContext().getResources()
                        .getDisplayMetrics().widthPixels;
                width = Math.round(pixelDensity);
                height = Math.round(width * bitmap.getHeight() / (float) bitmap.getWidth());
            } else {
                height = Math.round(maxHeight * getResources().getDisplayMetrics().density);
                width = Math.round(height
                        * bitmap.getWidth() / (float) bitmap.getHeight());

                float pixelDensity = maxWidth != -1 ? maxWidth : getContext().getResources()
                        .getDisplayMetrics().widthPixels;
                if (width > pixelDensity) {
                    width = (int) pixelDensity;

                    height = Math.round(width * bitmap.getHeight() / (float) bitmap.getWidth());
                }
            }
        }
    }

    /**
     * Stores the context that the handler later uses to create the ImageView, and drops any
     * pending bitmap.
     */
    protected void reset(Context context) {
        this.context = context;
        removeAllViews();
        bitmap = null;
        this.invalidate();
    }

    /**
     * Ignores bitmaps for any id other than currentAdId. A bitmap for the current id goes through
     * the same sizing and message 0 path as a download.
     */
    public void onBitmapLoaded(Bitmap bm, long adId) {
        if (adId != currentAdId) {
            return;
        }

        if (bm == null) {
            handler.sendEmptyMessage(1);
        } else {
            bitmap = bm;

            updateSize();

            Message msg = new Message();
            msg.what = 0;
            handler.sendMessage(msg);
        }
    }

    public void loadAd(Long adId) {
        loadAdWithUrl(adId, null);
    }

    protected void downloadAd(Long adId, String url) {
        AdDownloadThread adDownloadThread = new AdDownloadThread(adId, url);
        adDownloadThread.start();
    }

    /**
     * currentAdId is set before anything loads, so results for earlier ids are rejected. If
     * loading from the cache throws, the code falls through to a network download.
     */
    public void loadAdWithUrl(Long adId, String url) {
        currentAdId = adId;
        reset(getContext());
        if (ImageFileCache.exists(adId)) {
            try {
                ImageFileCache.loadBitmap(adId, this);
                return;
            } catch (Exception e) {
                handler.sendEmptyMessage(1);
            }
        }
        downloadAd(adId, url);
    }

    /**
     * Returns null when no image has been shown yet (imageView is null) or the drawable is not a
     * BitmapDrawable, because the exception is caught.
     */
    public Bitmap getBitmap() {
        try {
            return ((BitmapDrawable) imageView.getDrawable()).getBitmap();
        } catch (Exception e) {
            return null;
        }
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }

    public void setOnDrawListener(WidthListener widthListener) {
        this.drawListener = widthListener;
    }

}
