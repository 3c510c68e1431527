/*
 * Draws a movie thumbnail and paints a play-button layout on top of it. On the first draw the
 * overlay is inflated from play_layout, and its button background is picked from the content type
 * through GeneralUtil. The result is cached in playView, and every later draw lays it out over the
 * view's full bounds and paints it after the base drawing.
 */
package net.melsafen.jhub.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import app.log.LoggerFactory;
import net.melsafen.jhub.R;
import net.melsafen.jhub.util.GeneralUtil;

public class MovieThumbView extends StoreThumbView {

	/**
	 * Read only when the overlay is first inflated, so it must be set before the first draw to
	 * change the button image.
	 */
	private String contentType;
	private View playView;

	public MovieThumbView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MovieThumbView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MovieThumbView(Context context) {
		super(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		try {
			if (playView == null) {
				playView = ImageView.inflate(getContext(),
						R.layout.play_layout, null);
				View playImageView = playView.findViewById(R.id.btn_play);
				playImageView.setBackgroundResource(GeneralUtil
						.getPlayTrailerButton(getContentType()));
				playView.measure(MeasureSpec.getSize(playView
						.getMeasuredWidth()), MeasureSpec.getSize(playView
						.getMeasuredHeight()));
			}
			// Laid out on every draw so the overlay follows the current width and height after a
			// resize.
			playView.layout(0, 0, getWidth(), getHeight());
			playView.draw(canvas);
		} catch (Throwable e) {
			// Any Throwable, including an out-of-memory error while inflating, is logged and
			// swallowed, and the thumbnail already drawn by super.onDraw stays on the canvas.
			log.error("unable to inflate view", e);
			System.gc();
		}
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	static LoggerFactory.TagLogger log = LoggerFactory.getInstance().getLogger("MovieThumbView");

}
