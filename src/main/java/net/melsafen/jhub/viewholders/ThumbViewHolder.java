/*
 * Binds an AppItem into a thumbnail row and sends clicks on the more button or the card to a
 * ThumbListener with the item and the clicked view. The item's fields go into the views as the
 * code assigns them: icon to the image, subtitle to the title, name to the author line, and url,
 * with Persian digits, to the version line.
 */
package net.melsafen.jhub.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.DeviceUtils;
import net.melsafen.jhub.R;
import net.melsafen.jhub.util.AppItem;

public class ThumbViewHolder extends BaseHolder {

	public interface ThumbListener {

		public void onMoreClick(AppItem item, View v);

		public void onCardClick(AppItem item, View v);

	}

	private ThumbListener listener;

	private ImageView thumb;
	private TextView titleView;
	private TextView authorView;
	private TextView versionView;
	private ImageView moreButton;

	private View cardSelector;

	public ThumbViewHolder(View view, ThumbListener listener) {
		super(view);
		rootView = view;
		this.listener = listener;
		thumb = (ImageView) view.findViewById(R.id.imgThumb);
		titleView = (TextView) view.findViewById(R.id.thumbTitle);
		authorView = (TextView) view.findViewById(R.id.thumbAuthor);
		versionView = (TextView) view.findViewById(R.id.thumbVersion);
		moreButton = (ImageView) view.findViewById(R.id.btn_row_more);
		cardSelector = view.findViewById(R.id.cardSelector);
	}

	public void bindThumb(final AppItem item) {

		thumb.setImageDrawable(item.icon);
		titleView.setText(item.subtitle);
		authorView.setText(item.name);
		String vers = DeviceUtils.toPersianDigits(item.url);
		versionView.setText(vers);

		// A fresh listener per bind captures this row's item. A recycled holder never reports the
		// previous item.
		ThumbClickListener listener = new ThumbClickListener(item);
		moreButton.setOnClickListener(listener);
		cardSelector.setOnClickListener(listener);
	}

	private class ThumbClickListener implements View.OnClickListener {

		private AppItem item;

		public ThumbClickListener(AppItem item) {
			this.item = item;
		}

		@Override
		public void onClick(View view) {

			// Dispatch is by view identity; clicks on any other view are ignored.
			if (view.equals(moreButton)) {
				listener.onMoreClick(item, view);
			} else if (view.equals(cardSelector)) {
				listener.onCardClick(item, view);
			}

		}

	}

}
