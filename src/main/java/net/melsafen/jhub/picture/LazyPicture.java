/*
 * Drawable that asks the shared IconCache for an image and draws it once its cache entry is ready.
 * Each load method builds an IconRequest with this object as listener; onAttached stores the entry
 * it receives as source, and onStateChanged schedules a redraw when that entry is ready. draw then
 * scales the bitmap to the width and height the caller set, and subclasses override draw or the
 * placeholder size.
 */
package net.melsafen.jhub.picture;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;

import app.log.LoggerFactory;
import net.melsafen.jhub.iconcache.BitmapCacheEntry;
import net.melsafen.jhub.iconcache.EntryStateListener;
import net.melsafen.jhub.iconcache.IconCache;
import net.melsafen.jhub.iconcache.IconRequest;

public class LazyPicture extends BitmapDrawable implements EntryStateListener {
  private static LoggerFactory.TagLogger log = LoggerFactory.getInstance().getLogger(
      "LazyPicture");

  /**
   * Static, so every picture and subclass shares one paint, and filtering and anti-aliasing apply
   * to all of them.
   */
  protected static Paint paint = new Paint();

  static {
    paint.setFlags(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
  }

  protected BitmapCacheEntry source;

  protected IconRequest request;

  protected int width;

  protected int height;

  public BitmapCacheEntry getSource() {
    return source;
  }

  public void setHeight(int height) {
    this.height = height;
  }

  @Override
  public int getIntrinsicHeight() {
    if (isReady()) {
      return source.getBitmap().getHeight();
    }
    // Until the bitmap is ready the drawable reports a fixed 210 by 210 size.
    return 210;
  }

  @Override
  public int getIntrinsicWidth() {
    if (isReady()) {
      return source.getBitmap().getWidth();
    }
    return 210;
  }

  public void loadThumbnail(Long content_id) {
    startCategoryLoad(content_id, null, null, 3);
  }

  public void loadImage(Long id, int type) {
    request = new IconRequest(id, null, null, type, this);

    IconCache.getInstance().fetch(request);
  }

  public void loadByName(Long content_id, String name, Long version) {
    startCategoryLoad(content_id, name, version, 0);
  }

  public void startLoad(Long content_id, String name, Long version, int resType) {
    request = new IconRequest(content_id, name, version, resType, this);

    IconCache.getInstance().evict(request);
    // no need to fetch. it will be fetched in cancelLoad() when invalidate
    // won't be called.
  }

  public void preload(String url) {
    request = new IconRequest(url, 6, this);

    // Evicts and then fetches, whereas startLoad only evicts and startCategoryLoad only fetches.
    IconCache.getInstance().evict(request);
    IconCache.getInstance().fetch(request);
  }

  @Override
  public void onAttached(BitmapCacheEntry entry) {
    source = entry;
  }

  @Override
  public void onStateChanged(short oldState, short newState) {
    try {
      if (isReady()) {
        // invalidateSelf is posted to the main looper so the redraw runs on the main thread
        // whichever thread reported the change; nothing is posted while the entry is not ready.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
          @Override
          public void run() {
            invalidateSelf();
          }
        });

      }
    } catch (Exception e) {
      log.error("unable to invalidate self ", e);
    }
  }

  public int getHeight() {
    return height;
  }

  public void setWidth(int width) {
    this.width = width;
  }

  /**
   * we need width and height
   * 
   * @param categoryId
   */

  public void loadCategory(Long categoryId) {
    startCategoryLoad(categoryId, "category", null, 8);
  }

  /**
   * we need width and height
   * 
   * @param categoryId
   * @param fileName
   */
  public void loadCategoryByName(Long categoryId, String fileName,
      Long eTag) {
    startCategoryLoad(categoryId, fileName, eTag,
        7);
  }

  /**
   * no need to call cancelLoad()
   * 
   * @param categoryId
   * @param fileName
   * @param eTag
   */
  public void startCategoryLoad(Long categoryId, String fileName, Long eTag,
      int resourceType) {
    request = new IconRequest(categoryId, fileName, eTag, resourceType, this);

    IconCache.getInstance().fetch(request);
  }

  public int getWidth() {
    return width;
  }

  // state 8: the entry's bitmap is loaded
  public boolean isReady() {
    // source is set only by onAttached, so this check and draw rely on an entry having been
    // attached first.
    return source.getState() == 8;
  }

  @Override
  public void draw(Canvas canvas) {
    if (isReady()) {

      Matrix matrix = new Matrix();
      // Width and height are caller-set targets: a 210-pixel-wide bitmap drawn at width 105 gives
      // sx 0.5. Until setWidth and setHeight are called both are 0 and the bitmap is scaled to
      // nothing.
      float sx = (float) getWidth() / getIntrinsicWidth();
      float sy = (float) getHeight() / getIntrinsicHeight();
      matrix.setScale(sx, sy, 0, 0);
      canvas.drawBitmap(source.getBitmap(), matrix, paint);
    } else if (source.getState() == 16) {
      cancelLoad();
    }
  }

  public void cancelLoad() {
    // Fetches the most recent request again, which draw does when the entry reaches state 16.
    IconCache.getInstance().fetch(request);
  }
}
