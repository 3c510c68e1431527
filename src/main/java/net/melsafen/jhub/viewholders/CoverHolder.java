/*
 * Movie holder whose cover area takes a height computed from the screen width. bindItem resizes
 * the cover layout before the parent binds the item.
 */
package net.melsafen.jhub.viewholders;

import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.util.GeneralUtil;

public class CoverHolder extends MovieViewHolder {

    /**
     * Field initializers run after the super constructor returns, so rootView is already set here.
     */
    private LinearLayout coverLayout = (LinearLayout) rootView.findViewById(R.id.linear_cover);

    public CoverHolder(View rootView) {
        super(rootView);
    }

    public int coverHeight() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The height is recomputed on every bind from the current display width, so a new screen
        // width is picked up.
        return GeneralUtil.computeMultiplier(2.0f, 1.0f, metrics.widthPixels, GeneralUtil.dpToPx(200), 0.2f);
    }

    @Override
    public void bindItem(SonItem item, String normalUrl) {
        coverLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, coverHeight()));
        super.bindItem(item, normalUrl);
    }
}
