package app.reader.core.tree;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in (stubs/lib) for the e-book text engine's tree node, under the scrambled name its
 * callers use: a parent and its children in order.
 */
public abstract class TreeNode<T extends TreeNode<T>> {
    public final T parent;
    public final List<T> children = new ArrayList<T>();

    @SuppressWarnings("unchecked")
    protected TreeNode(T parent) {
        this.parent = parent;
        if (parent != null) {
            parent.children.add((T) this);
        }
    }
}
