package net.melsafen.jhub.views;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Equal spacing around the cells of a grid: each cell gets half the spacing on every side, so
 * neighbouring cells are one full spacing apart.
 */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

	private final int spacing;

	public GridSpacingDecoration(int spacingPx) {
		this.spacing = spacingPx;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		int half = spacing / 2;
		outRect.set(half, half, half, half);
	}
}
