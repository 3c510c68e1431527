/*
 * Holds one icon bitmap and loads it, from a file in the app cache directory or else by HTTP
 * download, stepping the inherited state bit mask as it goes. startLoad moves state 1 to 2, then
 * either hands a kept cache file to DecodeRunnable on decodePool, or builds a URL from the request
 * type and runs the download on downloadPool. IconDownloadListener moves the entry to 4 when the
 * download starts and to 8 or 16 when it ends, saving decodable data as the cache file.
 */
package net.melsafen.jhub.iconcache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.http.DownloadEvent;
import app.http.DownloadListener;
import app.http.HttpConnection;
import app.http.HttpRequest;
import app.log.LoggerFactory;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.jstore.service.ServerUrls;
import net.melsafen.jhub.util.NamedCallback;

public class BitmapCacheEntry extends CacheEntry {
    /**
     * Shared by all entries and reset by each constructor from the app's cache directory; cache
     * files sit directly under it.
     */
    static File cacheDir;
    static LoggerFactory.TagLogger logger = LoggerFactory.getInstance().getLogger("BitmapCacheEntry");
    /**
     * Decoding and downloading run on separate fixed pools of five and ten threads, shared by
     * every entry.
     */
    static ExecutorService decodePool = Executors.newFixedThreadPool(5);
    static ExecutorService downloadPool = Executors.newFixedThreadPool(10);
    private Bitmap bitmap;
    private IconRequest request;

    public BitmapCacheEntry() {
        cacheDir = JHubApp.me.getCacheDir();
    }

    public void setBitmap(Bitmap bitmap2) {
        this.bitmap = bitmap2;
    }

    public void setRequest(IconRequest request) {
        this.request = request;
        // The listener now receives state changes; addListener skips it if it is already
        // registered.
        addListener(request.getListener());
    }

    public void deleteCacheFile() {
        // Same path that startLoad reads and writeCacheFile writes, so the next load of this
        // request has to download again.
        File file = new File(cacheDir.getAbsolutePath() + "/" + this.request.getCacheFileName());
        if (file.exists()) {
            file.delete();
        }
    }

    public Bitmap getBitmap() {
        return this.bitmap;
    }

    public void startLoad() {
        // Throws IllegalStateException unless the entry is in state 1, so a repeated call fails
        // before any work starts.
        setState(1, (short) 2);
        File file = new File(cacheDir.getAbsolutePath() + "/" + this.request.getCacheFileName());
        if (file.exists()) {
            // Cached files of types 2 and 3 expire after ten minutes; other types never expire
            if ((this.request.getType() == 2 && Math.abs(System.currentTimeMillis() - file.lastModified()) > 600000) || (this.request.getType() == 3 && Math.abs(System.currentTimeMillis() - file.lastModified()) > 600000)) {
                file.delete();
            } else {
                // A kept file is decoded off the calling thread and no download starts.
                decodePool.submit(new DecodeRunnable(this, file));
                return;
            }
        }
        // Types 1 and 5 share bannerUrl, with last argument 0 or 1, and type 6 uses the request's
        // own URL.
        String url;
        if (this.request.getType() == 2) {
            url = ServerUrls.avatarUrl(getId().longValue());
        } else if (this.request.getType() == 0) {
            url = ServerUrls.iconUrl(this.request.getMethod(), getId().longValue(), this.request.getExtra());
        } else if (this.request.getType() == 7) {
            url = ServerUrls.groupIconUrl(this.request.getMethod(), getId().longValue(), this.request.getExtra());
        } else if (this.request.getType() == 8) {
            url = ServerUrls.categoryUrl(getId().longValue());
        } else if (this.request.getType() == 1) {
            url = ServerUrls.bannerUrl(this.request.getMethod(), getId().longValue(), this.request.getExtra(), 0);
        } else if (this.request.getType() == 5) {
            url = ServerUrls.bannerUrl(this.request.getMethod(), getId().longValue(), this.request.getExtra(), 1);
        } else if (this.request.getType() == 3) {
            url = ServerUrls.proAvatarUrl(getId());
        } else if (this.request.getType() == 4) {
            url = ServerUrls.assetUrl(getId().longValue());
        } else if (this.request.getType() == 6) {
            url = this.request.getUrl();
        } else {
            // An unknown type leaves the entry in state 2 with nothing running.
            logger.debug("Invalid type sent to icon downloader: " + this.request.getType());
            return;
        }
        // The listener gets the request, for the cache file name, and this entry, whose state it
        // advances.
        final HttpConnection connection = new HttpConnection(new NamedCallback(url, HttpRequest.HttpMethod.GET), new IconDownloadListener(this.request, this));
        downloadPool.submit(new Runnable() {
            public void run() {
                try {
                    connection.execute();
                } catch (Exception e) {
                    BitmapCacheEntry.logger.error("Unable to start download Sync", e);
                }
            }
        });
    }

