/*
 * Shows one stored cloud message as a list row. bind copies the message fields into a SonGcmData
 * summary, gives the more button and the card one shared ClickHandler, fills the title and text,
 * loads a thumbnail and makes the text bold when the message is unread. Clicks go back to the
 * CloudMessageListener passed at construction, so the owner of the list decides what each click
 * does.
 */
package net.melsafen.jhub.viewholders;

import android.graphics.Typeface;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonGcmData;
import net.melsafen.jhub.jstore.model.CloudMessageData;
import net.melsafen.jhub.picture.LazyPicture;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.views.StoreThumbView;

public class CloudMessageHolder extends BaseHolder {

    // attributes
    private CloudMessageListener listener13;

    private StoreThumbView thumb;

    private TextView titleView;

    private TextView messageView;

    private FrameLayout cardSelector;

    private ImageView moreButton;

    public CloudMessageHolder(View rootView, CloudMessageListener listener) {
        super(rootView);
        this.listener13 = listener;

        thumb = rootView.findViewById(R.id.imgThumb);
        titleView = rootView.findViewById(R.id.thumbTitle);
        messageView = rootView.findViewById(R.id.thumbMessage);
        moreButton = rootView.findViewById(R.id.btn_row_more);
        cardSelector = rootView.findViewById(R.id.cardSelector);
    }

    public void bind(final CloudMessageData data) {

        final SonGcmData summaryData = new SonGcmData(
                data.getMessageId(),
                data.getReport(),
                data.getAction(),
                data.getText(),
                data.getNotificationMessage(),
                data.getNotificationTitle(),
                data.getPictureUrl(),
                data.getUrl(),
                data.getProduct()
        );

        // A new handler on each bind captures this row's data, so a recycled row never reports the
        // item it showed before.
        ClickHandler clickHandler = new ClickHandler(data, summaryData);
        moreButton.setOnClickListener(clickHandler);
        cardSelector.setOnClickListener(clickHandler);

        titleView.setText(data.getNotificationTitle());
        messageView.setText(data.getNotificationMessage());

        // picture
        LazyPicture lazyPicture;
        // With a uuid, the thumbnail comes from the summary's content type and version. Without
        // one, it falls back to a picture named by the marketId string resource, the "APP" content
        // type and the installed version code.
        if (summaryData.getUuid() != null) {
            GeneralUtil.setThumbType(thumb, summaryData.getContentType());
            lazyPicture = thumb.getLazyPicture();
            // The thumb's existing LazyPicture is reused; a new one is created only when the thumb
            // has none.
            if (lazyPicture == null) {
                lazyPicture = new LazyPicture();
            }
            lazyPicture.loadByName(summaryData.getUuid(),
                    summaryData.getContentType(),
                    summaryData.getVersionCode()
                    );
        } else {
            thumb.setType(0);
            lazyPicture = thumb.getLazyPicture();
            if (lazyPicture == null) {
                lazyPicture = new LazyPicture();
            }
            // Long.parseLong throws NumberFormatException unless the marketId resource holds a
            // plain decimal number.
            lazyPicture.loadByName(Long.parseLong(context.getString(R.string.marketId)),
                    "APP",
                    (long) GeneralUtil.getVersionCode(context));
        }

        thumb.setImageDrawable(lazyPicture);

        // Boolean.TRUE.equals treats a null read flag as unread, so such messages show in bold.
        // Both branches set the typeface, so a recycled row never keeps the previous style.
        if (Boolean.TRUE.equals(data.getRead())) {
            titleView.setTypeface(JHubApp.me.getTypeface());
            messageView.setTypeface(JHubApp.me.getTypeface());
        } else {
            titleView.setTypeface(JHubApp.me.getTypeface(), Typeface.BOLD);
            messageView.setTypeface(JHubApp.me.getTypeface(), Typeface.BOLD);
        }
    }

    public interface CloudMessageListener {
        void onItemClick(View view, CloudMessageData cloudMessage);

        void onItemAction(View view, CloudMessageData cloudMessage, SonGcmData summaryData);
    }

    private class ClickHandler implements View.OnClickListener {

        private CloudMessageData data;
        private SonGcmData summaryData;

        public ClickHandler(CloudMessageData data, SonGcmData summaryData) {
            this.data = data;
            this.summaryData = summaryData;
        }

        @Override
        public void onClick(View view) {
            // The more button goes to onItemClick, and the card goes to onItemAction along with
            // the summary. Clicks from any other view are ignored.
            if (view.equals(moreButton))
                listener13.onItemClick(view, data);
            else if (view.equals(cardSelector))
                listener13.onItemAction(view, data, summaryData);
        }

    }
}
