/*
 * Shows when updates were last checked, next to a button that asks the listener for a new check.
 * While the given result is dismissed, the button is replaced by a progress bar.
 */
package net.melsafen.jhub.viewholders;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import app.calendar.SafeDateFormat;
import app.util.DeviceUtils;
import net.melsafen.jhub.R;
import net.melsafen.jhub.util.PrefsHelper;
import net.melsafen.jhub.util.UpdateResult;

public class UpdateTimeViewHolder extends BaseHolder {

    private TextView updateTimeView;
    private ImageButton updateButton;
    private ProgressBar progressView;
    private UpdateTimeListener listener;

    public UpdateTimeViewHolder(View itemView, UpdateTimeListener listener) {
        super(itemView);
        this.listener = listener;
        updateButton = (ImageButton) itemView.findViewById(R.id.btn_update);
        updateTimeView = (TextView) itemView.findViewById(R.id.updateTime);
        progressView = (ProgressBar) itemView.findViewById(R.id.progressInline);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UpdateTimeViewHolder.this.listener.onUpdateClick();
            }
        });
    }

    public void bindStatus(UpdateResult summary) {
        // The timestamp is stored as a string: a missing value hides the time view, and
        // Long.valueOf below throws if the value is not numeric.
        String lastUpdate = PrefsHelper.getStringPref(context, "PREFS_LAST_UPDATE_CHECK_TIMESTAMP");
        if (lastUpdate != null) {
            updateTimeView.setVisibility(View.VISIBLE);
            // Only the hour and minute are shown, after conversion through
            // DeviceUtils.toPersianDigits.
            SimpleDateFormat sdf = new SafeDateFormat("HH:mm");
            Date resultDate = new Date(Long.valueOf(lastUpdate));
            updateTimeView.setText(DeviceUtils.toPersianDigits(sdf.format(resultDate)));
        } else {
            updateTimeView.setVisibility(View.GONE);
        }
        // INVISIBLE rather than GONE keeps both views' space, so swapping them does not shift the
        // row; a dismissed summary shows the progress bar, otherwise the button.
        updateButton.setVisibility(summary.isDismissed() ? View.INVISIBLE : View.VISIBLE);
        progressView.setVisibility(summary.isDismissed() ? View.VISIBLE : View.INVISIBLE);
    }

    public interface UpdateTimeListener {
        void onUpdateClick();
    }
}
