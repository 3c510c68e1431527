package net.melsafen.jhub.jmedia.wavebar;

/** Told of each scroll change of a ScrollViewExt. */
public interface ScrollListener {

    void onScrollChanged(ScrollViewExt view, int l, int t, int oldl, int oldt);
}
