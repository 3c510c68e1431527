package net.melsafen.jhub.iconcache;

import e.d.a.b.j;
import e.d.a.b.l.d_2;

public abstract class BaseIconCache {
    private d_2 cache;
    private IconLruMap map;

    /**
     * maxCount is passed to the backing map's constructor. Entries are looked up by IconRequest
     * equality.
     */
    public BaseIconCache(j factory, int maxCount) {
        this.cache = new d_2(maxCount);
        this.map = (IconLruMap) IconLruMap.create(this.cache, factory);
    }

    public void evict(IconRequest request) {
        this.map.evictEntry(request);
    }

    /**
     * The first request creates an entry and starts it loading. Later equal requests attach to the
     * existing entry.
     */
    public void fetch(IconRequest request) {
        this.map.getOrCreate(request);
    }
}
