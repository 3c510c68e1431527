package app.reader.library.core.view;

/**
 * Stand-in (stubs/lib) for the e-book text engine's page-turn constants, under the name its
 * callers use.
 */
public final class PageMove {

    public enum Direction {
        next, previous
    }

    public enum Orientation {
        rightToLeft, up
    }

    private PageMove() {
    }
}
