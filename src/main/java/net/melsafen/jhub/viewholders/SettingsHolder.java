/*
 * Binds one settings entry to a row: title, summary, clicks forwarded to a SettingsListener, and
 * on the right a switch, a value label or nothing, with grey colors when the item is disabled. The
 * update-schedule entry also shows two time inputs. Their listeners save the chosen range under
 * PREFS_GLOBAL_SCHEDULE_TIME_START and PREFS_GLOBAL_SCHEDULE_TIME_END as epoch milliseconds, and
 * bind reads those same keys back to fill the inputs.
 */
package net.melsafen.jhub.viewholders;

import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;

import net.melsafen.jhub.R;
import net.melsafen.jhub.util.PrefsHelper;
import net.melsafen.jhub.util.SettingsItem;
import net.melsafen.jhub.views.CustomTimeInput;
import net.melsafen.jhub.views.ToastUtils;
import app.calendar.PersianCalendar;
import app.util.DeviceUtils;

public class SettingsHolder extends BaseHolder {

    // attributes
    private SettingsListener listener15;

    private View cardSelector;

    private TextView titleView;

    private TextView summaryView;

    private TextView valueView;

    private SwitchCompat switchView;

    private LinearLayout schedulerLayout;

    private CustomTimeInput fromTime;

    private CustomTimeInput toTime;

    public SettingsHolder(View rootView, final SettingsListener listener) {
        super(rootView);
        this.listener15 = listener;

        cardSelector = rootView.findViewById(R.id.cardSelector);
        titleView = rootView.findViewById(R.id.textTitle);
        valueView = rootView.findViewById(R.id.textValue);
        summaryView = rootView.findViewById(R.id.textSummary);
        switchView = rootView.findViewById(R.id.btnSwitch);
        schedulerLayout = rootView.findViewById(R.id.linScheduler);

        fromTime = rootView.findViewById(R.id.fromTime);
        // The listener reads toTime, which is assigned only further down, so it relies on no date
        // being set while the constructor runs.
        fromTime.setDateSetListener(new CustomTimeInput.DateSetListener() {
            @Override
            public void onDateSet() {
                Date from = fromTime.getDate();
                Date to = toTime.getDate();

                // Dividing by 60000 turns both times into whole minutes since the epoch, so
                // 01:00:10 and 01:00:50 count as equal and are rejected with a toast, saving
                // nothing. Only an identical minute is refused; a start later than the end is
                // stored as is.
                if (from.getTime() / 60000L == to.getTime() / 60000) {
                    ToastUtils.makeText(context, R.string.invalid_time_range_for_schedule, Toast.LENGTH_SHORT).show();
                    return;
                }

                // Both keys are always written together, which bind relies on when it parses the
                // end time.
                PrefsHelper.putStringPref(context, "PREFS_GLOBAL_SCHEDULE_TIME_START", String.valueOf(from.getTime()));
                PrefsHelper.putStringPref(context, "PREFS_GLOBAL_SCHEDULE_TIME_END", String.valueOf(to.getTime()));
            }
        });

        toTime = rootView.findViewById(R.id.toTime);
        // Same check and save as the start input, so editing either end stores the whole range.
        toTime.setDateSetListener(new CustomTimeInput.DateSetListener() {
            @Override
            public void onDateSet() {
                Date from = fromTime.getDate();
                Date to = toTime.getDate();

                if (from.getTime() / 60000L == to.getTime() / 60000) {
                    ToastUtils.makeText(context, R.string.invalid_time_range_for_schedule, Toast.LENGTH_SHORT).show();
                    return;
                }

                PrefsHelper.putStringPref(context, "PREFS_GLOBAL_SCHEDULE_TIME_START", String.valueOf(from.getTime()));
                PrefsHelper.putStringPref(context, "PREFS_GLOBAL_SCHEDULE_TIME_END", String.valueOf(to.getTime()));
            }
        });
    }

    public void bind(final SettingsItem item) {
        // The layout may lack cardSelector, and then this row gets no click listener here.
        if (cardSelector != null) {
            cardSelector.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener15.onItemClick(view, item);
                }
            });
        }

        titleView.setText(item.title);
        summaryView.setText(item.description);

        if (item.prefsKey != null && item.prefsKey.equals("PREFS_SETTINGS_UPDATE_SCHEDULE")) {
            // The time range is shown only while the item is unchecked.
            schedulerLayout.setVisibility(item.isChecked() ? View.GONE : View.VISIBLE);

            Calendar time;

            String startTime = PrefsHelper.getStringPref(context, "PREFS_GLOBAL_SCHEDULE_TIME_START");
            String endTime = PrefsHelper.getStringPref(context, "PREFS_GLOBAL_SCHEDULE_TIME_END");

            if (startTime != null) {
                long from = Long.valueOf(startTime);
                // endTime is parsed without a null check. It is expected whenever startTime
                // exists, since the listeners store both.
                long to = Long.valueOf(endTime);

                time = new PersianCalendar();
                time.setTimeInMillis(from);
                // getTime creates a new Date, so moving the shared calendar to the end time
                // afterwards leaves the start already passed on unchanged.
                fromTime.setDate(time.getTime());

                time.setTimeInMillis(to);
            } else {
                time = new PersianCalendar();
                time.setTimeInMillis(System.currentTimeMillis());
                // With nothing stored, the range defaults to 01:00 to 07:00 today. Seconds and
                // milliseconds keep their current values, since only the hour and minute are set.
                time.set(Calendar.HOUR_OF_DAY, 1);
                time.set(Calendar.MINUTE, 0);

                fromTime.setDate(time.getTime());

                time.set(Calendar.HOUR_OF_DAY, 7);
                time.set(Calendar.MINUTE, 0);
            }

            toTime.setDate(time.getTime());
        } else {
            schedulerLayout.setVisibility(View.GONE);
        }

        // Exactly one of three layouts applies: a switch for switch items, a value label when
        // there is no run-on-click action, and neither when there is one.
        if (item.isSwitch()) {
            valueView.setVisibility(View.GONE);

            switchView.setVisibility(View.VISIBLE);
            switchView.setChecked(item.isChecked());
            switchView.setEnabled(!item.disabled);

            rootView.setEnabled(!item.disabled);
        } else if (item.getRunOnClick() == null) {
            switchView.setVisibility(View.GONE);

            valueView.setVisibility(View.VISIBLE);
            valueView.setText(DeviceUtils.toPersianDigits(item.getCurrentValueLabel()));
        } else if (item.getRunOnClick() != null) {
            switchView.setVisibility(View.GONE);
            valueView.setVisibility(View.GONE);
        }

        // Both branches set all three colors, so a recycled row never keeps the grey of a disabled
        // item.
        if (item.disabled) {
            titleView.setTextColor(Color.parseColor("#c2c2c2"));
            summaryView.setTextColor(Color.parseColor("#acacac"));
            valueView.setTextColor(Color.parseColor("#acacac"));
        } else {
            titleView.setTextColor(ContextCompat.getColor(context, R.color.title_color));
            summaryView.setTextColor(ContextCompat.getColor(context, R.color.title_color));
            valueView.setTextColor(ContextCompat.getColor(context, R.color.global_more_btn_color));
        }
    }

    public interface SettingsListener {
        void onItemClick(View view, SettingsItem item);
    }
}
