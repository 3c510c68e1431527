package net.melsafen.jhub.views;

import android.content.Context;
import android.widget.ImageView;

/** The image view that LoaderPreviewImageView shows a preview in. */
public class PreviewImageView extends ImageView {

    public PreviewImageView(Context context) {
        super(context);
    }
}
