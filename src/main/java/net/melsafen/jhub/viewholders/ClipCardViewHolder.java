/*
 * Shows one SonItem as a clip card. bindItem sizes the cover box to 16:9 of a computed grid column
 * width, starts the cover and publisher avatar loads, and fills the title, publisher and time
 * line, duration, price and rating. A tap goes to the inherited listener when one is set, and
 * otherwise opens the item's content screen. The column width is computed once and then cached in
 * the holder.
 */
package net.melsafen.jhub.viewholders;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import app.util.DeviceUtils;
import net.melsafen.jhub.R;
import net.melsafen.jhub.content.model.ContentTypeFlags;
import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.picture.CirclePicture;
import net.melsafen.jhub.picture.LazyPicture;
import net.melsafen.jhub.picture.MoviePicture;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.views.StoreThumbView;

public class ClipCardViewHolder extends BaseHolder implements View.OnClickListener {

	private SonItem item;
	private String contentType;
	private Integer columnWidth;

	private View cardSelector;

	private StoreThumbView thumb;
	private LinearLayout thumbContainer;
	private TextView titleView;
	private TextView producerTimeView;
	private TextView durationView;
	private StoreThumbView publisherThumb;

	protected TextView priceView;
	protected RatingBar ratingBar;

	public ClipCardViewHolder(View view) {
		super(view);
		cardSelector = rootView.findViewById(R.id.cardSelector);
		cardSelector.setOnClickListener(this);

		thumb = (StoreThumbView) rootView.findViewById(R.id.loaderPreView);
		thumbContainer = (LinearLayout) rootView.findViewById(R.id.linear_cover);

		titleView = (TextView) rootView.findViewById(R.id.thumbTitle);
		producerTimeView = (TextView) rootView.findViewById(R.id.producer_time);
		durationView = (TextView) rootView.findViewById(R.id.duration);
		publisherThumb = (StoreThumbView) rootView.findViewById(R.id.imgUserThumb);
		priceView = (TextView) rootView.findViewById(R.id.thumbPrice);
		ratingBar = (RatingBar) rootView.findViewById(R.id.thumbRate);

	}

	/**
	 * The item's own content type wins, and the type passed to bindItem is the fallback.
	 */
	protected String getContentType() {
		return item != null && item.getContentType() != null ? item.getContentType() : contentType;
	}

	/**
	 * Computed on the first call and reused afterwards. Example: a 1080px screen with a 400px grid
	 * item dimension gives round(2.7) = 3 columns of 360px each. Math.max keeps at least one
	 * column, so the division never divides by zero.
	 */
	protected Integer getColumnWidth() {
		if (columnWidth == null) {
			int w = rootView.getContext().getResources().getDisplayMetrics().widthPixels;
			Integer colNr = Math.max(1,
					Math.round((float) w / (context.getResources().getDimensionPixelSize(R.dimen.full_grid_items_width))));
			columnWidth = w / colNr;
		}
		return columnWidth;
	}

	/**
	 * The 16:9 height of one column, for example 360 * 9 / 16 = 202.5, which rounds to 203.
	 */
	protected int getThumbHeight() {
		return Math.round(getColumnWidth() * 9f / 16f);
	}

	protected int getPictureType() {
		return 5;
	}

	public void bindItem(final SonItem item, String contentType) {
		this.item = item;
		this.contentType = contentType;

		thumbContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, getThumbHeight()));

		thumb.setType(2);

		// A recycled row reuses the LazyPicture already on the thumb, and a new MoviePicture is
		// made only when there is none.
		LazyPicture p = thumb.getLazyPicture();
		if (p == null) {
			p = new MoviePicture();
		}
		p.startCategoryLoad(item.getUuid(), getContentType(), item.getVersionCode(), getPictureType());
		thumb.setImageDrawable(p);

		titleView.setText(item.getTitle());

		StringBuilder timeStr = new StringBuilder();

		timeStr.append("");
		// Without a publisher the separator is dropped too, so only the relative time shows. With
		// neither field the line is empty.
		if (item.getPublisher() != null) {
			timeStr.append(item.getPublisher()).append(" \u00b7 ");
		}
		if (item.getTime() != null) {
			timeStr.append(GeneralUtil.getRelativeTimeString(item.getTime()));
		}

		producerTimeView.setText(timeStr.toString());

		// INVISIBLE keeps the duration's space in the layout when there is no runtime.
		if (item.getRuntime() != null) {
			durationView.setVisibility(View.VISIBLE);
			durationView.setText(DeviceUtils.toPersianDigits(GeneralUtil.formatDuration(Long.valueOf(item.getRuntime()))));
		} else {
			durationView.setVisibility(View.INVISIBLE);
		}

		// A null or zero cost hides the price but keeps its space.
		if (item.getCost() != null && item.getCost() > 0) {
			priceView.setText(GeneralUtil.formatItemPriceAlt(context, item));
			priceView.setVisibility(View.VISIBLE);
		} else {
			priceView.setVisibility(View.INVISIBLE);
		}

		// ratingBar may be absent from the layout. It shows only for content types with flag 16
		// and a nonzero halved rating.
		if (ratingBar != null) {
			if (ContentTypeFlags.hasFlag(getContentType(), 16)) {
				ratingBar.setRating(GeneralUtil.halve(item.getFrate()));
				ratingBar.setVisibility(GeneralUtil.halve(item.getFrate()) != 0 ? View.VISIBLE : View.GONE);
			} else {
				ratingBar.setVisibility(View.GONE);
			}
		}

		// publisherThumb may be absent from the layout. It reuses an existing CirclePicture the
		// same way the cover reuses its picture.
		if (publisherThumb != null) {
			LazyPicture lazyPicture = publisherThumb.getLazyPicture();
			if (lazyPicture == null) {
				lazyPicture = new CirclePicture();
			}
			lazyPicture.loadThumbnail(item.getPublisherId());
			publisherThumb.setImageDrawable(lazyPicture);
		}
	}

	@Override
	public void onClick(View view) {
		// A set listener takes every tap, so the default navigation then never runs.
		if (listener != null) {
			listener.onItemClick(item);
		} else {
			Intent detailsIntent = GeneralUtil.createContentIntent(context, getContentType(), item.getUuid(), null, item.getPackageName(),
					item.getBanned(), item.getTcCount(), item.getVideo(), item.getTitle(),
					item.getVersionCode(), null, null);
			GeneralUtil.startActivityWithTransition(context, detailsIntent, view);

		}
	}
}
