/*
 * Extends LazyMap so lookups by IconRequest reuse or create a BitmapCacheEntry in the backing map,
 * with both methods locking this map.
 */
package net.melsafen.jhub.iconcache;

import org.apache.commons.collections.Transformer;
import org.apache.commons.collections.map.LazyMap;

import java.util.Map;

public class IconLruMap extends LazyMap {
    protected IconLruMap(Map map, Transformer valueFactory) {
        super(map, valueFactory);
    }

    public static Map create(Map backingMap, Transformer valueFactory) {
        return new IconLruMap(backingMap, valueFactory);
    }

    public synchronized void evictEntry(IconRequest request) {
        // Removing the file as well forces the next fetch of this request to download.
        BitmapCacheEntry entry = (BitmapCacheEntry) map.get(request);
        if (entry != null) {
            map.remove(request);
            entry.deleteCacheFile();
        }
    }

    /**
     * On a miss the new entry is stored, attached and started; on a hit the caller is only
     * attached, and an entry already in state 8 re-enters 8 so the new listener gets
     * onStateChanged(8, 8) at once.
     */
    public synchronized void getOrCreate(IconRequest request) {
        BitmapCacheEntry entry = (BitmapCacheEntry) map.get(request);
        if (entry == null) {
            entry = (BitmapCacheEntry) factory.transform(request);
            map.put(request, entry);
            request.getListener().onAttached(entry);
            entry.addListener(request.getListener());
            entry.startLoad();
            return;
        }
        request.getListener().onAttached(entry);
        entry.addListener(request.getListener());
        if (entry.getState() == 8) {
            entry.setState(8, (short) 8);
        }
    }
}
