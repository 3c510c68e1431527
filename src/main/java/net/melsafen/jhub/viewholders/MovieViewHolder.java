/*
 * Movie card that adds a thumbnail, loads its picture from the bound item, and opens a trailer
 * player when that thumbnail is tapped. It relies on the item and contentType() that the base card
 * keeps after super.bindItem.
 */
package net.melsafen.jhub.viewholders;

import android.content.Intent;
import android.view.View;

import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.jstore.service.ServerUrls;
import net.melsafen.jhub.picture.LazyPicture;
import net.melsafen.jhub.picture.MoviePicture;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.views.MovieThumbView;

public class MovieViewHolder extends ItemCardViewHolder implements View.OnClickListener {

    private MovieThumbView thumbView;

    public MovieViewHolder(View v) {
        super(v);

        thumbView = (MovieThumbView) rootView.findViewById(R.id.loaderPreView);

        thumbView.setOnClickListener(this);
    }

    @Override
    public void bindItem(SonItem item, String theme) {
        // The base bind must run first, because contentType() and item below come from the base
        // class.
        super.bindItem(item, theme);

        thumbView.setContentType(contentType());
        thumbView.setType(2);
        // Reuses the picture already attached to a recycled thumbnail when there is one, instead
        // of allocating a new MoviePicture on each bind.
        LazyPicture image = (thumbView.getLazyPicture() != null) ? thumbView
                .getLazyPicture() : new MoviePicture();
        image.startCategoryLoad(item.getUuid(), contentType(),
                item.getVersionCode(), 1);
        thumbView.setImageDrawable(image);
    }

    @Override
    public void onClick(View v) {
        // The base handling runs for every clicked view; only the thumbnail then adds the trailer
        // launch.
        super.onClick(v);
        if(v.equals(thumbView)) {
            // The trailer URL is built from the item's uuid, version code and the marketId
            // resource.
            String urlLink = ServerUrls.trailerUrl(contentType(), item.getUuid(), item.getVersionCode(), context.getString(R.string.marketId));
            Intent iPlayer = GeneralUtil.createTrailerPlayerIntent(context, urlLink, item.getUuid(), contentType());
            GeneralUtil.startActivityWithTransition(context, iPlayer, v);
        }
    }

}
