/*
 * A banner view that fills in the child views it already contains, found by id, from a SonAds
 * record. setSonAds stores the record and calls bindAds. bindAds sets colors, caps the image
 * height, decides whether the title row shows, applies alignment and then starts the image load.
 * The final layout waits for the image's width callback, which puts one of three things beside the
 * image: a strip of item cards through bindGrid, a description text, or nothing. CardAdapter and
 * ThumbHolder turn each SonItem into a clickable card.
 */
package net.melsafen.jhub.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import app.log.LoggerFactory;
import net.melsafen.jhub.R;
import net.melsafen.jhub.database.dao.ContentCatalog;
import net.melsafen.jhub.json.SonAds;
import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.picture.LazyPicture;
import net.melsafen.jhub.util.GeneralUtil;

public class RichAdsView extends FrameLayout {

	private SonAds sonAds;

	LoggerFactory.TagLogger logger = LoggerFactory.getInstance().getLogger("RichAdsView");
	private boolean loaded = false;

	@TargetApi(11)
	public RichAdsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public RichAdsView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RichAdsView(Context context) {
		super(context);
	}

	public void setSonAds(SonAds sonAds) {
		this.sonAds = sonAds;
		bindAds();
	}

	/**
	 * Requires sonAds to be non-null, since it is dereferenced at once. Calling this again
	 * re-binds the same child views with fresh listeners.
	 */
	public void bindAds() {
		setVisibility(View.VISIBLE);
		// Colors arrive without alpha, so 0xFF000000 is ORed in to force full opacity: 0x336699
		// becomes 0xFF336699.
		if (sonAds.getBackColor() != null)
			this.setBackgroundColor(0xFF000000 | sonAds.getBackColor());
		final StretchAdsImageView imageView = (StretchAdsImageView) findViewById(R.id.adsImageview);
		final LinearLayout titleSection = (LinearLayout) findViewById(R.id.ads_title_section);
		final boolean showSection = (sonAds.getShowContents() != null ? sonAds.getShowContents() : true);
		// A missing showContents flag counts as true. With no text, no items, or contents turned
		// off, the title row is removed entirely and the image gets the taller cap of 190 instead
		// of 155.
		if (sonAds.getText() == null
				|| sonAds.getItems() == null
				|| !(sonAds.getItems().size() > 0)
				|| !showSection) {
            imageView.setMaxHeight(190);
			titleSection.setVisibility(View.GONE);
		} else {
            imageView.setMaxHeight(155);
			// INVISIBLE keeps the row's space during layout but hides it until the image reports
			// its width; the callback then turns it VISIBLE.
			titleSection.setVisibility(View.INVISIBLE);
			final Button moreButton = (Button) findViewById(R.id.btn_title_adsMore);
			if (sonAds.getItems() != null && sonAds.getItems().size() > 1) {
				moreButton.setTextColor(GeneralUtil.getCategoryColor(getContext(), sonAds.getType()));
				// The background depends on the marketId string resource; any value other than "2"
				// takes the category's default button background.
				if (getContext().getString(R.string.marketId).equals("2")) {
					moreButton.setBackgroundResource(GeneralUtil.getMoreTrbgButton(sonAds.getType()));
				} else {
					moreButton.setBackgroundResource(GeneralUtil.getButtonBgDrawable(sonAds.getType()));
				}
				moreButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						GeneralUtil.openAdLink(getContext(), sonAds, false);
					}
				});
				moreButton.setVisibility(VISIBLE);
			} else {
				moreButton.setVisibility(GONE);
			}
			final TextView titlePrice = (TextView) findViewById(R.id.ads_title);
			titlePrice.setText(sonAds.getText());
			if (sonAds.getTextColor() != null)
				titlePrice.setTextColor(0xFF000000 | sonAds.getTextColor());
		}
		// The card strip starts hidden; only the width callback can show it.
		findViewById(R.id.ads_grid_section).setVisibility(View.GONE);
		LinearLayout lineAds = (LinearLayout) findViewById(R.id.lineAds);
		// The cast assumes lineAds sits directly inside a FrameLayout. An unrecognized alignment
		// string leaves the gravity unchanged, while null centers it.
		FrameLayout.LayoutParams llp = (FrameLayout.LayoutParams) lineAds.getLayoutParams();
		if (sonAds.getVerticalAlign() != null) {
			switch (sonAds.getVerticalAlign()) {
				case "Top":
					llp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
					break;
				case "Middle":
					llp.gravity = Gravity.CENTER;
					break;
				case "Bottom":
					llp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
					break;
			}
		} else
			llp.gravity = Gravity.CENTER;
		lineAds.setLayoutParams(llp);
		LinearLayout llAds = (LinearLayout) findViewById(R.id.ads_image_section);

		// The image section follows the same rule: an unknown string changes nothing and null
		// centers.
		if (sonAds.getHorizontalAlign() != null) {
			switch (sonAds.getHorizontalAlign()) {
				case "Left":
					llAds.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
					break;
				case "Center":
					llAds.setGravity(Gravity.CENTER);
					break;
				case "Right":
					llAds.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
					break;
			}
		} else {
			llAds.setGravity(Gravity.CENTER);
		}
		// Runs when the image reports its drawn width, which is when the space left beside it can
		// be measured.
		imageView.setOnDrawListener(new StretchAdsImageView.WidthListener() {
			@Override
			public void onWidth(int drawWidth) {
				if (sonAds.getText() != null && sonAds.getItems() != null && sonAds.getItems().size() > 0 && showSection)
					titleSection.setVisibility(View.VISIBLE);
				DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
				// Before this view has been measured, the screen width is used instead.
				int rwidth = getMeasuredWidth() != 0 ? getMeasuredWidth() : dm.widthPixels;
				// space left beside the drawn image
				int available = rwidth - drawWidth;
				// Converts 101 dp to pixels: at 320 dpi that is round(101 × 2) = 202 px. Less free
				// space than this, or a null ad type, hides the card strip.
				int threshhold = Math.round(101 * (((float) dm.densityDpi) / 160f));
				TextView txtVwDesc = (TextView) findViewById(R.id.ads_text);
				// Cleared first so that text from an earlier callback does not stay when this pass
				// leaves too little room.
				txtVwDesc.setText("");
				if (sonAds.getItems() != null && sonAds.getItems().size() > 0 && showSection) {
					if (available < threshhold || sonAds.getType() == null) {
						findViewById(R.id.ads_grid_section).setVisibility(View.GONE);
					} else {
						findViewById(R.id.ads_grid_section).setVisibility(View.VISIBLE);
						bindGrid(available);
					}
				} else if (sonAds.getText() != null) {
					findViewById(R.id.ads_grid_section).setVisibility(View.GONE);
					// Shows the text only when about a quarter of the width is free. With integer
					// division and an rwidth of 1080, 1080 − 810 = 270, so at least 270 px must be
					// free.
					if (available >= (rwidth - (rwidth / 4) * 3)) {
						txtVwDesc.setText(sonAds.getText());
						if (sonAds.getTextColor() != null)
							txtVwDesc.setTextColor(0xFF000000 | sonAds.getTextColor());
						txtVwDesc.setMaxWidth(available);
						txtVwDesc.setVisibility(View.VISIBLE);
					}
				}
			}
		});
		// An ad that is not to fill the width keeps the image's own size (-1); otherwise the cap
		// set above scales the image, up to the screen's width.
		if (Boolean.FALSE.equals(sonAds.getFillToWidth()))
			imageView.setMaxHeight(-1);
		// The load starts after the listener is registered, so the width callback is in place when
		// the image draws.
		imageView.loadAd(sonAds.getId());
		// A tap anywhere on the banner opens the ad link, as the more buttons do.
		this.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GeneralUtil.openAdLink(getContext(), sonAds, false);
			}
		});
	}

	/**
	 * The parameter receives the free width from the callback, and the strip is sized to it. The
	 * strip's own more button shows only when the ad has no text, because with text the title row
	 * carries that button, and only for two or more items.
	 */
	public void bindGrid(int drawWidth) {
		final Button moreButton = (Button) findViewById(R.id.btn_adsMore);
		if (sonAds.getText() != null || sonAds.getItems() == null || !(sonAds.getItems().size() > 1)) {
			moreButton.setVisibility(GONE);
		} else {
			moreButton.setTextColor(GeneralUtil.getCategoryColor(getContext(), sonAds.getType()));
			if (getContext().getString(R.string.marketId).equals("2")) {
				moreButton.setBackgroundResource(GeneralUtil.getMoreTrbgButton(sonAds.getType()));
			} else {
				moreButton.setBackgroundResource(GeneralUtil.getButtonBgDrawable(sonAds.getType()));
			}
			moreButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					GeneralUtil.openAdLink(getContext(), sonAds, false);
				}
			});
			moreButton.setVisibility(VISIBLE);
		}
		StripView strip = (StripView) findViewById(R.id.ads_grid);
		strip.setFill(false);
		ViewGroup.LayoutParams stripParams = strip.getLayoutParams();
		stripParams.width = drawWidth;
		strip.setLayoutParams(stripParams);
		CardAdapter ca = new CardAdapter(getContext(), R.layout.row_card_ad_item, sonAds.getItems());
		strip.setAdapter(ca);
	}

	/**
	 * Turns each SonItem into a card showing title, price and thumbnail; tapping a card reports
	 * the click and opens that item's content screen.
	 */
	public class CardAdapter extends StripAdapter<SonItem> {
		int layoutResId;

		public CardAdapter(Context context, int layoutResourceId, List<SonItem> objects) {
			super(context, layoutResourceId, objects);
			this.layoutResId = layoutResourceId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final SonItem item = getItem(position);

			ThumbHolder holder;
			// Reuses the holder stored in the view's tag; a recycled view that has none gets a
			// holder built on the spot.
			if (convertView == null) {
				convertView = inflate(getContext(), layoutResId, null);
				holder = new ThumbHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ThumbHolder) convertView.getTag();
				if (holder == null) {
					holder = new ThumbHolder(convertView);
					convertView.setTag(holder);
				}
			}

			LazyPicture thumbDrawable;

			holder.title.setText(item.getTitle());
			holder.price.setText(GeneralUtil.formatItemPrice(getContext(), item));

			// Items without a uuid get no thumbnail load. App ads use thumb type 1, and book and
			// video ads use type 0; any other type keeps the thumb's current type.
			if (item.getUuid() != null) {
				if (ContentCatalog.isAppType(sonAds.getType())) {
					holder.thumb.setType(1);
				} else if (ContentCatalog.isBookType(sonAds.getType()) || ContentCatalog.isVideoType(sonAds.getType())) {
					holder.thumb.setType(0);
				}

				// The thumb's existing LazyPicture is reused when present, so a recycled card
				// reloads into the same drawable.
				thumbDrawable = holder.thumb.getLazyPicture();
				if (thumbDrawable == null)
					thumbDrawable = new LazyPicture();

				thumbDrawable.loadByName(item.getUuid(), sonAds.getType(), item.getVersionCode());
				holder.thumb.setImageDrawable(thumbDrawable);
			}

			holder.selector.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The click is reported before the content screen opens, and the tapped view
					// is passed on for the transition.
					GeneralUtil.reportAdsClick(sonAds);
					Intent intent = GeneralUtil.createContentIntent(getContext(), sonAds.getType(),
							item.getUuid(), item.getVersionCode(), item.getPackageName(), null, item.getTcCount(), null,
							item.getTitle(), item.getVersionCode(), null, null);
					GeneralUtil.startActivityWithTransition(getContext(), intent, v);
				}
			});

			return convertView;
		}
	}

	private static class ThumbHolder {
		StoreThumbView thumb;
		private View root;
		TextView title;
		TextView price;
		View selector;

		private ThumbHolder(View root) {
			super();
			this.root = root;

			title = (TextView) root.findViewById(R.id.thumbTitle);
			price = (TextView) root.findViewById(R.id.thumbPrice);

			thumb = (StoreThumbView) root.findViewById(R.id.imgThumb);
			selector = root.findViewById(R.id.cardSelector);
		}
	}
}
