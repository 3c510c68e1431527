package org.geometerplus.zlibrary.text.view;

import org.geometerplus.zlibrary.text.model.ZLTextModel;

/**
 * Stand-in (stubs/lib) for the e-book text engine's cursor on one paragraph of a text model.
 */
public class ZLTextParagraphCursor {
    public final ZLTextModel model;
    public final int index;

    public ZLTextParagraphCursor(ZLTextModel model, int index) {
        this.model = model;
        this.index = index;
    }
}
