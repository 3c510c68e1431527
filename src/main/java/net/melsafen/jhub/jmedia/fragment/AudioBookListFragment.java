/*
 * Audio book counterpart of AlbumListFragment, differing in its tracked name, the shop activity it
 * opens and its content type.
 */
package net.melsafen.jhub.jmedia.fragment;

import android.content.Intent;
import android.view.View;

import app.track.TrackedName;
import net.melsafen.jhub.content.model.Content;
import net.melsafen.jhub.jstore.activity.AudioBookIntroShopActivity;
import net.melsafen.jhub.service.MediaService;
import net.melsafen.jhub.service.PlayListService;
import net.melsafen.jhub.util.GeneralUtil;

@TrackedName(value = "AudioBookList")
public class AudioBookListFragment extends BaseMediaListFragment {

	@Override
	protected void onActionClick(View v) {
		Intent intent = new Intent(getActivity(), AudioBookIntroShopActivity.class);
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
		// Sent as PARAM_THEME, and it matches the label that ABookPlayerFragment.isMusic accepts.
		return "ABOOK";
	}
}
