package org.geometerplus.android.fbreader;

import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.reader.core.tree.TreeNode;

/**
 * Stand-in (stubs/lib) for the e-book text engine's tree list adapter, under the obfuscated name
 * its callers use: shows the children of the root, and below each open entry its children. A tap
 * goes to d(entry), which opens or closes an entry with children (and returns true) or returns
 * false for a leaf. b(entry) tells whether an entry is open, e(entry) opens the way to an entry and
 * selects it. Subclasses give getView and may add a context menu.
 */
public abstract class a_2 extends BaseAdapter implements AdapterView.OnItemClickListener, View.OnCreateContextMenuListener {
    private final ListView listView;
    private final TreeNode<?> root;
    private final Set<TreeNode<?>> open = new HashSet<TreeNode<?>>();
    private final List<TreeNode<?>> items = new ArrayList<TreeNode<?>>();

    protected a_2(ListView listView, TreeNode<?> root) {
        this.listView = listView;
        this.root = root;
        open.add(root);
        rebuild();
        listView.setAdapter(this);
        listView.setOnItemClickListener(this);
        listView.setOnCreateContextMenuListener(this);
    }

    private void rebuild() {
        items.clear();
        add(root);
        notifyDataSetChanged();
    }

    private void add(TreeNode<?> node) {
        if (open.contains(node)) {
            for (TreeNode<?> child : node.children) {
                items.add(child);
                add(child);
            }
        }
    }

    public boolean b(TreeNode<?> node) {
        return open.contains(node);
    }

    public void e(TreeNode<?> node) {
        if (node == null) {
            return;
        }
        for (TreeNode<?> p = node.parent; p != null; p = p.parent) {
            open.add(p);
        }
        rebuild();
        final int index = items.indexOf(node);
        if (index >= 0) {
            listView.setSelection(index);
        }
    }

    protected boolean d(TreeNode<?> node) {
        if (node.children.isEmpty()) {
            return false;
        }
        if (!open.remove(node)) {
            open.add(node);
        }
        rebuild();
        return true;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        d(items.get(position));
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    }
}
