package b.b.a.a;
/*
 * Stand-in (stubs/lib) for the media player library that the app calls under obfuscated names
 * (b.b.a.a.*, the player, its listener, media sources and data sources). The library is served by
 * no registry; this plain stand-in has only the members the app calls; the player (j0)
 * plays through android.media.MediaPlayer.
 */

/** Playback speed and pitch. */
public class y {
}
