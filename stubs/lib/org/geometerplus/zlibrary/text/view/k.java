package org.geometerplus.zlibrary.text.view;

/**
 * Stand-in (stubs/lib) for the e-book text engine's fixed position (see t), built from a stored
 * bookmark's paragraph, element and character index, or copied from a cursor.
 */
public class k extends t {
    private final int paragraph;
    private final int element;
    private final int character;

    public k(int paragraph, int element, int character) {
        this.paragraph = paragraph;
        this.element = element;
        this.character = character;
    }

    public k(t position) {
        this(position.c(), position.b(), position.a());
    }

    @Override
    public int a() {
        return character;
    }

    @Override
    public int b() {
        return element;
    }

    @Override
    public int c() {
        return paragraph;
    }
}
