package org.geometerplus.zlibrary.core.util;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in (stubs/lib) for the e-book text engine's mime type, under the obfuscated name its
 * callers use; M lists the video types in the order they are tried.
 */
public final class g {
    public static final List<g> M = Arrays.asList(new g("video/mp4"), new g("video/webm"), new g("video/ogg"));

    private final String name;

    private g(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
