/*
 * Throws an IllegalArgumentException without a message when the given condition is false.
 */
package app.media.watch;

/**
 * Argument checks used by ListenerRegistry.
 */
final class Assertions {

    private Assertions() {
    }

    static void checkArgument(boolean expression) {
        if (!expression) {
            throw new IllegalArgumentException();
        }
    }
}
