/*
 * Runs audio playback as an Android started service. Each start intent is queued onto a background
 * HandlerThread and routed by its action string to a PlayerController, which drives the player
 * object, the playlist, the audio effects, a media session and the playback notification.
 * StatusBroadcaster reads state back from the controller and sends app-wide broadcasts, plus
 * widget broadcasts when the widget is enabled. While playing, broadcastUpdate keeps itself
 * running by re-posting updateTask. A phone-state listener pauses playback when a call rings or is
 * off-hook and resumes it once the line is idle again.
 */
package net.melsafen.jhub.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import app.log.LoggerFactory;

import b.b.a.a.a0;
import b.b.a.a.b0;
import b.b.a.a.j0;
import b.b.a.a.k0;
import b.b.a.a.t0.d0;
import app.media.watch.AudioWatchDurationLogger;
import b.b.a.a.y;

import net.melsafen.jhub.AppState;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.content.model.PlaybackState;
import net.melsafen.jhub.util.BroadcastHandler;
import net.melsafen.jhub.util.NotificationUtil;
import net.melsafen.jhub.widgets.JMediaHubWidgetProvider;

/**
 * Each a0.c_2 override on the service passes itself and its arguments to the matching static b0
 * method; the player-facing handling lives in PlayerController.playerListener.
 */
public class PlaybackService extends Service implements a0.c_2 {
    private static LoggerFactory.TagLogger log = LoggerFactory.getInstance().getLogger("PlaybackService");

    /**
     * The same id is used by notify and by every cancel call, so changing it in only one place
     * would leave a notification that can no longer be removed.
     */
    private static final int MUSIC_NOTIFICATION_ID = 5230300;

    /**
     * These strings serve both as intent actions for handleIntent and as broadcast actions, and
     * several also act as Bundle keys (DURATION, POSITION, SEEK_TO), so renaming one changes both
     * the sending and the receiving side.
     */
    public static final String BASS = "net.melsafen.jhub.jmediahub.BASS";
    public static final String BUFFER = "net.melsafen.jhub.jmediahub.BUFFER";
    public static final String BASS_UPDATE = "net.melsafen.jhub.jmediahub.BASS_UPDATE";
    public static final String CLOSE = "net.melsafen.jhub.jmediahub.CLOSE";
    public static final String CLEAR_PLAYER = "net.melsafen.jhub.jmediahub.CLEAR_PLAYER";
    public static final String DISMISS_NOTIFICATION_BY_USER = "net.melsafen.jhub.jmediahub.DISMISS_NOTIFICATION_BY_USER";
    public static final String DOWNLOADED = "net.melsafen.jhub.jmediahub.DOWNLOADED";
    public static final String DURATION = "net.melsafen.jhub.jmediahub.DURATION";
    public static final String EQUALIZED = "net.melsafen.jhub.jmediahub.EQUALIZED";
    public static final String EQUALIZER_BASS = "net.melsafen.jhub.jmediahub.EQUALIZER_BASS";
    public static final String EQ_FALSE = "net.melsafen.jhub.jmediahub.EQ_FALSE";
    public static final String EQ_LEVEL = "net.melsafen.jhub.jmediahub.EQ_LEVEL";
    public static final String EQ_TRUE = "net.melsafen.jhub.jmediahub.EQ_TRUE";
    public static final String EQ_VISIBILITY = "net.melsafen.jhub.jmediahub.EQ_VISIBILITY";
    public static final String IS_PLAYING = "net.melsafen.jhub.jmediahub.IS_PLAYING";
    public static final String NUM_OF_BAND = "net.melsafen.jhub.jmediahub.NUM_OF_BAND";
    public static final String PLAYCURRENT = "net.melsafen.jhub.jmediahub.PLAYCURRENT";
    public static final String PLAY_ALBUM = "net.melsafen.jhub.jmediahub.PLAY_ALBUM";
    public static final String PLAY_ENTRY = "net.melsafen.jhub.jmediahub.PLAY_ENTRY";
    public static final String PLAY_SINGLE = "net.melsafen.jhub.jmediahub.PLAY_SINGLE";
    public static final String PAUSE = "net.melsafen.jhub.jmediahub.PAUSE";
    public static final String PLAYNEXT = "net.melsafen.jhub.jmediahub.PLAYNEXT";
    public static final String PLAYPREVIOUS = "net.melsafen.jhub.jmediahub.PLAYPREVIOUS";
    public static final String POSITION = "net.melsafen.jhub.jmediahub.POSITION";
    public static final String RESUMING = "net.melsafen.jhub.jmediahub.RESUMING";
    public static final String SEEK_TO = "net.melsafen.jhub.jmediahub.SEEK_TO";
    public static final String START = "net.melsafen.jhub.jmediahub.START";
    public static final String STOP = "net.melsafen.jhub.jmediahub.STOP";
    public static final String STOP_CURRENT = "net.melsafen.jhub.jmediahub.STOP_CURRENT";
    public static final String UPDATE = "net.melsafen.jhub.jmediahub.UPDATE";
    public static final String STATUS = "net.melsafen.jhub.jmediahub.STATUS";
    public static final String BACK_30 = "net.melsafen.jhub.jmediahub.BACK_30";
    public static final String REMOVE_NOTIFY = "net.melsafen.jhub.jmediahub.REMOVE_NOTIFY";

