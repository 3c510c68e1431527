package org.geometerplus.zlibrary.text.view;

/**
 * Stand-in (stubs/lib) for the e-book text engine's position in a text, under the obfuscated name
 * its callers use: c() the paragraph, b() the element and a() the character index. The engine is
 * served by no registry; only these members are called outside it. Two positions are equal when
 * the three indexes are.
 */
public abstract class t {

    public abstract int a();

    public abstract int b();

    public abstract int c();

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof t)) {
            return false;
        }
        final t p = (t) o;
        return c() == p.c() && b() == p.b() && a() == p.a();
    }

    @Override
    public int hashCode() {
        return (c() * 31 + b()) * 31 + a();
    }
}
