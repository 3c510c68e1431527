package net.melsafen.jhub.listener;

import android.widget.AbsListView;

/**
 * A list's own scroll listener, kept by FloatingActionButton's scroll listener and called after it.
 */
public interface ScrollCallback extends AbsListView.OnScrollListener {
}
