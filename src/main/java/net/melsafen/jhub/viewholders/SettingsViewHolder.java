/*
 * Shows one fixed notification-interval setting and lets the user change it. Tapping the card
 * opens a ChoiceDialog of the preset options, the chosen index is saved through SettingsItem, and
 * the shown label is refreshed. The constructor never calls refreshValue, so the caller must call
 * it to show the current value.
 */
package net.melsafen.jhub.viewholders;

import android.view.View;
import android.widget.TextView;

import java.util.Arrays;

import net.melsafen.jhub.R;
import net.melsafen.jhub.util.SettingsItem;
import net.melsafen.jhub.views.ChoiceDialog;

public class SettingsViewHolder extends BaseHolder {

    private SettingsItem setting;
    /**
     * Each row pairs a label with a value string. The first three values are one, three and seven
     * days in milliseconds (86400000, 259200000, 604800000), all within int range before they are
     * joined to a string.
     */
    private String[][] presetDurations = new String[][]{{"\u0631\u0648\u0632\u0627\u0646\u0647", 1000 * 60 * 60 * 24 + ""},
            {"\u0633\u0647 \u0631\u0648\u0632 \u06cc\u06a9\u0628\u0627\u0631", 1000 * 60 * 60 * 24 * 3 + ""},
            {"\u0647\u0641\u062a\u0647 \u0627\u06cc \u06cc\u06a9\u0628\u0627\u0631", 1000 * 60 * 60 * 24 * 7 + ""},
            {"\u0645\u0627\u0647\u06cc \u06cc\u06a9\u0628\u0627\u0631", "2628000000"},
            {"\u0639\u062f\u0645 \u0646\u0645\u0627\u06cc\u0634", "1"},
    };
    private TextView valueView;
    private View cardView;

    public SettingsViewHolder(View itemView) {
        super(itemView);
        valueView = (TextView) itemView.findViewById(R.id.textValue);
        cardView = itemView.findViewById(R.id.cardSelector);
        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChoiceDialog choiceDialog = new ChoiceDialog(context, setting.title, Arrays.asList(setting.getItems()), Arrays.asList(setting.getSelectedIndex()), true,
                        new ChoiceDialog.OnItemChosenListener() {
                            @Override
                            public void onItemChosen(int selectedPosition, String selectedValue) {
                                setting.saveToPrefs(selectedPosition);
                                refreshValue();
                            }
                        });
                choiceDialog.show();
            }
        });
        // Assigned last, yet the click listener above can use it because the listener reads this
        // field only when tapped, after construction has finished.
        setting = new SettingsItem(context.getString(R.string.notification_reception_settings), context.getString(R.string.notification_reception_settings_summary), "PREFS_SETTINGS_NOTIFICATION_INTERVAL_RESTRICTION_bugfix", presetDurations, false);
    }

    public void refreshValue() {
        valueView.setText(setting.getCurrentValueLabel());
    }
}
