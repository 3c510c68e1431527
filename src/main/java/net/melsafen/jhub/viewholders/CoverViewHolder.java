package net.melsafen.jhub.viewholders;

import android.view.View;

import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.picture.LazyPicture;
import net.melsafen.jhub.views.StoreThumbView;
import net.melsafen.jhub.views.justifytext.JustifiedTextView;

import app.util.DeviceUtils;

public class CoverViewHolder extends BaseHolder {

    private StoreThumbView thumb;
    private JustifiedTextView description;

    public CoverViewHolder(View itemView) {
        super(itemView);
        thumb = itemView.findViewById(R.id.imgThumb);
        description = itemView.findViewById(R.id.desc);
    }

    /**
     * Without cover text the description is set to GONE, and it is set back to VISIBLE when a
     * later bind has cover text.
     */
    public void bindCover(SonItem item) {
        if (item.getCoverDesc() != null) {
            description.setVisibility(View.VISIBLE);
            description.setText(DeviceUtils.toPersianDigits(item.getCoverDesc()));
            // force an opaque alpha channel
            if (item.getCoverTextColor() != null)
                description.setTextColor((item.getCoverTextColor() | 0xFF000000));
        } else {
            description.setVisibility(View.GONE);
        }

        thumb.setType(3);
        // The thumb's existing LazyPicture is reused when present, and a new one is made only when
        // it has none.
        LazyPicture drawable = thumb.getLazyPicture();
        if (drawable == null)
            drawable = new LazyPicture();
        drawable.loadImage(item.getAssetId(), 4);
        thumb.setImageDrawable(drawable);
    }

}
