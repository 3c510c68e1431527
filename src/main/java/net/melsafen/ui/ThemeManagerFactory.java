/*
 * Lazily builds one shared ThemeResolver. It reads a class name under the key "class" from a
 * properties resource on the classpath and creates an instance with the no-argument constructor.
 */
package net.melsafen.ui;

import android.util.Log;

import java.io.InputStream;
import java.util.Properties;

public class ThemeManagerFactory {

    private static ThemeResolver themeManager;

    public static ThemeResolver getThemeManager() {
        // On any failure the error is logged and null is returned. The next call tries again,
        // because the field is still null.
        if (themeManager == null) {
            try {

                Properties config = new Properties();
                InputStream configIn = ThemeManagerFactory.class
                        .getResourceAsStream("/net/melsafen/ui/ThemeManager.properties");

                try {
                    config.load(configIn);
                } finally {
                    if (configIn != null)
                        configIn.close();
                }

                themeManager = (ThemeResolver) Class.forName((String) config.get("class")).newInstance();
            } catch (Exception e) {
                Log.e("UIThemeManagerFactory", "Unabble to start ThemeManager", e);
            }
        }

        return themeManager;
    }

}
