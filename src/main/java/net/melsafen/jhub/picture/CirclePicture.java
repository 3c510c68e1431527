/*
 * Draws the loaded bitmap as a circle by painting it through a bitmap shader scaled to the
 * picture's width.
 */
package net.melsafen.jhub.picture;

import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Shader;

public class CirclePicture extends LazyPicture {


	@Override
	public void draw(Canvas canvas) {
		if (isReady()) {
			int size = getWidth();

			Shader shader = new BitmapShader(source.getBitmap(), Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			paint.setShader(shader);
			Matrix matrix = new Matrix();
			
			float scale = (float)size / source.getBitmap().getWidth();
			matrix.postScale(scale, scale);
			shader.setLocalMatrix(matrix);
			// Centre and radius come from width alone: width 100 gives a circle at (50, 50) with
			// radius 46.
			canvas.drawCircle(size/2, size/2, ((float)size/2)-4, paint);
		}
	}



}
