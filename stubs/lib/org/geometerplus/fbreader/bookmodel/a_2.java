package org.geometerplus.fbreader.bookmodel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.reader.core.tree.TreeNode;

/**
 * Stand-in (stubs/lib) for the e-book text engine's table of contents tree, under the obfuscated
 * name its callers use: e() the title, c the level (0 the root), d() the reference into the text
 * (its paragraph a), b() whether it has children. Iterating goes over all entries below it, in
 * reading order.
 */
public class a_2 extends TreeNode<a_2> implements Iterable<a_2> {
    public final int c;
    private final String text;
    private final a_3 reference;

    public a_2() {
        super(null);
        c = 0;
        text = null;
        reference = null;
    }

    public a_2(a_2 parent, String text, int paragraph) {
        super(parent);
        this.c = parent.c + 1;
        this.text = text;
        this.reference = paragraph >= 0 ? new a_3(paragraph) : null;
    }

    public String e() {
        return text;
    }

    public a_3 d() {
        return reference;
    }

    public boolean b() {
        return !children.isEmpty();
    }

    public Iterator<a_2> iterator() {
        final List<a_2> all = new ArrayList<a_2>();
        collect(this, all);
        return all.iterator();
    }

    private static void collect(a_2 node, List<a_2> into) {
        for (a_2 child : node.children) {
            into.add(child);
            collect(child, into);
        }
    }

    /** A reference into the text: a the paragraph. */
    public static class a_3 {
        public final int a;

        a_3(int paragraph) {
            this.a = paragraph;
        }
    }
}
