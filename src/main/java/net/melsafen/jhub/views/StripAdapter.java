package net.melsafen.jhub.views;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * The adapter of a StripView: the strip caps how many of its items show through setItemLimit
 * (null shows all).
 */
public abstract class StripAdapter<T> extends ArrayAdapter<T> {

    private Integer itemLimit;

    public StripAdapter(Context context, int resource, List<T> objects) {
        super(context, resource, objects);
    }

    public void setItemLimit(Integer itemLimit) {
        this.itemLimit = itemLimit;
    }

    @Override
    public int getCount() {
        int count = super.getCount();
        return itemLimit == null ? count : Math.min(count, itemLimit);
    }
}
