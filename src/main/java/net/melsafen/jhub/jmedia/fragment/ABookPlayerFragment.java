/*
 * Player fragment whose isMusic accepts only playback states labelled "ABOOK", the string
 * AudioBookListFragment also returns as its content type.
 */
package net.melsafen.jhub.jmedia.fragment;

import app.log.LoggerFactory;
import app.track.TrackedName;
import net.melsafen.jhub.content.model.PlaybackState;

@TrackedName(value = "ABookPlayer")
public class ABookPlayerFragment extends PlayerFragment {
	static {
		LoggerFactory.getInstance().getLogger("ABookPlayerFragment");
	}

	@Override
	public boolean isMusic(PlaybackState state) {
		return state.getLabel().equals("ABOOK");
	}
}
