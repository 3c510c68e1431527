/*
 * Shows a producer card with a thumbnail loaded by producer id, the title, an optional short
 * description and an optional last-publish date. Clicking the card opens the producer's profile.
 * Each optional view is set to GONE when its field is null, so a reused row never shows stale
 * text.
 */
package net.melsafen.jhub.viewholders;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import app.calendar.SafeDateFormat;
import app.util.DeviceUtils;
import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonProducer;
import net.melsafen.jhub.picture.LazyPicture;
import net.melsafen.jhub.picture.RoundedPicture;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.views.StoreThumbView;

public class ProducerViewHolder extends BaseHolder implements View.OnClickListener {

    private TextView authorView;
    private TextView dateView;
    private StoreThumbView thumbView;
    private TextView titleView;
    private SonProducer producer;

    public ProducerViewHolder(final View itemView2) {
        super(itemView2);
        this.rootView = itemView2;
        this.thumbView = itemView2.findViewById(R.id.imgThumb);
        this.titleView = itemView2.findViewById(R.id.thumbTitle);
        this.authorView = itemView2.findViewById(R.id.thumbAuthor);
        this.dateView = itemView2.findViewById(R.id.thumbDate);
        itemView2.findViewById(R.id.cardSelector).setOnClickListener(this);

    }

    public void bind(SonProducer producer) {
        this.producer = producer;
        LazyPicture pic = thumbView.getLazyPicture();
        // A new RoundedPicture is made only when the view has no picture; an existing one is
        // reused whatever its type.
        if (null == pic)
            pic = new RoundedPicture();

        pic.loadThumbnail(producer.getId());

        thumbView.setImageDrawable(pic);
        titleView.setText(producer.getTitle());

        if (producer.getShortDesc() != null) {
            authorView.setText(producer.getShortDesc());
            authorView.setVisibility(View.VISIBLE);
        } else {
            authorView.setVisibility(View.GONE);
        }
        if (producer.getLastPublish() != null) {
            // lastPublish is read as epoch milliseconds, formatted as yyyy/MM/dd, then converted
            // to Persian digits.
            SimpleDateFormat dateFormat = new SafeDateFormat("yyyy/MM/dd");
            dateView.setText(DeviceUtils.toPersianDigits(
                    dateFormat.format(new Date(producer.getLastPublish())
                    )));
            dateView.setVisibility(View.VISIBLE);
        } else {
            dateView.setVisibility(View.GONE);
        }

    }

    @Override
    public void onClick(View v) {
        // Reads producer without a null check, so bind must have run before a click.
        Intent intentProfile = GeneralUtil.createProfileIntent(context, producer.getId());
        GeneralUtil.startActivityWithTransition(context, intentProfile, v);

    }
}
