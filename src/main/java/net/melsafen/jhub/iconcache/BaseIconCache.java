/*
 * Wraps a size-bounded LRUMap in an IconLruMap, so a fetch creates and starts loading an entry
 * only on a miss, and an evict removes the entry along with its cache file.
 */
package net.melsafen.jhub.iconcache;

import org.apache.commons.collections.Transformer;
import org.apache.commons.collections.map.LRUMap;

public abstract class BaseIconCache {
    private LRUMap cache;
    private IconLruMap map;

    public BaseIconCache(Transformer factory, int maxCount) {
        this.cache = new LRUMap(maxCount);
        this.map = (IconLruMap) IconLruMap.create(this.cache, factory);
    }

    public void evict(IconRequest request) {
        this.map.evictEntry(request);
    }

    public void fetch(IconRequest request) {
        this.map.getOrCreate(request);
    }
}
