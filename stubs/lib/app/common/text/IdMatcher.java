package app.common.text;

/**
 * Stand-in (stubs/lib) for the e-book text engine's id comparison: two model ids match when both
 * are null (the main text) or equal.
 */
public final class IdMatcher {

    public static boolean matches(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    private IdMatcher() {
    }
}
