package net.melsafen.jhub.viewholders;

import android.content.Intent;
import android.view.View;

import net.melsafen.jhub.R;
import net.melsafen.jhub.jstore.activity.ChatRoomActivity;
import net.melsafen.jhub.picture.LazyPicture;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.views.StoreThumbView;

/**
 * A card with a chat icon. Both the chat button and the card selector open ChatRoomActivity with a
 * transition from the tapped view. The constructor does not load the icon, so the owner must call
 * loadChatIcon.
 */
public class ChatViewHolder extends BaseHolder implements View.OnClickListener {

    private StoreThumbView thumb;

    public ChatViewHolder(View itemView) {
        super(itemView);

        thumb = rootView.findViewById(R.id.imgThumb);

        rootView.findViewById(R.id.btnChat).setOnClickListener(this);
        rootView.findViewById(R.id.cardSelector).setOnClickListener(this);
    }

    public void loadChatIcon() {
        LazyPicture drawable = thumb.getLazyPicture();
        if (drawable == null)
            drawable = new LazyPicture();
        // The asset id is read from a string resource and parsed as a long. A non-numeric value
        // throws NumberFormatException.
        drawable.loadImage(Long.parseLong(context.getString(R.string.chatIconId)), 4);
        thumb.setImageDrawable(drawable);
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(context, ChatRoomActivity.class);
        GeneralUtil.startActivityWithTransition(context, intent, v);
    }

}
