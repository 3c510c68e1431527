/*
 * Binds an ad row with a parallax image. The base holder binds the ad; this class adds a shade
 * tinted from the image's dominant color, a list of the ad's items, and a category panel. The
 * panel fades as the row scrolls and is sized from the screen's column count.
 */
package net.melsafen.jhub.viewholders;

import android.content.res.Resources;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;

import android.support.v7.graphics.Palette;

import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonAds;
import net.melsafen.jhub.adapter.TransparentAdsAdapter;
import net.melsafen.jhub.views.StretchAdsImageView;

public class AdsViewHolder extends ParallaxViewHolder {

    private LinearLayout shaderLayout;
    private LinearLayout categoryLayout;

    public AdsViewHolder(View v) {
        super(v);
        shaderLayout = (LinearLayout) v.findViewById(R.id.shader);
        categoryLayout = (LinearLayout) v.findViewById(R.id.catLinear);
    }

    @Override
    protected void updateAlpha(float offset, float totalOffset) {
        super.updateAlpha(offset, totalOffset);
        // Fraction of the full parallax travel used so far, so the panel fades out as the row
        // scrolls; for example an offset of -50 out of 200 gives 0.25 and an alpha of 0.75.
        float percent = Math.abs(offset) / totalOffset;
        categoryLayout.setAlpha(1 - percent);
    }

    @Override
    public void bindAds(SonAds ads, final String theme) {

        // Each width report re-reads the bitmap the image view holds at that moment; while it has
        // none, the shade keeps its previous color.
        adImage.setOnDrawListener(new StretchAdsImageView.WidthListener() {
            @Override
            public void onWidth(int w) {
                if (adImage.getBitmap() != null) {
                    int defaultColor = Color.parseColor("#000000"); // black
                    int color = Palette.from(adImage.getBitmap()).generate().getDominantColor(defaultColor);

                    // Alpha 60 of 255 keeps the shade at roughly a quarter opacity over the image.
                    int argb = Color.argb(60, Color.red(color),
                            Color.green(color), Color.blue(color));
                    shaderLayout.setBackgroundColor(argb);
                }
            }
        });
        super.bindAds(ads, theme);

        TransparentAdsAdapter adapter = new TransparentAdsAdapter(context,
                theme, ads);
        recycler.setAdapter(adapter);

        // calculating number of columns
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        int storeRecyclerItemsWidth = resources
                .getDimensionPixelSize(R.dimen.store_recycler_items_width);

        // At least one column. A 1080 px screen with 360 px items gives 3 columns; screenWidth /
        // iNum is integer division, so edgeWidth is 360, paddingWidth 180, newWidth 300 and the
        // panel's minimum width 600.
        int iNum = Math.max(1,
                Math.round(((float) screenWidth) / storeRecyclerItemsWidth));
        float edgeWidth = (screenWidth / iNum);
        float paddingWidth = edgeWidth / 2;

        int newWidth = (int) (edgeWidth - (paddingWidth / iNum));
        categoryLayout.setMinimumWidth(newWidth * 2);
    }

}
