package net.melsafen.jhub.views;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Horizontal spacing between the items of a row: every item but the first keeps 8dp from the one
 * before it.
 */
public class RowSpacingDecoration extends RecyclerView.ItemDecoration {

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		if (parent.getChildAdapterPosition(view) > 0)
			outRect.left = Math.round(8 * view.getResources().getDisplayMetrics().density);
	}
}
