/*
 * Supplies drawables for HTML images by downloading them in the background. getDrawable sizes an
 * empty UrlDrawable, starts an ImageDownloadTask for it and returns it at once. When the task
 * finishes on the UI thread, it stores the downloaded image in that placeholder and invalidates
 * the view so the image is drawn. The view's width sets the width of every image.
 */
package app.html;

import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;

import java.io.InputStream;
import java.net.URL;

import org.xml.sax.Attributes;

public class UrlImageGetter implements Html2.ImageGetter {
    /**
     * The host view: its width sizes each image, and it is invalidated when a download finishes.
     */
    private View view;

    public class ImageDownloadTask extends AsyncTask<Void, Void, Drawable> {
        private int height;
        private String url;
        private UrlDrawable urlDrawable;

        public ImageDownloadTask(UrlDrawable urlDrawable, String url, int height) {
            this.urlDrawable = urlDrawable;
            this.url = url;
            this.height = height;
        }

        /**
         * Any exception while fetching or decoding returns null, which leaves the placeholder
         * drawing nothing; the stream is closed in every case.
         */
        private Drawable download(String srcURL) {
            InputStream in = null;
            try {
                in = (InputStream) new URL(srcURL).getContent();
                Drawable drawable = Drawable.createFromStream(in, "src");
                drawable.setBounds(0, 0, UrlImageGetter.this.view.getWidth(), this.height);
                return drawable;
            } catch (Exception e) {
                return null;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        }

        @Override
        protected Drawable doInBackground(Void... voids) {
            return download(this.url);
        }

        @Override
        protected void onPostExecute(Drawable drawable) {
            // This runs on the UI thread after the download, so the field write and the invalidate
            // happen on the thread that draws.
            this.urlDrawable.drawable = drawable;
            UrlImageGetter.this.view.invalidate();
        }
    }

    public class UrlDrawable extends BitmapDrawable {
        protected Drawable drawable;

        /**
         * Draws nothing until onPostExecute assigns the downloaded drawable.
         */
        public void draw(Canvas canvas) {
            Drawable drawable = this.drawable;
            if (drawable != null) {
                drawable.draw(canvas);
            }
        }
    }

    public UrlImageGetter(View view) {
        this.view = view;
    }

    @Override
    public Drawable getDrawable(String url, Attributes attr) {
        int height;
        int width;
        // Example: width="400" and height="300" on a 1080-pixel-wide view give 1080 * 300 / 400 =
        // 810. A missing attribute gives a null value that Integer.parseInt rejects; that, a
        // non-numeric value or a width of 0 or less falls back to 210 by 210, which makes the
        // height equal to the view width.
        try {
            width = Integer.parseInt(attr.getValue(attr.getIndex("width")));
            height = Integer.parseInt(attr.getValue(attr.getIndex("height")));
            if (width <= 0) {
                throw new NumberFormatException("width must be positive: " + width);
            }
        } catch (Exception e) {
            width = 210;
            height = 210;
        }
        // scale the height to the view's width, keeping the aspect ratio
        height = (this.view.getWidth() * height) / width;
        UrlDrawable urlDrawable = new UrlDrawable();
        new ImageDownloadTask(urlDrawable, url, height).execute(new Void[0]);
        // The placeholder's bounds are set before it is returned, so the text layout reserves the
        // image's space while it downloads.
        urlDrawable.setBounds(0, 0, this.view.getWidth(), height);
        return urlDrawable;
    }
}
