/*
 * Shows a header banner ad. setSonAds stores the ad, and populate shows linear_ads, applies the
 * background colour, places lineAds using the ad's alignment strings, loads the image with a
 * height cap of 230, and makes a tap anywhere on the view open the ad link. The child views
 * linear_ads, lineAds and adsImageview must already exist.
 */
package net.melsafen.jhub.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import app.log.LoggerFactory;
import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonAds;
import net.melsafen.jhub.util.GeneralUtil;

public class HeaderAdsView extends FrameLayout {
	private SonAds sonAds;

	@TargetApi(11)
	public HeaderAdsView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		LoggerFactory.getInstance().getLogger("HeaderAdsView");
	}

	public HeaderAdsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LoggerFactory.getInstance().getLogger("HeaderAdsView");
	}

	public HeaderAdsView(Context context) {
		super(context);
		LoggerFactory.getInstance().getLogger("HeaderAdsView");
	}

	private void populate() {
		findViewById(R.id.linear_ads).setVisibility(VISIBLE);

		if (sonAds.getBackColor() != null) {
			// Alpha is forced to 0xff, so an 0xRRGGBB colour is drawn opaque.
			findViewById(R.id.linear_ads).setBackgroundColor(0xff000000 | sonAds.getBackColor());
		}
		// Null or unrecognised values keep the vertical centre; the matching is case-sensitive, so
		// "top" is ignored.
		int grav = Gravity.CENTER_VERTICAL;
		if (sonAds.getVerticalAlign() != null)
			switch (sonAds.getVerticalAlign()) {
			case "Middle":

				grav = Gravity.CENTER_VERTICAL;
				break;
			case "Top":
				grav = Gravity.TOP;
				break;
			case "Bottom":
				grav = Gravity.BOTTOM;
				break;
			}

		// The horizontal default is centre, chosen in the same way from "Center", "Left" or
		// "Right".
		int horizontalGrav = Gravity.CENTER_HORIZONTAL;
		if (sonAds.getHorizontalAlign() != null)
			switch (sonAds.getHorizontalAlign()) {
			case "Center":
				horizontalGrav = Gravity.CENTER_HORIZONTAL;
				break;
			case "Left":
				horizontalGrav = Gravity.LEFT;
				break;
			case "Right":
				horizontalGrav = Gravity.RIGHT;
				break;
			}
		LinearLayout linearLayout = ((LinearLayout) findViewById(R.id.lineAds));
		// LayoutParams here is FrameLayout.LayoutParams, so lineAds must sit directly in a
		// FrameLayout. For example, "Top" with "Right" gives Gravity.TOP | Gravity.RIGHT.
		LayoutParams layoutParams = (LayoutParams) linearLayout.getLayoutParams();
		layoutParams.gravity = grav | horizontalGrav;
		// The params are set back on the view so the new gravity is applied on the next layout.
		linearLayout.setLayoutParams(layoutParams);

		StretchAdsImageView adsImageview = (StretchAdsImageView) findViewById(R.id.adsImageview);
		adsImageview.setMaxHeight(230);
		adsImageview.loadAd(sonAds.getId());

		// The listener sits on the whole view, not on lineAds, so any tap on the banner opens the
		// link.
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				GeneralUtil.openAdLink(getContext(), sonAds, false);
			}
		});

	}

	public void setSonAds(SonAds sonAds) {
		this.sonAds = sonAds;
		populate();
	}
}
