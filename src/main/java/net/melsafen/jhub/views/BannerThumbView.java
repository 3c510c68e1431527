/*
 * Thumbnail that can paint a play-trailer overlay on top of the inherited thumbnail drawing. The
 * overlay layout is inflated on the first draw with trailers on, and its button background is
 * picked from the current content type. On every frame it is then laid out to the full view size
 * and drawn after super.onDraw. setContentType also picks the inherited type code from the content
 * category.
 */
package net.melsafen.jhub.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import app.log.LoggerFactory;
import net.melsafen.jhub.R;
import net.melsafen.jhub.database.dao.ContentCatalog;
import net.melsafen.jhub.util.GeneralUtil;

public class BannerThumbView extends StoreThumbView {

    /**
     * Inflated lazily in onDraw and reused. Its play-button background is set only at inflation,
     * so a later setContentType does not change it.
     */
    private View trailerView;
    private boolean trailerEnabled = true;
    private String contentType;

    static {
        LoggerFactory.getInstance().getLogger("MovieThumbView");
    }

    public BannerThumbView(Context context) {
        super(context);
        init();
    }

    public BannerThumbView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BannerThumbView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {

        // Overrides the field's true default, so overlays stay off until setTrailerEnabled(true)
        // is called.
        trailerEnabled = false;
    }

    public void setTrailerEnabled(boolean trailerEnabled) {
        this.trailerEnabled = trailerEnabled;
    }

    public String getContentType() {
        return contentType;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The base thumbnail is drawn first so the overlay lands on top of it.
        super.onDraw(canvas);
        if (!trailerEnabled)
            return;

        try {
            if (trailerView == null) {
                trailerView = inflate(getContext(), R.layout.content_trailer_layout, null);
                trailerView.findViewById(R.id.btn_play).setBackgroundResource(GeneralUtil.getPlayTrailerButton(getContentType()));
                trailerView.measure(MeasureSpec.getSize(trailerView.getMeasuredWidth()),
                        MeasureSpec.getSize(trailerView.getMeasuredHeight()));
            }
            // Laid out on every draw so the overlay follows the current view size.
            trailerView.layout(0, 0, getWidth(), getHeight());
            trailerView.draw(canvas);
        } catch (Throwable e) {
            e.printStackTrace();
            System.gc();
        }
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
        // Music, audiobook and author types map to code 0 and every other type maps to 5; the code
        // is passed to the inherited setType.
        setType(ContentCatalog.isMusicType(contentType) ||
                ContentCatalog.isAudioBookType(contentType) ||
                ContentCatalog.isAuthorType(contentType) ? 0 : 5);
    }
}