    // extras
    public static final String TRACK_INDEX = "net.melsafen.jhub.jmediahub.TRACK_INDEX";
    public static final String TYPE = "net.melsafen.jhub.jmediahub.TYPE";

    public static final String TYPE_PLAY = "state_play";

    /**
     * Assigned in onCreate, so getInstance returns null until the service has been created.
     */
    private static PlaybackService instance = null;
    private ServiceHandler handler;
    private StatusBroadcaster broadcaster;
    private PlayerController controller;

    /**
     * Holds the start id of the message being handled; CLEAR_PLAYER passes it to stopSelfResult,
     * which stops the service only if no newer start request has arrived since.
     */
    private int startId;
    private TelephonyManager telephony;
    /**
     * Set only when a call paused a player that was actually playing, so a track the user had
     * already paused is not restarted when the call ends.
     */
    private boolean pausedByCall = false;
    private Thread workerThread;
    private Looper looper;

    private PhoneStateListener phoneListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    // The resume is posted to the worker handler so that it runs on the same
                    // thread as intent handling.
                    if (pausedByCall) {
                        pausedByCall = false;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // rewind 3 seconds from current position
                                controller.seekTo(Math.max(0, controller.getPosition() - 3000));
                                controller.play();
                            }
                        });
                    }
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                case TelephonyManager.CALL_STATE_RINGING:
                    // Ringing and off-hook share one branch, and a second call-state event while
                    // already paused does nothing because the player is no longer playing.
                    if (controller.isPlayerPlaying()) {
                        controller.pause();
                        pausedByCall = true;
                    }
                    break;
            }
        }
    };

    /**
     * Posted with a delay by broadcastUpdate and the player listener to give periodic progress
     * broadcasts; it is removed on pause, stop and onDestroy.
     */
    private Runnable updateTask = new Runnable() {
        @Override
        public void run() {
            broadcaster.broadcastUpdate();
        }
    };

    /**
     * Runs on the worker looper, so intents are handled one at a time in the order onStartCommand
     * queued them.
     */
    private class ServiceHandler extends Handler {

        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // The id is stored before handling, so CLEAR_PLAYER inside handleIntent sees the id of
            // its own request.
            startId = msg.arg1;
            Intent intent = (Intent) msg.obj;
            if (intent != null) {
                handleIntent(intent);
            }
        }

    }

    /**
     * Intents without an action are ignored, and actions not listed in the switch fall through
     * without effect.
     */
    private void handleIntent(Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }

        final String action = intent.getAction();
        log.debug("handle intent Action: " + intent.getAction());

        switch (action) {
            case STOP_CURRENT:
                controller.stop(true);
                break;
            case PLAY_SINGLE:
            case PLAY_ENTRY:
                // handle like play/pause
                if (controller.isPlayerPlaying()) {
                    controller.pause();
                } else if (controller.isActive()) {
                    controller.resume();
                } else {
                    controller.togglePlayback();
                }
                break;
            case PLAYCURRENT:
            case PLAY_ALBUM:
                // These go straight to togglePlayback, which restarts the current playlist entry
                // unless it is already the loaded and active one.
                controller.togglePlayback();
                break;
            case PLAYNEXT:
                controller.playNext();
                break;
            case PLAYPREVIOUS:
                controller.playPrevious();
                break;
            case STATUS:
                broadcaster.broadcastUpdate();
                break;
            case CLEAR_PLAYER:
                // The service is only stopped while the player is not playing, so a clear request
                // during playback is ignored.
                if (!controller.isPlayerPlaying()) {
                    stopSelfResult(startId);
                }
                break;
            case EQ_TRUE:
                controller.enableEqualizer();
                break;
            case EQ_FALSE:
                controller.disableEqualizer();
                break;
            case EQUALIZER_BASS:
                broadcaster.broadcastEqualizer();
                break;
            case DISMISS_NOTIFICATION_BY_USER:
                // The notification is dismissed first; stop(true) then cancels it again and leaves
                // the foreground state only if playback was running.
                controller.dismissNotification();
                controller.stop(true);
                break;
            case BASS_UPDATE:
                Bundle extras = intent.getExtras();
                // Expects the intent to carry extras with an int "level"; the cast to short keeps
                // only the low 16 bits of that int.
                short level = (short) extras.getInt("level");
                controller.bassBoost.setStrength(level);
                break;
            case BACK_30:
                // Passes an offset of -30000 to seekBy, which adds it to player.u(); nothing
                // happens when the controller is not playing.
                controller.seekBy(-30 * 1000);
                break;
            case SEEK_TO:
                // The seek target is read from an int extra stored under the same key as the
                // action itself, defaulting to 0 when it is absent.
                long to = intent.getIntExtra(SEEK_TO, 0);
                controller.seekTo((int) to);
                break;
        }
    }

    public static PlaybackService getInstance() {
        return instance;
    }

    /**
     * Each override here passes this and its arguments on to the b0 static method of the same
     * shape.
     */
    @Override
    public void a() {
        b0.a(this);
    }

    @Override
    public void a(b.b.a.a.j error) {
        b0.a(this, error);
    }

    @Override
    public void a(k0 timeline, Object manifest, int reason) {
        b0.a(this, timeline, manifest, reason);
    }

    @Override
    public void a(d0 trackGroups, b.b.a.a.v0.h trackSelections) {
        b0.a(this, trackGroups, trackSelections);
    }

    @Override
    public void a(y playbackParameters) {
        b0.a(this, playbackParameters);
    }

    @Override
    public void a(boolean isLoading) {
        b0.a(this, isLoading);
    }

    @Override
    public void a(boolean playWhenReady, int playbackState) {
        b0.a(this, playWhenReady, playbackState);
    }

    @Override
    public void b(int reason) {
        b0.a(this, reason);
    }

    /**
     * Callable from outside the worker thread; it does nothing if onCreate has not created the
     * controller yet.
     */
    public void stopPlayback(boolean removeNotif) {
        if (controller != null) {
            controller.stop(removeNotif);
        }
    }

    public boolean isPlaying() {
        return controller != null && controller.isPlayerPlaying();
    }

    public boolean isActive() {
        // Returns true only when the controller exists, holds a player, and has its own playing
        // flag set.
        return controller != null && controller.player != null && controller.isActive();

    }

    @Override
    public IBinder onBind(Intent arg0) {
        // no bind, just Start/Stop
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        controller = new PlayerController();

        broadcaster = new StatusBroadcaster();

        telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        telephony.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);

        // All intent handling and updateTask runs happen on this thread rather than on the main
        // thread.
        HandlerThread thread = new HandlerThread("PlaybackService:WorkerThread");
        thread.start();

        looper = thread.getLooper();
        handler = new ServiceHandler(looper);
    }

    @Override
    public void onDestroy() {
        // Shutdown order: stop playback (broadcasting STOP), drop pending progress updates, quit
        // the looper, broadcast CLOSE, stop listening to calls, then release the media session.
        super.onDestroy();

        log.warn("Service exiting");

        // stop(true) cancels the notification and calls stopForeground only when playback was
        // running.
        controller.stop(true);

        if (workerThread != null) {
            workerThread.interrupt();
            try {
                workerThread.join(3000L);
            } catch (InterruptedException e) {
                log.debug(e.getMessage());
            }
        }

        // Removing the callback before quitting keeps an already-posted updateTask from sending
        // broadcasts after shutdown has begun.
        handler.removeCallbacks(updateTask);
        looper.quit();

        broadcaster.broadcastClose();

        telephony.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
        controller.mediaSession.release();
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
        b0.b(this, repeatMode);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        Message msg = handler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;
        handler.sendMessage(msg);

        // START_NOT_STICKY asks the system not to recreate the service after it is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // dismissNotification returns true unless cancelling threw, so in normal cases the
        // foreground state is dropped before the service stops itself.
        if (controller.dismissNotification()) {
            stopForeground(true);
        }
        stopSelf();
    }

    /**
     * The playing flag is the controller's own record that a track is loaded, separate from the
     * player's own state as reported by isPlayerPlaying; most controls do nothing while the flag
     * is false.
     */
    public class PlayerController {
        private NotificationManager notificationManager;
        private PlaybackState currentItem;
        private boolean playing = false;
        /**
         * Updated only in the buffering branch of the state callback, and turned into the
         * DOWNLOADED extra by broadcastUpdate.
         */
        private int bufferPercent = 0;
        /**
         * Set when a notification is posted and cleared when it is dismissed; it gates the media
         * session transport callbacks.
         */
        private boolean notificationShown = false;
        private Notification notification;
        private PlayListService playlist;
        private j0 player;
        /**
         * Cleared by startPlayback and set by broadcastUpdate once the position passes a tenth of
         * the duration.
         */
        private boolean paused;

        private AudioWatchDurationLogger watchLogger;
        private Equalizer equalizer;
        private BassBoost bassBoost;
        private MediaSessionCompat mediaSession;
        private PlaybackStateCompat.Builder playbackState;
        private a0.c_2 playerListener = new a0.c_2() {

            @Override
            public void a() {
                log.debug("onSeekProcessed");
            }

            // On a player error the controller skips to the next track, or stops and removes the
            // notification if the playlist is at its last entry.
            @Override
            public void a(b.b.a.a.j error) {
                log.error("onPlayerError onError(" + error.getMessage() + ")");

                if (isLastTrack()) {
                    stop(true);
                } else {
                    playNext();
                }
            }

            @Override
            public void a(k0 timeline, Object manifest, int reason) {
                log.debug("onTimelineChanged");
            }

            @Override
            public void a(d0 trackGroups, b.b.a.a.v0.h trackSelections) {
                // Swaps the watch logger on each call: any previous logger is passed to player.b
                // before a new one, sized from the current item's duration, is passed to player.a,
                // so only one is attached at a time. If the current item cannot be resolved, the
                // old logger stays attached.
                PlaybackState state = resolveCurrentItem();
                if (state != null) {
                    log.debug("setWatchDurationEventLogger -> uuid: " + state.getDuration());
                    if (watchLogger != null) {
                        player.b(watchLogger);
                    }
                    watchLogger = new AudioWatchDurationLogger(state.getDuration(), new b.b.a.a.v0.c_2());
                    player.a(watchLogger);
                }
            }

            @Override
            public void a(y playbackParameters) {
                log.debug("onPlaybackParametersChanged");
            }

            @Override
            public void a(boolean isLoading) {
            }

            @Override
            public void a(boolean playWhenReady, int state) {

                log.debug("onPlayerStateChanged: " + state);
                // The branches are checked in order: state 4 with playWhenReady, then state 2
                // whatever playWhenReady is, then any other state with playWhenReady, and finally
                // the pause branch. For example, state 2 with playWhenReady false lands in the
                // buffering branch, not the pause branch.
                if (state == 4 && playWhenReady) {
                    log.warn("onComplete");
                    // At the end of a track the controller advances, or stops with the
                    // notification removed after the last playlist entry.
                    if (playing) {
                        if (!playlist.isLast()) {
                            playNext();
                        } else {
                            stop(true);
                        }
                    }

                } else if (state == 2) {
                    log.info("onBuffering(" + player.a() + ")");
                    if (playing) {
                        // Only recorded while the controller is playing, so a value read after
                        // stop is ignored.
                        bufferPercent = player.a();

                        broadcaster.broadcastUpdate();
                        playbackState.setState(PlaybackStateCompat.STATE_BUFFERING,
                                player.u(), 1);
                    }
                } else if (playWhenReady) {
                    log.debug("play");
                    if (playing) {
                        // Starts the periodic progress chain that updateTask and broadcastUpdate
                        // keep going while playing.
                        handler.postDelayed(updateTask, 700);
                        broadcaster.broadcastUpdate();
                        playbackState.setState(PlaybackStateCompat.STATE_PLAYING,
                                player.u(), 1);

                    }
                } else {
                    log.debug("pause");
                    if (playing) {
                        broadcaster.broadcastPause();
                        playbackState.setState(PlaybackStateCompat.STATE_PAUSED,
                                player.u(), 1);
                        broadcaster.broadcastUpdate();
                        handler.removeCallbacks(updateTask);
                    }
                }

                // The notification is rebuilt after every state change while the playing flag is
                // set, using the builder state just set above.
                if (isActive()) {

                    showNotification();
                }
                // The session state is published after every callback, even when none of the
                // branches changed the builder.
                mediaSession.setPlaybackState(playbackState.build());
            }

            @Override
            public void b(int reason) {
                log.debug("onPositionDiscontinuity: " + reason);
            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {
                log.debug("onRepeatModeChanged: " + repeatMode);
            }
        };

        PlayerController() {
            notificationManager = NotificationUtil.notificationManager();
            playlist = PlayListService.getInstance();
            // The player and both audio effects come from AudioEffects rather than being created
            // here; the listener is registered before the audio attributes are applied.
            player = AudioEffects.getAppComponent();
            b.b.a.a.m0.h.b_2 audioAttributions = new b.b.a.a.m0.h.b_2();
            audioAttributions.b(1);
            audioAttributions.a(2);

            player.a(playerListener);
            player.a(audioAttributions.a(), true);
            equalizer = AudioEffects.getEqualizer();
            bassBoost = AudioEffects.getBassBoost();

            mediaSession = new MediaSessionCompat(JHubApp.me, PlayerController.class.getSimpleName());
            // The flags declare that the session takes transport controls and media buttons, which
            // MySessionCallback then handles.
            mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS |
                    MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS);

            mediaSession.setMediaButtonReceiver(null);


            // Only play, pause, play/pause and skip actions are advertised, so controllers are not
            // offered seek or stop.
            playbackState = new PlaybackStateCompat.Builder()
                    .setActions(PlaybackStateCompat.ACTION_PLAY |
                            PlaybackStateCompat.ACTION_PAUSE |
                            PlaybackStateCompat.ACTION_PLAY_PAUSE |
                            PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS |
                            PlaybackStateCompat.ACTION_SKIP_TO_NEXT);

            mediaSession.setPlaybackState(playbackState.build());
            mediaSession.setCallback(new MySessionCallback());
            // The session is active from construction; dismissNotification deactivates it and
            // showNotification reactivates it.
            mediaSession.setActive(true);
        }

        /**
         * Adds amount to player.u() without clamping: at 45000 an offset of -30000 passes 15000 to
         * player.a.
         */
        private void seekBy(int amount) {
            if (playing) {
                player.a(player.u() + amount);
            }
        }

        private void seekTo(int amount) {
            if (playing) {
                player.a(amount);
            }
        }

        /**
         * The player is only touched when the playing flag is set, but the STOP broadcast is sent
         * every time. startPlayback calls stop(false) so the notification stays in place during a
         * track change.
         */
        private void stop(boolean removeNotification) {
            log.debug("stop");

            if (playing) {
                playing = false;
                player.c();
                player.getPlaybackState();

                if (removeNotification && notificationManager != null) {
                    notificationManager.cancel(MUSIC_NOTIFICATION_ID);
                    stopForeground(true);
                }

                handler.removeCallbacks(updateTask);
            }

            broadcaster.broadcastStop(removeNotification);
        }

        /**
         * Cancels the playback notification and deactivates the media session.
         */
        private boolean dismissNotification() {
            // Returns true even when no notification was ever built; false is returned only when
            // cancelling throws.
            try {
                if (notification != null) {
                    notificationManager.cancel(MUSIC_NOTIFICATION_ID);

                    mediaSession.setActive(false);
                    notificationShown = false;
                }

                return true;
            } catch (Exception e) {
                log.debug("error setNotification(): " + e.getMessage());
            }
            return false;
        }

        /**
         * Pairs the playlist's current list index with player.y(); any exception yields null,
         * which the track callback treats as nothing to log.
         */
        private PlaybackState resolveCurrentItem() {
            try {
                int currentWindowIndex = player.y();
                int listIndex = playlist.getCurrentPlaylistIndex();
                return playlist.getItem(listIndex, currentWindowIndex);
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * Returns 0 while the playing flag is clear, which makes the call-end rewind seek to 0 in
         * that case.
         */
        private int getPosition() {
            if (playing) {
                return (int) player.u();
            }
            return 0;
        }

        private boolean isLastTrack() {
            return PlayListService.getInstance().isLast();
        }

        private boolean isPlayerPlaying() {
            return player != null && player.k();
        }

        /**
         * Reflects the controller's playing flag, not whether the player is producing sound.
         */
        private boolean isActive() {
            return playing;
        }

        private void pause() {
            log.debug("pause");
            if (playing) {
                player.a(false);
                player.getPlaybackState();
                broadcaster.broadcastPause();
            }
        }

        /**
         * When not yet playing, this delegates to startPlayback, which sets the flag and calls
         * play again, so the recursion stops after one level. The first branch broadcasts START
         * with RESUMING false and marks the current item active.
         */
        private void play() {
            if (playing) {
                player.a(true);
                player.getPlaybackState();
                broadcaster.broadcastResume(false);
                currentItem.setActive(true);
            } else {
                startPlayback();
            }
        }

        private void togglePlayback() {
            // The pause or play toggle is used only when the loaded item equals the playlist's
            // current state, is marked active, and the playing flag is set; any other case reloads
            // from the playlist.
            if (currentItem != null &&
                    currentItem.equals(playlist.getCurrentState())) {
                if (!currentItem.equals(playlist.getCurrentState())) {
                    return;
                }
                if (currentItem.isActive() && playing) {
                    if (isPlayerPlaying()) {
                        pause();
                    } else {
                        play();
                    }
                    return;
                }
            }
            startPlayback();
        }

        private void playNext() {
            // There is no wrap-around: at the last entry (or first, for playPrevious) the call
            // does nothing.
            if (player != null && playlist != null && !playlist.isLast()) {
                playlist.next();
                startPlayback();
            }
        }

        private void playPrevious() {
            if (player != null && playlist != null && !playlist.isFirst()) {
                playlist.previous();
                startPlayback();
            }
        }

        private void startPlayback() {
            try {
                // Stopping first clears the old flag and broadcasts STOP without removing the
                // notification. The flag is then set before play() so play takes its resume branch
                // instead of calling back into startPlayback.
                stop(false);
                paused = false;
                playing = true;

                // Captured before loading so that togglePlayback can compare later requests
                // against this entry.
                currentItem = playlist.getCurrentState();
                try {
                    player.a(PlayListService.getInstance().getCurrentUri());
                    play();
                } catch (Exception e) {
                    // If loading or starting the URI throws, playback is stopped with the
                    // notification removed, so the flag set above does not stay true.
                    stop(true);
                    log.error(e.getMessage());
                }


            } catch (Exception e) {
                log.error(e.getMessage());
            }
        }

        /**
         * Differs from play by broadcasting RESUMING true and by leaving the current item's active
         * mark unchanged.
         */
        private void resume() {
            log.debug("resume");
            if (playing) {
                player.a(true);
                player.getPlaybackState();
                broadcaster.broadcastResume(true);
            }
        }

        private void showNotification() {
            try {
                // Built from the current builder state and the session; if the helper returns
                // null, nothing is posted and notificationShown keeps its previous value.
                notification = NotificationUtil.buildPlaybackNotification(playbackState.build(), mediaSession);
                if (notification != null) {
                    notificationManager.notify(MUSIC_NOTIFICATION_ID, notification);
                    mediaSession.setActive(true);
                    notificationShown = true;
                }
            } catch (Exception e) {
                log.debug("error setNotification(): " + e.getMessage());
            }


        }

        /**
         * The equalizer and the bass boost are always switched together.
         */
        void disableEqualizer() {
            equalizer.setEnabled(false);
            bassBoost.setEnabled(false);
        }

        public void setPaused(boolean paused) {
            this.paused = paused;
        }

        void enableEqualizer() {
            equalizer.setEnabled(true);
            bassBoost.setEnabled(true);
        }

        public boolean isPaused() {
            return paused;
        }

        /**
         * Transport callbacks act only when a notification is shown or the app was running at the
         * last media button event.
         */
        private class MySessionCallback extends MediaSessionCompat.Callback {

            private LoggerFactory.TagLogger log = LoggerFactory.getInstance().getLogger("MySessionCallback");
            private boolean appRunning;
            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                log.debug("isRunApplication: " + AppState.getInstance().isAppRunning());
                log.debug("isMusicNotificationVisible: " + notificationShown);
                // appRunning is only refreshed here, so callbacks that arrive without a button
                // event use the last recorded value, starting from false.
                appRunning = AppState.getInstance().isAppRunning();

                return super.onMediaButtonEvent(mediaButtonEvent);
            }

            @Override
            public void onPlay() {
                if (notificationShown || appRunning) {
                    play();
                }
            }

            @Override
            public void onPause() {
                if (notificationShown || appRunning) {
                    pause();
                }
            }

            @Override
            public void onSkipToNext() {
                if (notificationShown || appRunning) {
                    playNext();
                }
            }

            @Override
            public void onSkipToPrevious() {
                if (notificationShown || appRunning) {
                    playPrevious();
                }
            }
        }

    }

    /**
     * Holds the last duration and position read by broadcastUpdate or broadcastPause.
     */
    public class StatusBroadcaster {
        // player position
        private int duration;
        private int position;


        public void broadcastUpdate() {
            try {

                // A playlist read failure here lands in the catch block, which still schedules the
                // next update.
                int index = controller.playlist.getCurrentItemIndex();

                boolean playing = isPlaying();

                if (controller.isActive() && controller.player != null) {
                    duration = (int) controller.player.q();
                    position = (int) controller.player.u();
                    final int buffer = (int) controller.player.j();

                    // Integer division sets the threshold: with a duration of 200000 the flag
                    // flips once the position exceeds 20000, and it is never cleared here.
                    if ((!controller.isPaused()) && (position > duration / 10)) {
                        controller.setPaused(true);
                    }

                    Bundle extras = new Bundle();
                    extras.putInt(DURATION, duration);
                    // Scales the duration by the buffer percentage: 200000 at 40 percent gives
                    // 80000.
                    extras.putInt(DOWNLOADED, (int) (duration * (controller.bufferPercent / 100.0)));
                    extras.putInt(POSITION, position);
                    extras.putInt(BUFFER, buffer);
                    extras.putBoolean(IS_PLAYING, playing);
                    extras.putString(TYPE, TYPE_PLAY);
                    extras.putInt(TRACK_INDEX, index);

                    BroadcastHandler.sendBroadcastWithExtras(UPDATE, extras);

                    // The widget receives only duration, position and the playing state, sent as
                    // an explicit broadcast to the provider class.
                    if (JMediaHubWidgetProvider.enabled) {
                        Intent widgetIntent = new Intent(PlaybackService.this, JMediaHubWidgetProvider.class);
                        widgetIntent.setAction(UPDATE);
                        widgetIntent.putExtra(DURATION, duration);
                        widgetIntent.putExtra(POSITION, position);
                        widgetIntent.putExtra(IS_PLAYING, playing);
                        BroadcastHandler.sendPackageBroadcast(widgetIntent);
                    }

                } else {
                    // When nothing is active, listeners still get an UPDATE with IS_PLAYING false
                    // and the track index so they can reset their view.
                    Bundle extras = new Bundle();
                    extras.putBoolean(IS_PLAYING, false);
                    extras.putInt(TRACK_INDEX, index);

                    BroadcastHandler.sendBroadcastWithExtras(UPDATE, extras);
                }

                // The chain continues every 900 only while the player reports playing; a pause or
                // stop lets it lapse.
                if (playing) {
                    handler.postDelayed(updateTask, 900);
                }

            } catch (Exception e) {
                // A failed update still schedules the next one, so a passing error does not end
                // the progress chain.
                handler.postDelayed(updateTask, 900);
                log.debug("error update(): " + e.getMessage());
            }
        }

        /**
         * scheduleNext is only forwarded as the RESUMING extra: play passes false and resume
         * passes true. The widget gets a bare START with no extras.
         */
        public void broadcastResume(boolean scheduleNext) {
            try {
                int index = controller.playlist.getCurrentItemIndex();

                if (controller.player != null && controller.isActive()) {
                    int duration = (int) controller.player.q();
                    int position = (int) controller.player.u();

                    Bundle extras = new Bundle();
                    extras.putInt(DURATION, duration);
                    extras.putInt(POSITION, position);
                    extras.putBoolean(RESUMING, scheduleNext);
                    extras.putInt(TRACK_INDEX, index);

                    BroadcastHandler.sendBroadcastWithExtras(START, extras);

                    if (JMediaHubWidgetProvider.enabled) {
                        Intent intent = new Intent(PlaybackService.this, JMediaHubWidgetProvider.class);
                        intent.setAction(START);
                        BroadcastHandler.sendPackageBroadcast(intent);
                    }

                } else {
                    Bundle extras = new Bundle();
                    extras.putBoolean(IS_PLAYING, false);
                    extras.putInt(TRACK_INDEX, index);

                    BroadcastHandler.sendBroadcastWithExtras(UPDATE, extras);
                }
            } catch (Exception e) {
                log.debug("error resuming(): " + e.getMessage());
            }
        }

        private void broadcastStop(boolean removeNotify) {
            try {
                int index = controller.playlist.getCurrentItemIndex();

                // STOP is sent whenever a player exists, whether or not playback was running; the
                // UPDATE fallback covers a missing player.
                if (controller.player != null) {
                    Bundle extras = new Bundle();
                    extras.putInt(TRACK_INDEX, index);
                    extras.putBoolean(REMOVE_NOTIFY, removeNotify);

                    BroadcastHandler.sendBroadcastWithExtras(STOP, extras);

                    if (JMediaHubWidgetProvider.enabled) {
                        Intent intent = new Intent(PlaybackService.this, JMediaHubWidgetProvider.class);
                        intent.setAction(STOP);
                        BroadcastHandler.sendPackageBroadcast(intent);
                    }

                } else {
                    Bundle extras = new Bundle();
                    extras.putBoolean(IS_PLAYING, false);
                    extras.putInt(TRACK_INDEX, index);

                    BroadcastHandler.sendBroadcastWithExtras(UPDATE, extras);
                }

            } catch (Exception e) {
                log.debug("error stopped(): " + e.getMessage());
            }
        }

        private void broadcastPause() {
            try {
                int index = controller.playlist.getCurrentItemIndex();
                Bundle extras;
                String action;

                // Sends PAUSE with position data while the controller is active; otherwise it
                // falls back to the same not-playing UPDATE as the other broadcasts.
                if (controller.player != null && controller.isActive()) {
                    duration = (int) controller.player.q();
                    position = (int) controller.player.u();
                    extras = new Bundle();
                    extras.putInt(DURATION, duration);
                    extras.putInt(POSITION, position);
                    extras.putInt(TRACK_INDEX, index);

                    action = PAUSE;
                } else {
                    extras = new Bundle();
                    extras.putBoolean(IS_PLAYING, false);
                    extras.putInt(TRACK_INDEX, index);

                    action = UPDATE;
                }
                BroadcastHandler.sendBroadcastWithExtras(action, extras);
            } catch (Exception e) {
                log.debug("error paused(): " + e.getMessage());
            }
        }

        private void broadcastEqualizer() {
            try {
                Bundle extras = new Bundle();
                // Each band level goes under its own key, EQ_LEVEL plus "-" plus the band index,
                // so five bands produce keys ending in -0 through -4, with NUM_OF_BAND telling
                // receivers how many to read.
                extras.putShort(NUM_OF_BAND, (controller.equalizer.getNumberOfBands()));

                for (short i = 0; i < controller.equalizer.getNumberOfBands(); i++) {
                    extras.putShort(EQ_LEVEL + "-" + i, (controller.equalizer.getBandLevel(i)));
                }
                extras.putShort(BASS, (controller.bassBoost.getRoundedStrength()));
                extras.putBoolean(EQ_VISIBILITY, (controller.equalizer.getEnabled()));

                BroadcastHandler.sendBroadcastWithExtras(EQUALIZED, extras);
            } catch (Exception e) {
                log.debug("error equalized(): " + e.getMessage());
            }
        }

        private void broadcastClose() {
            // Sent from onDestroy with no extras, after playback has been stopped.
            BroadcastHandler.sendBroadcast(CLOSE);
        }
    }

}
