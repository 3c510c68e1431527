/*
 * Lazily creates and caches one BassBoost and one Equalizer, each attached to the audio session
 * returned by x() on the shared j0 instance, and seeds them from the default shared preferences of
 * JHubApp.me. The j0 instance is also created once, through l.a, and both effects reuse it. Each
 * getter reads the preferences only on its first call. Later calls return the cached effect
 * unchanged, so preference changes made afterwards are not applied here.
 */
package net.melsafen.jhub.service;

import android.content.SharedPreferences;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.preference.PreferenceManager;

import b.b.a.a.j0;
import b.b.a.a.l;

import net.melsafen.jhub.JHubApp;

public class AudioEffects {
    private static BassBoost bassBoost;
    private static Equalizer equalizer;
    private static j0 appComponent;

    public static BassBoost getBassBoost() {
        if (bassBoost == null) {
            SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(JHubApp.me);
            // Priority 10; the second constructor argument is the audio session the effect
            // attaches to.
            bassBoost = new BassBoost(10, getComponent().x());
            // The stored strength is cast to short, and a missing preference gives strength 0.
            bassBoost.setStrength((short) p.getInt("equalizer_bass", 0));
            // The same "equalizer_on" flag also enables the equalizer, so both effects switch
            // together.
            bassBoost.setEnabled(p.getBoolean("equalizer_on", false));
        }
        return bassBoost;
    }

    public static Equalizer getEqualizer() {
        if (equalizer == null) {
            SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(JHubApp.me);
            equalizer = new Equalizer(10, getComponent().x());
            // Saved band levels, falling back to the current level of each band
            equalizer.setBandLevel((short) 0, (short) p.getInt("equalizer_band_one", equalizer.getBandLevel((short) 0)));
            equalizer.setBandLevel((short) 1, (short) p.getInt("equalizer_band_two", equalizer.getBandLevel((short) 1)));
            equalizer.setBandLevel((short) 2, (short) p.getInt("equalizer_band_tree", equalizer.getBandLevel((short) 2)));
            equalizer.setBandLevel((short) 3, (short) p.getInt("equalizer_band_four", equalizer.getBandLevel((short) 3)));
            equalizer.setBandLevel((short) 4, (short) p.getInt("equalizer_band_five", equalizer.getBandLevel((short) 4)));
            equalizer.setEnabled(p.getBoolean("equalizer_on", false));
        }
        return equalizer;
    }

    public static j0 getComponent() {
        return getAppComponent();
    }

    public static j0 getAppComponent() {
        if (appComponent == null) {
            appComponent = l.a(JHubApp.me);
        }
        return appComponent;
    }
}
