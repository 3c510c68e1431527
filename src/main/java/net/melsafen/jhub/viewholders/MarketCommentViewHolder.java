/*
 * Reuses the wall comment row for store comments. After each bind it removes the report button's
 * listener and picks the background by the marketId resource: plain white for "1", and the
 * bg_comment drawable otherwise.
 */
package net.melsafen.jhub.viewholders;

import android.support.v4.content.ContextCompat;
import android.view.View;

import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonComment;

public class MarketCommentViewHolder extends WallCommentViewHolder {

	public MarketCommentViewHolder(View view, RootCommentViewHolder.CommentListener listener) {
		super(view, listener);
	}

	@Override
	public void bind(SonComment comment, int position) {
		super.bind(comment, position);

		reportButton.setOnClickListener(null);
		if (context.getString(R.string.marketId).equals("1"))
			commentRoot.setBackgroundColor(ContextCompat.getColor(context, android.R.color.white));
		else
			commentRoot.setBackgroundResource(R.drawable.bg_comment);
	}
}