    class DecodeRunnable implements Runnable {
        private BitmapCacheEntry entry;
        private File file;

        DecodeRunnable(BitmapCacheEntry entry2, File file2) {
            this.entry = entry2;
            this.file = file2;
        }

        public void run() {
            try {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // RGB_565 uses two bytes per pixel instead of four and drops alpha.
                opts.inPreferredConfig = Bitmap.Config.RGB_565;
                // decodeFile returns null for an unreadable file, which is then deleted and
                // downloaded again.
                Bitmap bitmap = BitmapFactory.decodeFile(this.file.getAbsolutePath(), opts);
                this.entry.setBitmap(bitmap);
                if (this.entry.getBitmap() != null) {
                    // Requires state 2, set by startLoad before this task was submitted.
                    this.entry.setState(2, (short) 8);
                } else {
                    // Returning to state 1 lets startLoad run again, and with the file gone it now
                    // takes the download path.
                    this.file.delete();
                    this.entry.setState(2, (short) 1);
                    this.entry.startLoad();
                }
                return;
            } catch (IllegalStateException e) {
                // Thrown by setState when the entry has left state 2; the bitmap set above is then
                // recycled and cleared.
                this.entry.getBitmap().recycle();
            } catch (Exception ex) {
                // Decoding failed; the bitmap is cleared below
            }
            this.entry.setBitmap(null);
        }
    }

    class IconDownloadListener implements DownloadListener {
        private BitmapCacheEntry entry;
        private IconRequest request;

        IconDownloadListener(IconRequest request, BitmapCacheEntry entry2) {
            this.request = request;
            this.entry = entry2;
        }

        /**
         * Saves the raw downloaded bytes under the request's cache file name so a later startLoad
         * decodes them instead of downloading; failures are only logged and the bitmap is still
         * used.
         */
        private void writeCacheFile(byte[] bytes) {
            FileOutputStream fout = null;
            try {
                fout = new FileOutputStream(BitmapCacheEntry.cacheDir.getAbsolutePath() + "/" + this.request.getCacheFileName());
                fout.write(bytes);
                fout.flush();
                fout.close();
            } catch (Exception ex) {
                BitmapCacheEntry.logger.error("Unable to write icon file into the cache", ex);
            } finally {
                // Runs on both paths, so a stream already closed is closed again, and any error
                // from that is dropped.
                if (fout != null) {
                    try {
                        fout.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        }

        /**
         * The request parameter here is the HttpRequest holding the downloaded bytes, not the
         * IconRequest field.
         */
        @Override
        public void onEvent(HttpRequest request, DownloadEvent event) {
            try {
                if (event.equals(DownloadEvent.STARTED)) {
                    this.entry.setState(2, (short) 4);
                } else if (event.equals(DownloadEvent.COMPLETED)) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    // Bytes that do not decode give null and end in state 16 without writing a
                    // cache file.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(request.getData(), 0, request.getData().length, options);
                    if (bitmap != null) {
                        writeCacheFile(request.getData());
                        this.entry.setBitmap(bitmap);
                        // The mask 20 is 4 plus 16, so completion is accepted after STARTED or
                        // after an earlier failure; from state 2, 2 & 20 is 0 and setState throws.
                        this.entry.setState(20, (short) 8);
                        return;
                    }
                    this.entry.setState(20, (short) 16);
                } else if (event.equals(DownloadEvent.ERROR)) {
                    this.entry.setState(20, (short) 16);
                } else if (event.equals(DownloadEvent.CANCELLED)) {
                    this.entry.setState(20, (short) 16);
                }
            } catch (IllegalStateException e) {
                // Reached when setState rejects a transition, such as COMPLETED arriving before
                // STARTED; the bitmap is dropped.
                BitmapCacheEntry.logger.error("failed set state " + e.getMessage());
                this.entry.setBitmap(null);
            }
        }
    }

}
