package net.melsafen.jhub.layout;

import android.graphics.Color;
import android.util.DisplayMetrics;

/**
 * Makes the PageLayout of a reading theme ("DAY" or "NIGHT") for a screen: 16 dp margins, a white
 * page or, at night, a black one with inverted text.
 */
public class PageLayoutLoader {
	private final DisplayMetrics metrics;

	private PageLayoutLoader(DisplayMetrics metrics) {
		this.metrics = metrics;
	}

	public static PageLayoutLoader forMetrics(DisplayMetrics metrics) {
		return new PageLayoutLoader(metrics);
	}

	public PageLayout load(String theme) {
		PageLayout layout = new PageLayout();
		int margin = Math.round(16 * metrics.density);
		layout.left = margin;
		layout.top = margin;
		layout.right = margin;
		layout.bottom = margin;
		layout.reuseCache = "NIGHT".equals(theme);
		layout.backgroundColor = layout.reuseCache ? Color.BLACK : Color.WHITE;
		return layout;
	}
}
