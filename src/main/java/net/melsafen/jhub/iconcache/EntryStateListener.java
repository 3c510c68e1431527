/*
 * Callbacks for attachment to an entry and each state change.
 */
package net.melsafen.jhub.iconcache;

public interface EntryStateListener {
    void onAttached(BitmapCacheEntry bitmapCacheEntry);

    void onStateChanged(short s, short s2);
}
