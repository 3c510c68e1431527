/*
 * Holds the views of a book list row: title, author, thumbnail, download area and content area,
 * each looked up once in the constructor. Clicks on the card selector go to this holder, the
 * checkbox row is always hidden, and setBookItems stores the bound BookItems.
 */
package net.melsafen.jhub.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.melsafen.jhub.R;
import net.melsafen.jhub.jbook.adapter.BookItems;
import net.melsafen.jhub.views.ThumbView;

public class BookItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {


    public View contentView;
    public ThumbView thumbView;
    public LinearLayout downloadLayout;
    public TextView titleView, authorView;
    public BookItems bookItems;


    public BookItemHolder(View v) {
        super(v);
        titleView = (TextView) v.findViewById(R.id.textTitle);
        authorView = (TextView) v.findViewById(R.id.textAuthor);
        downloadLayout = (LinearLayout) v.findViewById(R.id.linear_download);
        thumbView = (ThumbView) v.findViewById(R.id.imgThumb);
        contentView = v.findViewById(R.id.linear_content);
        v.findViewById(R.id.cardSelector).setOnClickListener(this);
        v.findViewById(R.id.checkbox_linear).setVisibility(View.GONE);

    }

    @Override
    public void onClick(View view) {

    }

    public void setBookItems(BookItems bookItems) {
        this.bookItems = bookItems;
    }
}
