/*
 * Loads an app card's thumbnail by uuid through the category-by-name path, after applying the
 * content type's thumbnail shape and margins.
 */
package net.melsafen.jhub.viewholders;

import android.view.View;

import net.melsafen.jhub.picture.LazyPicture;
import net.melsafen.jhub.util.GeneralUtil;

/**
 * Reuses the card and ad plumbing of AdsItemCardViewHolder; only the thumbnail loading is specialised
 * here.
 */
public class AppViewHolder extends AdsItemCardViewHolder {

    public AppViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void loadThumbnail() {
        if (item.getUuid() != null) {
            GeneralUtil.setThumbType(thumbView, getContentType());
            GeneralUtil.setThumbMarginByType(thumbView, getContentType());
            // Reuses the LazyPicture already on the view and creates one only when none exists. A
            // null uuid leaves the previous thumbnail in place.
            LazyPicture drawable = thumbView.getLazyPicture();
            if (drawable == null)
                drawable = new LazyPicture();
            drawable.loadCategoryByName(item.getUuid(), getContentType(), item.getVersionCode());
            thumbView.setImageDrawable(drawable);
        }
    }

}
