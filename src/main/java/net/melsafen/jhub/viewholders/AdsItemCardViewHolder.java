/*
 * Shows one SonItem as a list card. bind stores the item and a fallback content type, loads the
 * thumbnail, and sets the title and price; clicking the card opens the item's content screen with
 * a transition. The content type comes from the item, or from defaultContentType when the item has
 * none. That type picks the thumbnail style, the title line count and the intent.
 */
package net.melsafen.jhub.viewholders;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import app.log.LoggerFactory;
import net.melsafen.jhub.R;
import net.melsafen.jhub.database.dao.ContentCatalog;
import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.picture.LazyPicture;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.views.StoreThumbView;

public class AdsItemCardViewHolder extends BaseHolder implements View.OnClickListener {

    protected StoreThumbView thumbView;
    private TextView titleView;
    private TextView priceView;
    protected SonItem item;
    /**
     * Fallback used by getContentType when the bound item has no content type.
     */
    protected String defaultContentType;
    private LoggerFactory.TagLogger logger = LoggerFactory.getInstance().getLogger("AdsItemViewHolder");

    public AdsItemCardViewHolder(final View itemView2) {
        super(itemView2);
        this.thumbView = itemView2.findViewById(R.id.imgThumb);
        this.titleView = itemView2.findViewById(R.id.thumbTitle);
        this.priceView = itemView2.findViewById(R.id.thumbPrice);
        itemView2.findViewById(R.id.cardSelector).setOnClickListener(this);

    }

    /**
     * Returns the item's own type when it is set. Otherwise it logs an error naming the item and
     * returns defaultContentType, which may itself be null.
     */
    protected String getContentType() {
        if (item.getContentType() == null)
            logger.error("sonItem " + item.getTitle() + " doesn't have contentType. default theme: " + (defaultContentType == null ? "null" : defaultContentType));

        return item != null && item.getContentType() != null ? item.getContentType() : defaultContentType;
    }

    /**
     * A null uuid applies the type styling, clears the thumbnail and returns before loading.
     * An existing LazyPicture on the view is reused, and a new one is made only when there is
     * none.
     */
    public void loadThumbnail() {
        GeneralUtil.setThumbType(thumbView, getContentType());
        GeneralUtil.setThumbMarginByType(thumbView, getContentType());
        if (item.getUuid() == null) {
            thumbView.setImageDrawable(null);
            return;
        }
        LazyPicture pic = thumbView.getLazyPicture();
        if (null == pic)
            pic = new LazyPicture();
        // Uses getContentType, so the fallback type also picks the image when the item has none.
        pic.loadByName(item.getUuid(), getContentType(), item.getVersionCode());
        thumbView.setImageDrawable(pic);
    }


    public void bind(SonItem sonItem, String defaultContentType) {
        this.item = sonItem;
        this.defaultContentType = defaultContentType;
        this.loadThumbnail();
        titleView.setText(item.getTitle());
        priceView.setText(GeneralUtil.formatItemPrice(context, item));
        priceView.setVisibility(View.VISIBLE);
        // Audio titles get one line and all other types two.
        int lines = ContentCatalog.isAudioType(getContentType()) ? 1 : 2;
        // market "1" also fixes the minimum line count of the title
        if (context.getString(R.string.marketId).equals("1")) {
            titleView.setMaxLines(lines);
            titleView.setMinLines(lines);
        } else {
            titleView.setMaxLines(lines);
        }

    }

    @Override
    public void onClick(View v) {
        // Reads item without a null check, so bind must have run before a click.
        Intent intentItem = GeneralUtil.createContentIntent(context, getContentType(), item.getUuid(),
                null, item.getPackageName(), item.getBanned(), item.getTcCount(),
                item.getVideo(), item.getTitle(), item.getVersionCode(), null, null);
        GeneralUtil.startActivityWithTransition(context, intentItem, v);

    }
}
