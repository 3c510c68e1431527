package net.melsafen.jhub.iconcache;

import e.d.a.b.j;

public class EntryFactory implements j {
    @Override
    public Object a(Object key) {
        // Keys must be IconRequest. The new entry takes the request's id and registers its
        // listener.
        IconRequest request = (IconRequest) key;
        BitmapCacheEntry entry = new BitmapCacheEntry();
        entry.setRequest(request);
        entry.setId(request.getId());
        return entry;
    }
}
