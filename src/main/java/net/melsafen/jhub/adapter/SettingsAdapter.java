/*
 * Fills a settings list from an array of SettingsItem. Each call to getView inflates the given row
 * layout, sets title and summary, shows the current value only for items without a click action,
 * and greys out disabled items.
 */
package net.melsafen.jhub.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import net.melsafen.jhub.R;
import net.melsafen.jhub.util.SettingsItem;

public class SettingsAdapter extends ArrayAdapter<SettingsItem> {
    private Context context;
    private int layoutResId;

    public SettingsAdapter(Context context,int layoutResId, SettingsItem[] values) {
        // The resource passed up is -1 because getView is overridden and inflates layoutResId
        // itself.
        super(context, -1, values);
        this.context = context;
        this.layoutResId = layoutResId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SettingsItem settingsItem = getItem(position);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call; convertView is not reused.
        View rowView = inflater.inflate(this.layoutResId, parent, false);

        // The row layout must contain textTitle, textValue and textSummary views.
        TextView titleView = (TextView) rowView.findViewById(R.id.textTitle);
        TextView valueTextView = (TextView) rowView.findViewById(R.id.textValue);

        titleView.setText(settingsItem.title);

        TextView textSummaryView = (TextView) rowView.findViewById(R.id.textSummary);
        textSummaryView.setText(settingsItem.description);

        // Items without a click action show their current value label; items with one hide the
        // value view entirely.
        if(settingsItem.getRunOnClick() == null){
            // it has a setting and value
            valueTextView.setVisibility(View.VISIBLE);
            valueTextView.setText(settingsItem.getCurrentValueLabel());

        }else if(settingsItem.getRunOnClick() != null){
            // it has an sub setting page
            valueTextView.setVisibility(View.GONE);
        }

        int colorTitle = ContextCompat.getColor(context, R.color.title_color);
        int colorTextHolo = ContextCompat.getColor(context, R.color.global_more_btn_color);

        // Disabled items take one fixed grey for the title and another for both value and summary;
        // enabled items show the summary in the title colour.
        if(settingsItem.disabled){
            colorTitle = Color.parseColor("#c2c2c2");
            colorTextHolo = Color.parseColor("#acacac");
            textSummaryView.setTextColor(colorTextHolo);
        } else {
            textSummaryView.setTextColor(colorTitle);
        }

        titleView.setTextColor(colorTitle);
        valueTextView.setTextColor(colorTextHolo);

        return rowView;
    }
}
