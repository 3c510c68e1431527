/*
 * Shows the DRM limits of one content item: expiry date, forwarding and play count. The
 * constructor fetches the DRM record for the content's uuid from BookContentService, fills the
 * three text rows, and wires the OK button to dismiss the dialog.
 */
package net.melsafen.jhub.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import app.util.DeviceUtils;
import net.melsafen.jhub.R;
import net.melsafen.jhub.content.model.Content;
import net.melsafen.jhub.content.model.DRM;
import net.melsafen.jhub.service.BookContentService;
import net.melsafen.jhub.util.GeneralUtil;

public class DrmInfoDialog extends Dialog {

    public DrmInfoDialog(final Context context, final Content content) {
        super(context, R.style.dialogpal_theme);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_drm);

        TextView textLimitDate = (TextView) findViewById(R.id.textLimitDate);
        TextView textLimitForward = (TextView) findViewById(R.id.textLimitForward);
        TextView textLimitPlay = (TextView) findViewById(R.id.textLimitPlay);

        DRM drm = BookContentService.getInstance().getDrm(content.getUuid());

        String limitDate = GeneralUtil.formatDate(drm.getLimitDate());
        // A null formatted date shows the not_exists string.
        textLimitDate.setText(limitDate != null ? limitDate : context.getString(R.string.not_exists));
        Integer limitForward = drm.getLimitForward();
        // Only a value of exactly 1 shows the exists string; null or any other number shows
        // not_exists.
        textLimitForward.setText(limitForward == null || limitForward != 1 ? context.getString(R.string.not_exists):context.getString(R.string.exists));
        Integer limitPlay = drm.getLimitPlay();
        // Null or -1 means no play limit; any other count, for example 5, is shown as its digits
        // passed through DeviceUtils.toPersianDigits.
        textLimitPlay.setText(limitPlay == null || limitPlay == -1 ? context.getString(R.string.not_exists):
                DeviceUtils.toPersianDigits(String.valueOf(limitPlay)));

        Button buttonOk = (Button) findViewById(R.id.button_ok);
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DrmInfoDialog.this.dismiss();
            }
        });
    }

    /**
     * Only delegates; all setup happens in the constructor.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
