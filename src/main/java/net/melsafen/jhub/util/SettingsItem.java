/*
 * One row of a settings screen. It is either an action run on click, or a choice stored as a
 * string preference, with options given as label/value pairs. The selected option is found by
 * matching the stored value against the pairs. A switch is a two-option item where index 1 means
 * checked. saveToPrefs writes the chosen value and refreshes widgets when the badge setting
 * changes.
 */
package net.melsafen.jhub.util;

import android.Manifest;

import app.db.model.Entity;
import net.melsafen.jhub.JHubApp;

public class SettingsItem implements Entity {

    public boolean disabled = false;

    public String title;

    public String description;

    public String prefsKey;

    private boolean isSwitch = false;

    private Runnable runOnClick;

    String[][] array;// label, value pairs

    public Long id;

    /**
     * Action item: no prefsKey and an empty array, so the preference methods do not apply to it.
     */
    public SettingsItem(String title, String description, Runnable exclickrun) {
        this.title = title;
        this.description = description;
        this.runOnClick = exclickrun;
        this.array = new String[0][0];
    }

    public SettingsItem(String title, String description, String prefsKey, String[][] items, boolean isSwitch) {
        this.title = title;
        this.prefsKey = prefsKey;
        this.description = description;
        array = items;
        this.isSwitch = isSwitch;
    }

    public String getCurrentValueLabel() {
        return array[getSelectedIndex()][0];
    }

    public Long getId() {
        return id;
    }

    /**
     * Returns the label, the first element of each pair, in order.
     */
    public String[] getItems() {
        if (array == null)
            return null;
        String[] items = new String[array.length];
        int i = 0;
        for (String[] item : array) {
            items[i++] = new String(item[0]);
        }
        return items;
    }

    public Runnable getRunOnClick() {
        return runOnClick;
    }

    /**
     * A stored value that matches no pair, or an unset one, gives index 0. Example: with pairs
     * {"Off","false"},{"On","true"} and "true" stored, the result is 1.
     */
    public int getSelectedIndex() {
        String id = PrefsHelper.getStringPref(JHubApp.me, prefsKey);
        int counter = 0;
        for (String i[] : array) {
            if (i[1].equals(id))
                return counter;
            counter++;
        }

        return 0;
    }

    /**
     * For the keep-downloaded-APKs setting, a missing storage write permission forces the option
     * back to index 0 before reading.
     */
    public boolean isChecked() {

        if (prefsKey != null && prefsKey.equals(PrefsHelper.PREFS_KEEP_DOWNLOADED_FREE_APKS)) {

            if (!PermissionUtil.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                saveToPrefs(0);
            }
        }

        return (getSelectedIndex() == 1);
    }

    public boolean isSwitch() {
        return isSwitch;
    }

    public void saveToPrefs(long position) {
        PrefsHelper.putStringPref(JHubApp.me, prefsKey, array[(int) position][1]);

        if (prefsKey.equals(PrefsHelper.PREFS_SETTINGS_BADGE)) {
            BroadcastHandler.refreshWidgets();
        }

    }

    public void setArray(String[][] array) {
        this.array = array;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Flips the index with (index + 1) % 2, so 0 becomes 1 and 1 becomes 0. It returns the state
     * read back afterwards, which isChecked may already have reset to unchecked.
     */
    public boolean toggle() {

        if (!isSwitch) {
            return false;
        }

        saveToPrefs((getSelectedIndex() + 1) % 2);

        boolean status = isChecked();

        return status;
    }

}
