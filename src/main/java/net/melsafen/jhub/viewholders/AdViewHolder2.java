package net.melsafen.jhub.viewholders;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonAds;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.views.StretchAdsImageView;

/**
 * Binds one SonAds entry into a card. It sets the background and title colours, the root view's
 * layout params and, when stretching is on, the image gravity and loading. A click on the card
 * selector opens the ad's link. The default background and title colours are captured once in the
 * constructor, so a reused holder can restore them when the next ad has no custom colour. bindAd
 * must run before loadAdImage, onClick or the sizing methods, since they all read the stored ad.
 */
public class AdViewHolder2 extends BaseHolder implements View.OnClickListener {

    protected FrameLayout adFrame;
    protected TextView adTitle;
    protected StretchAdsImageView adImage;
    protected LinearLayout imageLayout;
    /**
     * When false, bindAd skips the image's maximum height, gravity and loading altogether.
     */
    protected Boolean stretchEnabled = true;

    protected SonAds ad;

    private final Drawable.ConstantState defaultAdBackground;
    private final ColorStateList defaultTitleColors;

    public AdViewHolder2(View itemView) {
        super(itemView);

        adFrame = itemView.findViewById(R.id.ads);
        adTitle = itemView.findViewById(R.id.ads_title);
        imageLayout = itemView.findViewById(R.id.image_linear);
        adImage = itemView.findViewById(R.id.adsImageview);

        Drawable background = adFrame.getBackground();
        // A ConstantState is kept so each restore can build a new drawable with newDrawable. A
        // frame that had no background is restored to none.
        defaultAdBackground = background != null ? background.getConstantState() : null;
        defaultTitleColors = adTitle.getTextColors();

        itemView.findViewById(R.id.cardSelector).setOnClickListener(this);
    }

    public void loadAdImage() {
        adImage.loadAd(ad.getId());
    }

    @Override
    public void onClick(View v) {
        GeneralUtil.openAdLink(context, ad, false);
    }

    public int adRowHeight() {
        return GeneralUtil.dpToPx(ad.getRowHeight());
    }

    public LinearLayout.LayoutParams createAdLayoutParams() {
        // A row height of 0 lets the card wrap its content. Any other value is treated as dp and
        // converted, e.g. 150 becomes dpToPx(150).
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ad.getRowHeight() == 0 ? LinearLayout.LayoutParams.WRAP_CONTENT : adRowHeight());
    }

    public int rowHeight() {
        return ad.getRowHeight();
    }

    public void bindAd(SonAds ad) {
        this.ad = ad;

        if (ad.getBackColor() != null) {
            // OR-ing with 0xFF000000 forces full alpha, so an RGB value such as 0x336699 is drawn
            // as the opaque 0xFF336699.
            adFrame.setBackgroundColor(ad.getBackColor() | 0xFF000000);
        } else {
            adFrame.setBackground(defaultAdBackground != null ? defaultAdBackground.newDrawable() : null);
        }

        rootView.setLayoutParams(createAdLayoutParams());

        if (ad.getTitle() != null) {
            adTitle.setVisibility(View.VISIBLE);
            adTitle.setText(ad.getTitle());
            if (ad.getTextColor() != null)
                adTitle.setTextColor((ad.getTextColor() | 0xFF000000));
            else
                adTitle.setTextColor(defaultTitleColors);
        } else {
            adTitle.setVisibility(View.GONE);
        }

        if (stretchEnabled) {
            // This goes through rowHeight(), so a subclass that overrides it also changes the
            // image's maximum height.
            adImage.setMaxHeight(rowHeight());

            int hGravity = Gravity.CENTER_HORIZONTAL;
            if (ad.getHorizontalAlign() != null) {
                // Matching is exact and case-sensitive. A null or unknown string keeps the centred
                // default.
                switch (ad.getHorizontalAlign()) {
                    case "Left":
                        hGravity = Gravity.LEFT;
                        break;
                    case "Center":
                        hGravity = Gravity.CENTER_HORIZONTAL;
                        break;
                    case "Right":
                        hGravity = Gravity.RIGHT;
                        break;
                }
            }

            int vGravity = Gravity.CENTER_VERTICAL;
            if (ad.getVerticalAlign() != null) {
                switch (ad.getVerticalAlign()) {
                    case "Top":
                        vGravity = Gravity.TOP;
                        break;
                    case "Middle":
                        vGravity = Gravity.CENTER_VERTICAL;
                        break;
                    case "Bottom":
                        vGravity = Gravity.BOTTOM;
                        break;
                }
            }

            // The vertical and horizontal bits are combined; for example, Top with Right gives TOP
            // | RIGHT for both the container and the image.
            imageLayout.setGravity(vGravity | hGravity);
            adImage.setGravity(vGravity | hGravity);

            loadAdImage();
        }
    }

}
