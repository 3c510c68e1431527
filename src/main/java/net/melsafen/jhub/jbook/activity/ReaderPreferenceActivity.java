/*
 * Lists three reading preferences, keyed defaultfont, readtheme and shakecontrol, and lets the
 * user pick a value for each. createAdapter builds one SettingsItem per key, each with its own
 * table of choices. Choosing a row opens a ChoiceDialog; the picked index is saved through the
 * item and the grid is redrawn. The keys match the ones ReaderActivity watches, so a change made
 * here is flagged there and applied when the reader resumes.
 */
package net.melsafen.jhub.jbook.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.db.model.Entity;
import app.view.BaseListActivity;
import app.view.ListScreen;

import java.util.Arrays;

import net.melsafen.jhub.R;
import net.melsafen.jhub.adapter.SettingsAdapter;
import app.track.ViewTracker;
import net.melsafen.jhub.jstore.activity.ThemedActivityHelper;
import net.melsafen.jhub.util.SettingsItem;
import net.melsafen.jhub.views.ChoiceDialog;

@ListScreen(btnAddId = -1, btnDialogCancelId = -1, btnHelpId = -1, btnDialogOkId = -1,
        contentViewId = R.layout.book_reader_settings_activity, dialogDeleteConfirmId = -1,
        dialogDeleteFailedId = -1, dialogStyleThemeId = -1, fullscreen = false,
        gridId = R.id.album_list, iconHolderId = -1, iconId = -1,
        selectorId = -1, titleId = -1, btnAddLabelId = -1, helpId = -1)
public class ReaderPreferenceActivity extends BaseListActivity {

    /**
     * Each table row is a pair of strings, and each table is passed whole to one SettingsItem as
     * the choices for its key.
     */
    String[][] fontItems = {{"\u062a\u0628\u0633\u0645", "BTabssom"}, {"\u0632\u0631", "BZar"},
            {"\u062f\u0639\u0648\u062a", "BDavat"}, {"\u06a9\u0648\u062f\u06a9", "BKoodkBd"}};
    String[][] themeItems = {{"\u0631\u0648\u0632 \u0633\u0627\u062f\u0647", "DAY"}, {"\u0634\u0628 \u0633\u0627\u062f\u0647", "NIGHT"}};
    String[][] vibrationItems = {{"\u063a\u06cc\u0631 \u0641\u0639\u0627\u0644", "DIS"}, {"\u0648\u0631\u0642 \u0632\u062f\u0646", "PAG"}, {"\u062a\u0639\u0648\u06cc\u0636 \u0641\u0635\u0644", "CHP"}};

    @Override
    protected void onInitExtras(Bundle extras) {
        super.onInitExtras(extras);

        ((TextView) findViewById(R.id.textTitle)).setText(R.string.settings);

        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    protected void onItemSelected(Entity data) {
        final SettingsItem item = (SettingsItem) data;
        // The item supplies both the choice labels and the index to mark as selected.
        ChoiceDialog dialog = new ChoiceDialog(this, item.title, Arrays.asList(item.getItems()), Arrays.asList(item.getSelectedIndex()), true, new ChoiceDialog.OnItemChosenListener() {
            @Override
            public void onItemChosen(int i, String title) {
                // Saves index i for the item's key, then invalidates the grid so every row is
                // redrawn with its stored value.
                item.saveToPrefs(i);
                gridView.invalidateViews();
            }
        });
        dialog.show();
    }

    @Override
    protected void onDeleteItem(Entity data) {
    }

    @Override
    protected ArrayAdapter<? extends Entity> createAdapter() {
        // The keys here must match those compared in ReaderActivity's preference listener, or a
        // change would not be flagged for the reader.
        return new SettingsAdapter(this, R.layout.row_reader_settings,
                new SettingsItem[]{
                        new SettingsItem(getString(R.string.pencil), getString(R.string.pencil_summary),
                                "defaultfont", fontItems, false),
                        new SettingsItem(getString(R.string.text_theme), getString(R.string.text_theme_summary),
                                "readtheme", themeItems, false),
                        new SettingsItem(getString(R.string.vibration), getString(R.string.vibration_summary),
                                "shakecontrol", vibrationItems, false)
                });
    }

    @Override
    protected void onAddClick() {

    }

    @Override
    protected Class<? extends Activity> getHelpActivityClass() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // As in ReaderActivity, the theme and the status bar are set before super.onCreate.
        setTheme(R.style.book);
        ThemedActivityHelper.setTranslucentStatus(this);

        super.onCreate(savedInstanceState);

        ViewTracker.trackView(this, this);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returning false leaves long clicks unhandled.
        return false;
    }
}
