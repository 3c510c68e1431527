package b.b.a.a.v0;
/*
 * Stand-in (stubs/lib) for the media player library that the app calls under obfuscated names
 * (b.b.a.a.*, the player, its listener, media sources and data sources). The library is served by
 * no registry; this plain stand-in has only the members the app calls; the player (j0)
 * plays through android.media.MediaPlayer.
 */

/** The default track selector. */
public class c_2 extends b.b.a.a.v0.e_2 {

    public c_2() {
    }

    public c_2(b.b.a.a.v0.a_2.a_3 trackSelectionFactory) {
    }

    /** A builder of the selection parameters, starting from the current ones. */
    public e_2 d() {
        return new e_2();
    }

    /** Applies the parameters of the builder. */
    public void a(e_2 parameters) {
    }

    /** Chooses one track of a group: the group's index and the track's index in it. */
    public static class f {

        public final int groupIndex;
        public final int trackIndex;

        public f(int groupIndex, int trackIndex) {
            this.groupIndex = groupIndex;
            this.trackIndex = trackIndex;
        }
    }

    /** Builds selection parameters per renderer. */
    public static class e_2 {

        /** Turns a renderer off or on. */
        public e_2 a(int rendererIndex, boolean disabled) {
            return this;
        }

        /** Forces a choice of tracks on a renderer. */
        public e_2 a(int rendererIndex, b.b.a.a.t0.d0 trackGroups, f override) {
            return this;
        }

        /** Clears the forced choice of a renderer. */
        public e_2 a(int rendererIndex) {
            return this;
        }
    }
}
