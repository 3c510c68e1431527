/*
 * Movie variant of the base media list: supplies the content type "MOVIE", opens the movie intro
 * shop screen on the action button, and hands the delete hook to MediaService.
 */
package net.melsafen.jhub.jmedia.fragment;

import android.content.Intent;
import android.view.View;

import app.track.TrackedName;
import net.melsafen.jhub.content.model.Content;
import net.melsafen.jhub.jstore.activity.MovieIntroShopActivity;
import net.melsafen.jhub.service.MediaService;
import net.melsafen.jhub.util.GeneralUtil;

@TrackedName(value = "MovieList")
public class MovieListFragment extends BaseMediaListFragment {

    @Override
    protected void onActionClick(View v) {
        Intent intent = new Intent(getActivity(), MovieIntroShopActivity.class);
        // The same content type string is passed as the theme, so the shop screen opens on movies.
        intent.putExtra("PARAM_THEME", getContentType());
        GeneralUtil.startActivityWithTransition(getActivity(), intent, null);
    }

    @Override
    protected void deleteContent(Content content) {
        MediaService.getInstance().getMovieContentSize(content);
    }

    @Override
    protected String getContentType() {
        return "MOVIE";
    }
}
