/*
 * Draws the loaded bitmap as a rounded square, painting it through a bitmap shader scaled to the
 * picture's width.
 */
package net.melsafen.jhub.picture;

import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.Shader;

public class RoundedPicture extends LazyPicture {


	@Override
	public void draw(Canvas canvas) {
		if (isReady()) {
			int size = getWidth();

			Shader shader = new BitmapShader(source.getBitmap(), Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			paint.setShader(shader);
			Matrix matrix = new Matrix();
			
			// One factor from width serves both axes, keeping the aspect ratio: a 200-pixel-wide
			// bitmap at width 100 is halved.
			float scale = (float)size / source.getBitmap().getWidth();
			matrix.postScale(scale, scale);
			shader.setLocalMatrix(matrix);
			RectF rect = new RectF(0, 0, size, size);
			canvas.drawRoundRect(rect, 20, 20, paint);
		}
	}



}
