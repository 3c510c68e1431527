package org.geometerplus.zlibrary.text.model;

import java.util.List;

/**
 * Stand-in (stubs/lib) for the e-book text engine's text model: the paragraphs of one text (the
 * book's main text or a footnote), as plain strings. d() the paragraph count, a(i) its text.
 */
public class ZLTextModel {
    private final String id;
    private final List<String> paragraphs;

    public ZLTextModel(String id, List<String> paragraphs) {
        this.id = id;
        this.paragraphs = paragraphs;
    }

    public String getId() {
        return id;
    }

    public int d() {
        return paragraphs.size();
    }

    public String a(int index) {
        return paragraphs.get(index);
    }
}
