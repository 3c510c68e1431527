/*
 * Builds the map value for a missing key: a BitmapCacheEntry bound to the IconRequest key and
 * carrying its id.
 */
package net.melsafen.jhub.iconcache;

import org.apache.commons.collections.Transformer;

public class EntryFactory implements Transformer {
    @Override
    public Object transform(Object key) {
        IconRequest request = (IconRequest) key;
        BitmapCacheEntry entry = new BitmapCacheEntry();
        entry.setRequest(request);
        entry.setId(request.getId());
        return entry;
    }
}
