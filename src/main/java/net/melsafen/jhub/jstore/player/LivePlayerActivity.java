/*
 * Plays a live DASH stream whose address comes from the link in the launching intent.
 * readIntentData turns a jhub, http or https link into an .mpd address under the liveDashHost
 * string, and it closes the screen with a toast on any bad link. initPlayer builds the player
 * once, passing one bandwidth meter to both track selection and the data source, and then hands
 * the player the media source on every call. PlaybackListener retries after errors, reloads
 * QualityManager's tracks when the tracks change, and closes the screen when playback state 4 is
 * reported.
 */
package net.melsafen.jhub.jstore.player;

import android.net.Uri;
import android.os.Handler;
import android.widget.Toast;

import b.b.a.a.g;
import b.b.a.a.i;
import b.b.a.a.j;
import b.b.a.a.l;
import b.b.a.a.m0.h;
import b.b.a.a.t0.d0;
import b.b.a.a.t0.h0.f;
import b.b.a.a.w0.p;
import b.b.a.a.w0.r;
import app.media.watch.h0;
import app.media.watch.m;

import net.melsafen.jhub.R;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.views.ToastUtils;

public class LivePlayerActivity extends BasePlayerActivity {

    /**
     * Shows the invalid-parameters toast and finishes the activity. Callers return right after it,
     * because the screen is already closing.
     */
    private void showInvalidParameters() {
        ToastUtils.makeText(LivePlayerActivity.this, getString(R.string.invalid_parameters), Toast.LENGTH_SHORT).show();
        LivePlayerActivity.this.finish();
    }

    private void readIntentData() {
        try {
            // Any exception in this block, such as a link with no scheme or too few path segments,
            // lands in the catch and closes the screen the same way.
            Uri uri = GeneralUtil.cleanUri(this.getIntent().getData());
            if (uri != null) {
                String scheme = uri.getScheme();
                String file = null;
                if (scheme.equalsIgnoreCase("jhub"))
                    file = uri.getPathSegments().get(0);
                else if (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))
                    file = uri.getPathSegments().get(1);
                // Any scheme other than jhub, http or https leaves file null and reaches this
                // branch.
                if (file == null) {
                    showInvalidParameters();
                    return;
                }
                // The file name is appended with no separator, so the liveDashHost string must
                // supply any trailing slash. For example, abc becomes that host string followed by
                // abc.mpd.
                this.uri = Uri.parse(getString(R.string.liveDashHost) + file + ".mpd");

            } else {
                showInvalidParameters();
            }
        } catch (Exception e) {
            showInvalidParameters();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.play_live;
    }

    protected void initControls() {
        // Do Nothing
    }

    @Override
    protected void initPlayer() {
        // The player is built only on the first call. Later calls skip straight to handing the
        // stored media source to the existing player.
        if (player == null) {
            readIntentData();
            // An invalid link has already finished the screen, so no player is built for it.
            if (isFinishing())
                return;
            // This one meter instance is passed to both the track selection factory and the data
            // source factory below, so both receive the same object.
            p bandwidthMeter = new p();

            b.b.a.a.v0.a_2.a_3 videoTrackSelectionFactory =
                    new b.b.a.a.v0.a_2.a_3(bandwidthMeter);
            trackSelector = new b.b.a.a.v0.c_2(videoTrackSelectionFactory);

            g.a_2 loadControl = new g.a_2();

            loadControl.a(15000, 50000, 1000, 2000);

            player = l.a(this,
                    new i(this), trackSelector, loadControl.a());

            // The data source factory gets a string built from the app name. The same factory
            // feeds both arguments of the media source builder, which is bound to the uri read
            // from the intent.
            r dashDataSourceFactory = new r(this,
                    h0.a(this, this.getString(R.string.app_name)), bandwidthMeter);
            mediaSource = new f.d_2(
                    new b.b.a.a.t0.h0.i.a_2(dashDataSourceFactory), dashDataSourceFactory).a(uri);
            h.b_2 build = new h.b_2();
            build.b(1);
            build.a(3);
            h complexityOptions = build.a();
            player.a(complexityOptions, true);
            player.a(true);
            // The listener gets the same trackSelector that the activity keeps and that
            // QualityManager later reads.
            player.a(new PlaybackListener(trackSelector));
            playerView.setPlayer(player);
        }
        // Runs on every call, including when the player already existed, so the player is given
        // the media source again each time.
        player.a(mediaSource, false, false);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Playback resumes each time the screen returns to the foreground, after the base class
        // has done its own onResume work.
        resumePlayback();
    }

    /**
     * Each of the three overrides calls the base handler first and then adds this screen's
     * reaction.
     */
    private class PlaybackListener extends m {

        public PlaybackListener(b.b.a.a.v0.e_2 trackSelector) {
            super(trackSelector);
        }

        @Override
        public void a(b.b.a.a.l0.c_2.a_2 eventTime, j error) {
            // new Handler() binds to the calling thread's looper. Each further error schedules
            // another retry after 800 ms, so retries go on while the screen lives.
            super.a(eventTime, error);

            // retry shortly after a playback error
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!LivePlayerActivity.this.isDestroyed())
                        LivePlayerActivity.this.d();
                }
            }, 800L);
        }

        @Override
        public void a(b.b.a.a.l0.c_2.a_2 eventTime,
                           d0 trackGroups, b.b.a.a.v0.h trackSelections) {
            // After the base handling, the track list in QualityManager is rebuilt from this
            // activity's track selector, so the quality choices match the tracks now available.
            super.a(eventTime, trackGroups, trackSelections);
            QualityManager.getInstance().loadTracks(LivePlayerActivity.this.trackSelector);
        }

        @Override
        public void a(b.b.a.a.l0.c_2.a_2 eventTime,
                           boolean playWhenReady, int playbackState) {
            super.a(eventTime, playWhenReady, playbackState);
            // 4: playback ended
            if (playbackState == 4) {
                LivePlayerActivity.this.finish();
            }
        }

    }
}
