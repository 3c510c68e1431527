/*
 * Shows an ad row. It adds a pre-title and a subtitle to the base ad holder and recomputes the row
 * height from the screen width. bindAd lets the parent bind first, then fills or hides the two
 * extra text views.
 */
package net.melsafen.jhub.viewholders;

import android.view.View;
import android.widget.TextView;

import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonAds;
import net.melsafen.jhub.util.GeneralUtil;

class AdViewHolder extends AdViewHolder2 implements View.OnClickListener {

	private TextView preTitleView;
	private TextView subTitleView;

	public AdViewHolder(View view) {
		super(view);

		preTitleView = (TextView) view.findViewById(R.id.ads_pretitle);
		subTitleView = (TextView) view.findViewById(R.id.ads_subtitle);

		view.findViewById(R.id.title_linear).setOnClickListener(this);

	}

	@Override
	public int adRowHeight() {
		// The total height in dp is the scaled content height plus a fixed 69 dp for the text
		// area, converted to pixels for layout.
		return GeneralUtil.dpToPx(rowHeight() + 69);
	}

	@Override
	public int rowHeight() {
		// The ad's own row height is scaled against the screen width in dp, with the two float
		// bounds passed to scaleCapped.
		return GeneralUtil.scaleCapped(5f, 3f,
				GeneralUtil.pxToDp(context.getResources().getDisplayMetrics().widthPixels), ad.getRowHeight());
	}

	@Override
	public void bindAd(SonAds ad) {
		super.bindAd(ad);

		// The ad's text color is applied with a fixed partial opacity
		if (ad.getPreTitle() != null) {
			preTitleView.setVisibility(View.VISIBLE);
			preTitleView.setText(ad.getPreTitle());
			if (ad.getTextColor() != null)
				preTitleView.setTextColor(ad.getTextColor() | 0xaa000000);
		} else
			preTitleView.setVisibility(View.INVISIBLE);

		if (ad.getSubTitle() != null) {
			subTitleView.setVisibility(View.VISIBLE);
			subTitleView.setText(ad.getSubTitle());
			if (ad.getTextColor() != null)
				subTitleView.setTextColor(ad.getTextColor() | 0xaa000000);
		} else
			subTitleView.setVisibility(View.INVISIBLE);

	}

}
