/*
 * Music flavour of the media list: the action button opens the music intro shop themed by the
 * content type, and deleting goes through the playlist and media services.
 */
package net.melsafen.jhub.jmedia.fragment;

import android.content.Intent;
import android.view.View;

import app.track.TrackedName;
import net.melsafen.jhub.content.model.Content;
import net.melsafen.jhub.jstore.activity.MusicIntroShopActivity;
import net.melsafen.jhub.service.MediaService;
import net.melsafen.jhub.service.PlayListService;
import net.melsafen.jhub.util.GeneralUtil;

@TrackedName(value = "AlbumList")
public class AlbumListFragment extends BaseMediaListFragment {

	@Override
	protected void onActionClick(View v) {
		Intent intent = new Intent(getActivity(), MusicIntroShopActivity.class);
		intent.putExtra("PARAM_THEME", getContentType());
		GeneralUtil.startActivityWithTransition(getActivity(), intent, v);
	}

	@Override
	protected void deleteContent(Content content) {
		// Takes the content out of the playlists, then deletes it (getContentSize returns the bytes freed).
		PlayListService.getInstance().removeContent(content);
		MediaService.getInstance().getContentSize(content);
	}

	@Override
	protected String getContentType() {
		// onActionClick passes this as PARAM_THEME; AudioBookListFragment returns "ABOOK" instead.
		return "MUSIC";
	}
}
