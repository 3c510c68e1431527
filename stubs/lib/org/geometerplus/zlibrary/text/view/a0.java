package org.geometerplus.zlibrary.text.view;

import java.util.Map;

/**
 * Stand-in (stubs/lib) for the e-book text engine's video element: f maps a mime type to the
 * video's URL in that type.
 */
public class a0 {
    public final Map<String, String> f;

    public a0(Map<String, String> sources) {
        this.f = sources;
    }
}
