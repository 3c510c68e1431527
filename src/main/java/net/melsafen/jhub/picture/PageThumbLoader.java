/*
 * Loads page thumbnails of a book into ImageViews on one background thread and posts them back to
 * the UI thread. display records the page path for the view and queues a ThumbLoadTask, which
 * decodes the image and hands it to a ThumbSetter run on the activity's UI thread. The recorded
 * path is checked before decoding, after decoding and before setting, so a view rebound by a later
 * display call shows only its newest page.
 */
package net.melsafen.jhub.picture;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.log.LoggerFactory;
import net.melsafen.jhub.R;
import net.melsafen.jhub.content.model.PageThumb;
import net.melsafen.jhub.util.BookProxy;

public class PageThumbLoader {
  static LoggerFactory.TagLogger log = LoggerFactory.getInstance().getLogger(
      "logger");

  /**
   * Weak keys let views that are no longer referenced drop out; the synchronized wrapper matters
   * because the loader thread and the UI thread both read it.
   */
  private Map<ImageView, String> thumbRequests = Collections
      .synchronizedMap(new WeakHashMap<ImageView, String>());

  ExecutorService executor;
  Context context;
  BookProxy imageLoader;

  public PageThumbLoader(BookProxy loader, Context context) {
    this.context = context;
    imageLoader = loader;
    // One thread, so thumbnails decode one at a time in the order display was called.
    executor = Executors.newFixedThreadPool(1);
  }

  private Bitmap decodeThumb(PageThumb req) {
    try {
      // chapter icon if present, else the book cover for the first page, else a placeholder
      req.setIcon(imageLoader.getImage(imageLoader.getTOC().domChapters.get(req.getIndex() - 1).icon) != null
          ? imageLoader.getImage(imageLoader.getTOC().domChapters.get(req.getIndex() - 1).icon)
          : req.getIndex() - 1 == 0 ? imageLoader.getCoverBitmap()
          : BitmapFactory.decodeResource(context.getResources(), R.drawable.unknown_draft_cover));

      return req.getIcon();
    } catch (Throwable th) {
      log.error("getBitmap", th);
    }
    return null;
  }

  private void submitLoad(PageThumb pageThumb, ImageView imageView) {
    ThumbRequest req = new ThumbRequest(pageThumb, imageView);
    executor.submit(new ThumbLoadTask(req));
  }

  public void display(PageThumb pageThumb, ImageView imageView) {
    thumbRequests.put(imageView, pageThumb.getPath());

    submitLoad(pageThumb, imageView);
    // The placeholder is set right after queuing; the task's result replaces it later on the UI
    // thread.
    imageView.setImageResource(R.drawable.default_draft_cover);
  }

  // Called when the owning activity is destroyed, so the loader thread does not outlive it.
  public void shutdown() {
    executor.shutdown();
  }

  private class ThumbRequest {
    public ImageView view;
    public PageThumb thumb;

    public ThumbRequest(PageThumb thumb, ImageView view) {
      this.thumb = thumb;
      this.view = view;
    }

  }

  class ThumbSetter implements Runnable {
    Bitmap bitmap;
    ThumbRequest request;

    public ThumbSetter(Bitmap bm, ThumbRequest req) {
      bitmap = bm;
      request = req;
    }

    @Override
    public void run() {
      if (isRequestStale(request))
        return;
      if (bitmap != null)
        request.view.setImageBitmap(bitmap);
      else {
        request.view.setImageResource(R.drawable.unknown_draft_cover);
      }
    }
  }

  class ThumbLoadTask implements Runnable {
    ThumbRequest request;

    ThumbLoadTask(ThumbRequest request) {
      this.request = request;
    }

    @Override
    public void run() {
      if (isRequestStale(request))
        return;
      Bitmap bm = decodeThumb(request.thumb);

      if (isRequestStale(request))
        return;
      ThumbSetter setter = new ThumbSetter(bm, request);
      ((Activity) request.view.getContext()).runOnUiThread(setter);
    }
  }

  // true when the view has since been bound to another page
  boolean isRequestStale(ThumbRequest request) {
    String pathTag = thumbRequests.get(request.view);
    // A view with no recorded path counts as stale too.
    if (pathTag == null || !pathTag.equals(request.thumb.getPath()))
      return true;
    else
      return false;
  }

}
