/*
 * Binds a redeemable reward row: an optional thumbnail, a title, a wallet name and a price. Clicks
 * on the card are forwarded to the OnRedeemClickListener together with the bound SonRedeem.
 */
package net.melsafen.jhub.viewholders;

import android.view.View;
import android.widget.TextView;

import app.util.DeviceUtils;
import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonRedeem;
import net.melsafen.jhub.picture.LazyPicture;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.views.StoreThumbView;

public class RedeemViewHolder extends BaseHolder {

	private View thumbHolder;
	private StoreThumbView thumb;
	private TextView titleView;
	private TextView typeView;
	private TextView priceView;

	private OnRedeemClickListener listener;
	private View cardSelector;

	public interface OnRedeemClickListener {

		public void onRedeemClick(View view, SonRedeem sonRedeem);

	}

	public RedeemViewHolder(View view, OnRedeemClickListener listener) {
		super(view);
		this.listener = listener;
		this.cardSelector = view.findViewById(R.id.cardSelector);

		rootView = view;
		thumbHolder = rootView.findViewById(R.id.imgThumbHolder);
		thumb = (StoreThumbView) rootView.findViewById(R.id.imgThumb);
		titleView = (TextView) rootView.findViewById(R.id.thumbTitle);
		typeView = (TextView) rootView.findViewById(R.id.thumbType);
		priceView = (TextView) rootView.findViewById(R.id.thumbPrice);
	}

	public void bindRedeem(final SonRedeem sonRedeem) {

		// The card selector may be absent from the layout, so the click is wired only when it
		// exists. A new listener each bind captures the current item.
		if (cardSelector != null)
			cardSelector.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					listener.onRedeemClick(view, sonRedeem);
				}
			});

		// Rows without an asset id collapse the whole thumbnail holder with GONE, so the text
		// moves into its space.
		if (sonRedeem.getAssetId() != null) {
			thumbHolder.setVisibility(View.VISIBLE);
			// Reuses the thumbnail's LazyPicture when present instead of creating one per bind.
			LazyPicture p = thumb.getLazyPicture();
			if (p == null) {
				p = new LazyPicture();
			}
			p.loadImage(sonRedeem.getAssetId(), 4);
			thumb.setImageDrawable(p);
		} else {
			thumbHolder.setVisibility(View.GONE);
		}

		titleView.setText(sonRedeem.getTitle());
		// Assumes every SonRedeem has a wallet; a null wallet would throw here.
		typeView.setText(sonRedeem.getWallet().getName());

		// The cost goes through formatTenthPrice, its digits are converted to Persian, and the
		// toman label is appended after a space.
		String priceStr = DeviceUtils.toPersianDigits(GeneralUtil.formatTenthPrice(sonRedeem.getCost()));
		priceStr += " " + context.getString(R.string.toman);
		priceView.setText(priceStr);

	}

}
