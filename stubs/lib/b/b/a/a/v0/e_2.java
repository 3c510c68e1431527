package b.b.a.a.v0;
/*
 * Stand-in (stubs/lib) for the media player library that the app calls under obfuscated names
 * (b.b.a.a.*, the player, its listener, media sources and data sources). The library is served by
 * no registry; this plain stand-in has only the members the app calls.
 */

import app.media.transfer.Transfer;
import b.b.a.a.t0.d0;

/** A track selector that maps the tracks of a source to the player's renderers. */
public class e_2 extends Transfer {

    /** The tracks of the current source, by renderer; null while nothing is mapped. */
    public a_2 c() {
        return null;
    }

    /** The tracks of each renderer and whether it can play them. */
    public static class a_2 {

        private final int[] rendererTypes;
        private final d0[] trackGroups;

        public a_2(int[] rendererTypes, d0[] trackGroups) {
            this.rendererTypes = rendererTypes;
            this.trackGroups = trackGroups;
        }

        /** How many renderers there are. */
        public int a() {
            return rendererTypes.length;
        }

        /** The track type (1 audio, 2 video) of a renderer. */
        public int a(int rendererIndex) {
            return rendererTypes[rendererIndex];
        }

        public d0 b(int rendererIndex) {
            return trackGroups[rendererIndex];
        }

        /** How well the renderer handles a track: 4 means fully. */
        public int a(int rendererIndex, int groupIndex, int trackIndex) {
            return 4;
        }
    }
}
