/*
 * Mutable holder for one Bitmap, null until setBitmap is called.
 */
package net.melsafen.jhub.util;

import android.graphics.Bitmap;

public class BitmapHolder {

    private Bitmap bitmap;

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

}
