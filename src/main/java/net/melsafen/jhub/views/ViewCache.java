/*
 * Remembers views found by id in an activity so repeated lookups skip findViewById; a null result
 * is looked up again next time.
 */
package net.melsafen.jhub.views;

import android.app.Activity;
import android.view.View;

import java.util.WeakHashMap;

public class ViewCache {
    private WeakHashMap<Integer, View> viewCache = new WeakHashMap<Integer, View>();

    public <T extends View> T findView(Activity activity, int id) {
        if (viewCache.get(id) == null) {
            viewCache.put(id, activity.findViewById(id));
        }
        return (T) viewCache.get(id);
    }

    public void release(){
        viewCache.clear();
        viewCache = null;
    }
}
