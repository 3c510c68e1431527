/*
 * Loads TrueType fonts from the app's assets by name and caches each one in a static map, so later
 * lookups reuse the same Typeface.
 */
package net.melsafen.jhub.document;

import android.graphics.Typeface;

import java.util.HashMap;

import net.melsafen.jhub.JHubApp;

public class FontCache
{
    private static HashMap<String,Typeface> typefaces=new HashMap();

    public static Typeface getTypeface(String name)
    {
        Typeface typeface = typefaces.get(name);
        if (typeface == null)
        {
            // A name such as BZar is read from fonts/BZar.ttf.
            typeface = Typeface.createFromAsset(JHubApp.me.getAssets(), "fonts/" + name + ".ttf");
            typefaces.put(name, typeface);
        }
        return typeface;
    }
}
