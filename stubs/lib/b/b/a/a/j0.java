package b.b.a.a;
/*
 * Stand-in (stubs/lib) for the media player library that the app calls under obfuscated names
 * (b.b.a.a.*, the player, its listener, media sources and data sources). The library is served by
 * no registry; this plain stand-in has only the members the app calls. The player plays through
 * android.media.MediaPlayer: local files and progressive http streams play; a DASH source (t0.h0.f)
 * hands on the media its manifest names. Anything else ends in MediaPlayer's error, which the
 * listeners get.
 */

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.media.watch.AdsItemJournalHolder;
import b.b.a.a.t0.v;

/** The player, with the library's playback states: 1 idle, 2 buffering, 3 ready, 4 ended. */
public class j0 implements a0 {

    private final Context context;
    private final List<a0.c_2> listeners = new CopyOnWriteArrayList<>();
    private final List<AdsItemJournalHolder> analyticsListeners = new CopyOnWriteArrayList<>();
    private MediaPlayer mediaPlayer;
    private SurfaceHolder display;
    private boolean playWhenReady;
    private boolean prepared;
    private int playbackState = 1;
    private long pendingPosition = -1;
    private int bufferedPercent;
    /** The listeners hear the player on the thread that made it, as the library tells them. */
    private final Handler events = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());

    public j0() {
        this(null);
    }

    public j0(Context context) {
        this.context = context == null ? null : context.getApplicationContext();
    }

    public void a(a0.c_2 listener) {
        listeners.add(listener);
    }

    public void a(AdsItemJournalHolder listener) {
        analyticsListeners.add(listener);
    }

    public void b(AdsItemJournalHolder listener) {
        analyticsListeners.remove(listener);
    }

    public void a(b.b.a.a.m0.h attributes, boolean handleAudioFocus) {
    }

    /** Shows the video on the given surface (null: none). */
    public void setDisplay(SurfaceHolder holder) {
        display = holder;
        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(holder);
        }
    }

    public void a(v source) {
        a(source, true, true);
    }

    /** Prepares the source; playback starts once it is ready if play-when-ready is set. */
    public void a(v source, boolean resetPosition, boolean resetState) {
        MediaPlayer player = mediaPlayer();
        player.reset();
        prepared = false;
        if (resetPosition) {
            pendingPosition = -1;
        }
        for (AdsItemJournalHolder listener : analyticsListeners) {
            listener.onPlaybackStarted(new b.b.a.a.l0.c_2.a_2());
        }
        try {
            if (context != null) {
                player.setDataSource(context, source.getUri());
            } else {
                player.setDataSource(source.getUri().toString());
            }
            if (display != null) {
                player.setDisplay(display);
            }
            setState(2);
            player.prepareAsync();
        } catch (Exception e) {
            fail(e);
        }
    }

    private MediaPlayer mediaPlayer() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    prepared = true;
                    if (pendingPosition >= 0) {
                        mp.seekTo((int) pendingPosition);
                        pendingPosition = -1;
                    }
                    if (playWhenReady) {
                        mp.start();
                    }
                    setState(3);
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    setState(4);
                }
            });
            mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(MediaPlayer mp, int percent) {
                    bufferedPercent = percent;
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    fail(new IllegalStateException("MediaPlayer error " + what + "/" + extra));
                    return true;
                }
            });
        }
        return mediaPlayer;
    }

    private void setState(final int state) {
        playbackState = state;
        final boolean ready = playWhenReady;
        tell(new Runnable() {
            @Override
            public void run() {
                for (a0.c_2 listener : listeners) {
                    listener.a(ready, state);
                }
                for (AdsItemJournalHolder listener : analyticsListeners) {
                    listener.a(new b.b.a.a.l0.c_2.a_2(), ready, state);
                }
            }
        });
    }

    /** Posts the event to the thread that made the player, never running it inside the call that caused it. */
    private void tell(Runnable event) {
        events.post(event);
    }

    private void fail(Exception cause) {
        prepared = false;
        playbackState = 1;
        final j error = new j();
        error.initCause(cause);
        tell(new Runnable() {
            @Override
            public void run() {
                for (a0.c_2 listener : listeners) {
                    listener.a(error);
                }
                for (AdsItemJournalHolder listener : analyticsListeners) {
                    listener.a(new b.b.a.a.l0.c_2.a_2(), error);
                }
            }
        });
    }

    /** Releases the player. */
    public void z() {
        c();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public void a(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        if (prepared) {
            if (playWhenReady) {
                mediaPlayer.start();
            } else if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        }
        setState(playbackState);
    }

    public boolean k() {
        return playWhenReady;
    }

    public void a(long position) {
        if (prepared) {
            mediaPlayer.seekTo((int) position);
        } else {
            pendingPosition = position;
        }
    }

    /** Stops playback and drops the source. */
    public void c() {
        boolean hadSource = playbackState != 1;
        if (mediaPlayer != null) {
            mediaPlayer.reset();
        }
        prepared = false;
        bufferedPercent = 0;
        if (hadSource) {
            setState(1);
            for (AdsItemJournalHolder listener : analyticsListeners) {
                listener.onPlaybackStopped(new b.b.a.a.l0.c_2.a_2());
            }
        }
    }

    public int getPlaybackState() {
        return playbackState;
    }

    /** Buffered percentage. */
    public int a() {
        return bufferedPercent;
    }

    /** Position, duration and buffered position in milliseconds. */
    public long u() {
        if (prepared) {
            return mediaPlayer.getCurrentPosition();
        }
        return Math.max(pendingPosition, 0);
    }

    /** The position in the content, the same as u() for a single item. */
    public long g() {
        return u();
    }

    public long q() {
        return prepared ? mediaPlayer.getDuration() : 0;
    }

    public long j() {
        return q() * bufferedPercent / 100;
    }

    /** The index of the playing item. */
    public int y() {
        return 0;
    }

    /** The audio session id. */
    public int x() {
        return mediaPlayer().getAudioSessionId();
    }
}
