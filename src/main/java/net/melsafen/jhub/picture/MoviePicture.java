/*
 * A lazily loaded picture whose size before its bitmap is ready is 360 by 180 rather than the base
 * class's 210 by 210.
 */
package net.melsafen.jhub.picture;

import app.log.LoggerFactory;
import net.melsafen.jhub.iconcache.EntryStateListener;

public class MoviePicture extends LazyPicture implements EntryStateListener {
  static {
    LoggerFactory.getInstance().getLogger("MovieLazyPicture");
  }

  @Override
  public int getIntrinsicHeight() {
    if (isReady()) {
      return source.getBitmap().getHeight();
    }
    return 180;
  }

  @Override
  public int getIntrinsicWidth() {
    if (isReady()) {
      return source.getBitmap().getWidth();
    }
    return 360;
  }

}
