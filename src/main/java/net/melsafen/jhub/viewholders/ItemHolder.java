/*
 * Binds a SonItem to a title and a thumbnail and handles taps on its container. The thumbnail
 * shows the item's "about" content when that is requested and available, and the publisher's image
 * otherwise. A tap goes to the inherited listener when one is set; otherwise the holder opens the
 * item itself, either as a web page or as an in-app post.
 */
package net.melsafen.jhub.viewholders;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.jstore.activity.PostWebViewActivity;
import net.melsafen.jhub.picture.LazyPicture;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.views.CustomTextView;
import net.melsafen.jhub.views.StoreThumbView;

public class ItemHolder extends BaseHolder implements View.OnClickListener {

    private CustomTextView titleView;
    private StoreThumbView thumbView;
    private SonItem item;
    private FrameLayout container;

    public ItemHolder(View root) {
        super(root);
        titleView = (CustomTextView) rootView.findViewById(R.id.textView);
        thumbView = (StoreThumbView) rootView.findViewById(R.id.imgThumb);
        container = (FrameLayout) rootView.findViewById(R.id.frameContainer);
    }

    public void bindItem(SonItem item) {
        bindItemWithAbout(item, true);
    }

    /**
     * If withAbout is false or the about UUID is null, the publisher picture loads with thumb type
     * 0; otherwise the thumb type and picture come from the about content's type, UUID and version
     * code.
     */
    public void bindItemWithAbout(SonItem item, boolean withAbout) {
        this.item = item;

        titleView.setText(item.getTitle());

        LazyPicture lazyPicture = thumbView.getLazyPicture();
        if (lazyPicture == null) lazyPicture = new LazyPicture();

        if (!withAbout || item.getAboutUUID() == null) {
            thumbView.setType(0);
            lazyPicture.loadImage(item.getPublisherId(), 3);
        } else {
            GeneralUtil.setThumbType(thumbView, item.getAboutType());
            lazyPicture.loadByName(item.getAboutUUID(), item.getAboutType(), item.getVersionCode());
        }
        thumbView.setImageDrawable(lazyPicture);

        // The click listener is attached on every bind, so the container only reacts once an item
        // has been bound.
        container.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onItemClick(item);
        } else {

            // Items that are not embedded open PostWebViewActivity with url and title extras.
            // Embedded items open as a POST content screen, keyed by UUID and passing the banned
            // flag and title.
            if (!item.getEmbed()) {
                Intent intent = new Intent(context, PostWebViewActivity.class);
                intent.putExtra("url", item.getUrl());
                intent.putExtra("title", item.getTitle());
                context.startActivity(intent);
            } else {
                Intent intent = GeneralUtil.createContentIntent(context, "POST", item.getUuid(), null,
                        null, item.getBanned(), null, null, item.getTitle(), null, null, null);
                GeneralUtil.startActivityWithTransition(context, intent, null);
            }
        }
    }

}
