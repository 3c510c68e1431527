package b.b.a.a.t0;
/*
 * Stand-in (stubs/lib) for the media player library that the app calls under obfuscated names
 * (b.b.a.a.*, the player, its listener, media sources and data sources). The library is served by
 * no registry; this plain stand-in has only the members the app calls; the player (j0)
 * plays through android.media.MediaPlayer.
 */

/** The track groups of a media source. */
public class d0 {

    /** How many groups there are. */
    public final int a;
    private final c0[] groups;

    public d0(c0... groups) {
        this.groups = groups;
        this.a = groups.length;
    }

    public c0 a(int index) {
        return groups[index];
    }
}
