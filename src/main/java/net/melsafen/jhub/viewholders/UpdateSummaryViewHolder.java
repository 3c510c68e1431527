/*
 * Shows the summary row of the update list with download-all and cancel-all buttons, and sends
 * button taps to an UpdateListener. bindUpdates picks one of three states from the app-wide update
 * count and the given results. With updates pending, it shows their count and one bulk button.
 * With none pending and no result coded 21, it shows a no-update message. Otherwise it calls
 * setVisibleState(false).
 */
package net.melsafen.jhub.viewholders;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

import app.util.DeviceUtils;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.R;
import net.melsafen.jhub.jstore.service.DownloadScheduleReceiver;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.util.UpdateResult;

public class UpdateSummaryViewHolder extends BaseHolder {

    private TextView updateCountView;
    private Button downloadAllButton;
    private Button cancelAllButton;
    private UpdateListener listener;

    public UpdateSummaryViewHolder(View itemView, UpdateListener listener) {
        super(itemView);
        this.listener = listener;
        updateCountView = (TextView) itemView.findViewById(R.id.updateNumber);
        downloadAllButton = (Button) itemView.findViewById(R.id.btnDownloadAll);
        cancelAllButton = (Button) itemView.findViewById(R.id.btnCancelAll);
    }

    /**
     * Returns true at the first result with code 21; an empty list gives false.
     */
    private boolean hasCriticalUpdate(List<UpdateResult> b) {
        for (UpdateResult updateResult : b) {
            if (updateResult.getResultCode() == 21)
                return true;
        }
        return false;
    }

    public void bindUpdates(List<UpdateResult> data) {
        // Listeners are set again on every bind; one instance serves both buttons by comparing the
        // tapped view.
        UpdateClickListener onClickListener = new UpdateClickListener();
        downloadAllButton.setOnClickListener(onClickListener);
        cancelAllButton.setOnClickListener(onClickListener);

        boolean isNothingDownloaded = true;

        // The count comes from JHubApp.me, not from the size of data.
        if (JHubApp.me.getUpdateCount(false) != 0) {
            //  بروز رسانی وجود دارد
            setVisibleState(true);
            updateCountView.setText(DeviceUtils.toPersianDigits(String.valueOf(JHubApp.me.getUpdateCount(false))).concat(" ")
                    .concat(context.getString(R.string.update_available)));
            // Stops at the first result whose uuid and version already have an entry in
            // DownloadScheduleReceiver; results without update data are skipped.
            for (UpdateResult updateResult : data) {
                if (updateResult.getUpdateData() != null
                        && DownloadScheduleReceiver.getInstance().findDownloadByVersion(updateResult.getUpdateData().getUuid(), updateResult.getUpdateData().getVersion()) != null) {
                    isNothingDownloaded = false;
                    break;
                }
            }

            // Exactly one bulk button is shown, with a fade: download-all when no update has a
            // download yet, and cancel-all once any update has one.
            GeneralUtil.setVisibilityFade(downloadAllButton, isNothingDownloaded ? View.VISIBLE : View.GONE);
            GeneralUtil.setVisibilityFade(cancelAllButton, isNothingDownloaded ? View.GONE : View.VISIBLE);
        } else if (!hasCriticalUpdate(data)) {
            //  بروز رسانی وجود ندارد و بروزرسانی بحرانی هم وجود ندارد
            setVisibleState(true);
            // With zero updates and no code-21 result, the row shows the no-update message and
            // hides both buttons without fading.
            updateCountView.setText(context.getString(R.string.no_app_or_game_update));
            downloadAllButton.setVisibility(View.GONE);
            cancelAllButton.setVisibility(View.GONE);
        } else {
            //  بروزرسانی بحرانی وجود دارد
            setVisibleState(false);
        }

    }

    /**
     * Callbacks for the two bulk actions.
     */
    public interface UpdateListener {
        void updateAll();

        void onCancelAll();
    }

    private class UpdateClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (view.equals(downloadAllButton)) {
                listener.updateAll();
            } else if (view.equals(cancelAllButton)) {
                listener.onCancelAll();
            }
        }
    }
}
