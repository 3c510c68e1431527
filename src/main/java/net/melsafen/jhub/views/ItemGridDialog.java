/*
 * Abstract dialog that shows objects in a GridView and reports taps on them. Subclasses draw each
 * cell in getItemView, which the inner adapter calls for every position; a tap passes the item and
 * its position to itemListener, if one is set, and then closes the dialog.
 */
package net.melsafen.jhub.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import java.util.List;

import net.melsafen.jhub.R;

public abstract class ItemGridDialog extends Dialog implements AdapterView.OnItemClickListener {
    private GridView gridView;
    /**
     * Private and never changed in this class, so every tap dismisses the dialog.
     */
    private boolean autoDismiss = true;
    public OnItemActionListener itemListener;

    /**
     * selector is a drawable resource id for the grid's highlight, drawn over cells when
     * drawSelectorOnTop is true.
     */
    public ItemGridDialog(Context context, String title, List<Object> items, int selector, boolean drawSelectorOnTop) {
        super(context, R.style.dialogpal_theme);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_list);
        setCancelable(true);

        ((TextView) findViewById(R.id.dialog_title)).setText(title);
        gridView = (GridView) findViewById(R.id.dialog_grid);

        gridView.setSelector(selector);
        gridView.setDrawSelectorOnTop(drawSelectorOnTop);

        ItemAdapter itemAdapter = new ItemAdapter(context, items);
        gridView.setAdapter(itemAdapter);
        gridView.setOnItemClickListener(this);
    }

    /**
     * Redraws the visible cells through getItemView, for use after items change in place.
     */
    public void refresh() {
        if (gridView != null) {
            gridView.invalidateViews();
        }
    }

    public void setItemListener(OnItemActionListener itemListener) {
        this.itemListener = itemListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (itemListener != null) {
            itemListener.onItemAction(adapterView.getItemAtPosition(position), position);
        }

        if(autoDismiss) {
            dismiss();
        }
    }

    /**
     * convertView is a recycled cell or null, as in any Adapter.getView.
     */
    protected abstract View getItemView(Object item, int position, View convertView, ViewGroup parent);

    public interface OnItemActionListener {
        void onItemAction(Object item, int index);
    }

    public class ItemAdapter extends ArrayAdapter<Object> {
        private List<Object> items;

        public ItemAdapter(Context context, List<Object> items) {
            // The resource id -1 is never inflated because getView is overridden.
            super(context, -1, items);
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return ItemGridDialog.this.getItemView(items.get(position), position, convertView, parent);
        }
    }
}
