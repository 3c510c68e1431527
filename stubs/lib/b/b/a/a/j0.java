package b.b.a.a;
/*
 * Stand-in (stubs/lib) for the media player library that the app calls under obfuscated names
 * (b.b.a.a.*, the player, its listener, media sources and data sources). The library is served by
 * no registry; this plain stand-in has only the members the app calls and plays nothing: a
 * player stays idle, and listeners are never called.
 */

import app.media.watch.AdsItemJournalHolder;
import b.b.a.a.t0.v;

/** The player: it keeps the play-when-ready flag it is given and stays idle (state 1). */
public class j0 implements a0 {

    private boolean playWhenReady;

    public void a(a0.c_2 listener) {
    }

    public void a(AdsItemJournalHolder listener) {
    }

    public void b(AdsItemJournalHolder listener) {
    }

    public void a(b.b.a.a.m0.h attributes, boolean handleAudioFocus) {
    }

    public void a(v source) {
    }

    public void a(v source, boolean resetPosition, boolean resetState) {
    }

    /** Releases the player. */
    public void z() {
        playWhenReady = false;
    }

    public void a(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    public boolean k() {
        return playWhenReady;
    }

    public void a(long position) {
    }

    public void c() {
        playWhenReady = false;
    }

    public int getPlaybackState() {
        return 1;
    }

    /** Buffered percentage. */
    public int a() {
        return 0;
    }

    /** Position, duration and buffered position in milliseconds. */
    public long u() {
        return 0;
    }

    public long q() {
        return 0;
    }

    public long j() {
        return 0;
    }

    /** The index of the playing item. */
    public int y() {
        return 0;
    }

    /** The audio session id. */
    public int x() {
        return 0;
    }
}
