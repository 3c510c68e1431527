/*
 * Reuses the trailer player's setup but restores the base resume behaviour: it reads the stored
 * position for uuid on start and deletes it when playback ends.
 */
package net.melsafen.jhub.jstore.player;

import net.melsafen.jhub.jstore.service.AppService;

public class MoviePlayerActivity extends TrailerPlayerActivity {

	@Override
	protected void loadResumePosition() {
		position = AppService.getInstance().getPlayerPosition(uuid);
	}
	
	@Override
	protected void onPlaybackEnded() {
		AppService.getInstance().deletePlayerMeta(uuid);
	}
	
}
