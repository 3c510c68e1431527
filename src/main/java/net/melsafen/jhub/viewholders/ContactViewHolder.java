/*
 * Shows one contact's name and phone and tints its thumbnail to mark whether it is checked. Taps
 * on the card are passed to the ContactListener given at construction, and the holder itself keeps
 * no selection state.
 */
package net.melsafen.jhub.viewholders;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.widget.TextView;

import net.melsafen.jhub.R;
import net.melsafen.jhub.entities.DisplayContact;

public class ContactViewHolder extends BaseHolder {

    private TextView titleView;
    private TextView phoneView;
    private AppCompatImageView thumbView;
    private ContactListener listener;

    public ContactViewHolder(View itemView, ContactListener listener) {
        super(itemView);
        this.listener = listener;
        titleView = (TextView) itemView.findViewById(R.id.textTitle);
        phoneView = (TextView) itemView.findViewById(R.id.textPhone);
        thumbView = (AppCompatImageView) itemView.findViewById(R.id.imgContactThumb);
    }

    public void bindContact(final DisplayContact contact, Boolean isChecked) {

        // The listener is replaced on each bind so a tap reports the contact currently bound, not
        // one from an earlier use of this recycled row.
        rootView.findViewById(R.id.cardSelector).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onContactSelected(contact);
            }
        });
        titleView.setText(contact.getDisplayName());
        phoneView.setText(contact.getPhone());
        // isChecked is unboxed here, so it must not be null; checked rows use the app's first
        // color and unchecked rows use gray.
        if (isChecked)
            thumbView.setColorFilter(ContextCompat.getColor(context, R.color.global_first_color));
        else
            thumbView.setColorFilter(ContextCompat.getColor(context, R.color.gray_600));
    }

    public interface ContactListener {
        void onContactSelected(DisplayContact contact);
    }
}
