/*
 * Plays the uri from the beginning each time: loadResumePosition clears position and
 * onPlaybackEnded does nothing, so this class never reads or removes a stored position. initPlayer
 * builds the player once with the shared buffer sizes and a media source from the uri. Its
 * listener closes the activity when the playback state reaches 4.
 */
package net.melsafen.jhub.jstore.player;

import b.b.a.a.g;
import b.b.a.a.i;
import b.b.a.a.l;
import b.b.a.a.m0.h;
import b.b.a.a.t0.t;
import b.b.a.a.v0.e_2;
import b.b.a.a.w0.p;
import b.b.a.a.w0.r;
import app.media.watch.h0;
import app.media.watch.m;

import net.melsafen.jhub.R;

public class TrailerPlayerActivity extends BasePlayerActivity {
	
	@Override
	protected int getLayoutId() {
		return R.layout.play_trailer;
	}
    
	@Override
    protected void loadResumePosition() {
		// MoviePlayerActivity overrides this to read the stored position again.
		position = null;
	}
	
	@Override
	protected void initPlayer() {
		if (player == null) {
			p bandwidthMeter = new p();
			b.b.a.a.v0.a_2.a_3 trackSelectionFactory = new b.b.a.a.v0.a_2.a_3(bandwidthMeter);
			trackSelector = new b.b.a.a.v0.c_2(trackSelectionFactory);
			
			g.a_2 loadControlBuilder = new g.a_2();
			loadControlBuilder.a(MIN_BUFFER, MAX_BUFFER, MIN_START_BUFFER, MIN_REBUFFER);
			
			i renderersFactory = new i(TrailerPlayerActivity.this);
			player = l.a(this, renderersFactory, trackSelector, loadControlBuilder.a());
			
			r dataSourceFactory = new r(this, h0.a(this, getString(R.string.app_name)), bandwidthMeter);
			
			t.b_2 mediaSourceFactory = new t.b_2(new r(this, dataSourceFactory));
			
			mediaSource = mediaSourceFactory.a(uri);
			
			h.b_2 builder = new h.b_2();
			builder.b(1);
			builder.a(3);
			h parameters = builder.a();
			player.a(parameters, true);
			player.a(true);
			player.a(new TrailerEventListener(trackSelector));
			playerView.setPlayer(player);
		}
		
		// Null here unless a subclass loads a value, as MoviePlayerActivity does.
		if (position != null) {
			player.a(position.longValue());
		}
		
		player.a(mediaSource, false, false);
	}
	
	/**
	 * Left empty so that reaching the end removes nothing; MoviePlayerActivity puts the deletion
	 * back.
	 */
	@Override
	protected void onPlaybackEnded() {
		
    }
	
	/**
	 * Unlike the stream listener, it gets no uuid and does not reload QualityManager's options.
	 */
	private class TrailerEventListener extends m {
		
		public TrailerEventListener(e_2 selector) {
			super(selector);
		}

		@Override
		public void a(b.b.a.a.l0.c_2.a_2 eventTime, boolean playWhenReady, int playbackState) {
			super.a(eventTime, playWhenReady, playbackState);
			
			// 4: playback ended
			if (playbackState == 4) {
				onPlaybackEnded();
				finish();
			}
		}
		
	}
	
}
