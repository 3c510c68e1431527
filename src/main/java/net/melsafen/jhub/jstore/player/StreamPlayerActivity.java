/*
 * Plays the intent's uri with a player built once using the shared buffer sizes. A listener
 * derived from WatchDurationLogger gets uuid and the selector. Each track callback reloads
 * QualityManager's option lists, and reaching playback state 4 runs onPlaybackEnded and closes the
 * activity.
 */
package net.melsafen.jhub.jstore.player;

import android.os.Bundle;
import android.widget.Toast;

import b.b.a.a.g;
import b.b.a.a.i;
import b.b.a.a.l;
import b.b.a.a.m0.h;
import b.b.a.a.t0.d0;
import b.b.a.a.t0.h0.f;
import b.b.a.a.t0.w;
import b.b.a.a.v0.e_2;
import b.b.a.a.w0.p;
import b.b.a.a.w0.r;
import app.media.watch.h0;
import app.media.watch.WatchDurationLogger;

import net.melsafen.jhub.R;
import net.melsafen.jhub.views.ToastUtils;

public class StreamPlayerActivity extends BasePlayerActivity {
    
	@Override
	protected int getLayoutId() {
		return R.layout.play_stream;
	}
	
	@Override
	protected void initPlayer() {
		// Built only once. Later calls, such as from the base d() hook, go straight to the
		// position step and hand mediaSource to the player again.
		if (player == null) {
			p bandwidthMeter = new p();
			b.b.a.a.v0.a_2.a_3 videoTrackSelectionFactory = new b.b.a.a.v0.a_2.a_3(bandwidthMeter);
			trackSelector = new b.b.a.a.v0.c_2(videoTrackSelectionFactory);
			
			g.a_2 loadControlBuilder = new g.a_2();
			loadControlBuilder.a(MIN_BUFFER, MAX_BUFFER, MIN_START_BUFFER, MIN_REBUFFER);
			
			i renderersFactory = new i(StreamPlayerActivity.this);
			player = l.a(this, renderersFactory, trackSelector, loadControlBuilder.a());
			
			r dataSourceFactory = new r(this, h0.a(this, getString(R.string.app_name)), bandwidthMeter);
			
			f.d_2 mediaSourceFactory = new f.d_2(new b.b.a.a.t0.h0.i.a_2(dataSourceFactory), dataSourceFactory);
			
			mediaSource = mediaSourceFactory.a(uri);
			
			h.b_2 builder = new h.b_2();
			builder.b(1);
			builder.a(3);
			h parameters = builder.a();
			player.a(parameters, true);
			player.a(true);
			player.a(new StreamEventListener(uuid, trackSelector));
			playerView.setPlayer(player);
		}
		
		// position is non-null only when the base class loaded a stored value for uuid.
		if (position != null) {
			player.a(position.longValue());
		}
		
		player.a(mediaSource, false, false);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Runs after super.onCreate, so the player has already been built when the toast appears.
		ToastUtils.makeText(this, getString(R.string.quality_depend_on_bandwidth), Toast.LENGTH_SHORT).show();
	}
	
	private class StreamEventListener extends WatchDurationLogger {
		
		public StreamEventListener(Long uuid, e_2 selector) {
			super(uuid, selector);
		}

		@Override
		public void a(b.b.a.a.l0.c_2.a_2 eventTime, d0 trackGroups, b.b.a.a.v0.h trackSelections) {
			super.a(eventTime, trackGroups, trackSelections);
			
			// Reloads on every callback of this kind, so QualityManager's options follow the
			// latest mapping of this activity's selector.
			QualityManager.getInstance().loadTracks(trackSelector);
			
			if (player != null) {
				// Hands the player, through a(long), one less than the value its u() returns, each
				// time this callback fires while a player exists.
				player.a(player.u() - 1);
			}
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
		
	    @Override
		public void a(b.b.a.a.l0.c_2.a_2 eventTime, w.c_2 info) {
			super.a(eventTime, info);
			
			// Type 1 passes info.b to playerView.a and type 2 passes it to playerView.b. Any other
			// type is ignored.
			switch (info.a) {
			case 1: // audio
				playerView.a(info.b);
				break;
			case 2: // video
                playerView.b(info.b);
                break;
			}
		}
		
	}
	
}
