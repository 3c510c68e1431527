/*
 * Renders one download row. bindDownload first resets the status widgets, then takes one status
 * branch that sets the cancel button, progress bar and status text, and finally fills in the
 * thumbnail, title and version. Live progress comes from the DownloadScheduleReceiver singleton,
 * not from the bound record. Clicks go through a DownloadClickListener made on each bind: taps on
 * the cancel button go to the CancelListener given at construction, and taps on the card go to
 * GeneralUtil.openDownload.
 */
package net.melsafen.jhub.viewholders;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.util.DeviceUtils;
import net.melsafen.jhub.R;
import net.melsafen.jhub.database.dao.ContentCatalog;
import net.melsafen.jhub.jstore.model.Dwn;
import net.melsafen.jhub.jstore.service.AppService;
import net.melsafen.jhub.jstore.service.DownloadScheduleReceiver;
import net.melsafen.jhub.picture.LazyPicture;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.views.StoreThumbView;

public class DownloadHolder extends BaseHolder {

    private TextView statusText;
    private ProgressBar progressBar;
    private View cancelButton;
    private StoreThumbView thumb;
    private TextView titleText;
    private TextView versionText;
    private View cardView;
    private CancelListener cancelListener;
    private View timeIcon;

    /**
     * Implemented by whoever owns the list, to cancel the given download; the holder only forwards
     * the tap.
     */
    public interface CancelListener {
        void onCancel(Dwn download);
    }

    public DownloadHolder(View rootView, CancelListener listener) {
        super(rootView);
        this.rootView = rootView;
        this.cancelListener = listener;
        statusText = (TextView) rootView.findViewById(R.id.textDownloadNotif);
        timeIcon = rootView.findViewById(R.id.imgTimeDownload);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBarDownload);
        cancelButton = rootView.findViewById(R.id.btnCancelDownload);
        thumb = (StoreThumbView) rootView.findViewById(R.id.imgThumb);
        titleText = (TextView) rootView.findViewById(R.id.textTitle);
        versionText = (TextView) rootView.findViewById(R.id.textVersionName);
        cardView = rootView.findViewById(R.id.cardSelector);
    }

    public void bindDownload(Dwn dwn) {
        // A new listener on each bind carries this row's Dwn, so a recycled holder never acts on
        // the download it showed before.
        DownloadClickListener listener = new DownloadClickListener(dwn);
        cardView.setOnClickListener(listener);
        cancelButton.setOnClickListener(listener);

        // Holders are recycled, so the status text is hidden and given the title colour and the
        // clock icon is hidden before any branch runs; each branch then turns on what it needs.
        // The cancel button and progress bar are not reset here, so a branch that does not set
        // them leaves them as the last bind left them.
        statusText.setVisibility(View.GONE);
        statusText.setTextColor(ContextCompat.getColor(context, R.color.title_color));
        timeIcon.setVisibility(View.GONE);

        Dwn.DownloadStatus status = dwn.getStatus();
        if (status == Dwn.DownloadStatus.CANCELLED) {
            cancelButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);

            statusText.setVisibility(View.VISIBLE);
            statusText.setText(R.string.cancel_downlaoding_by_user);
            statusText.setTextColor(ContextCompat.getColor(context, R.color.rating_orange));

        } else if (status == Dwn.DownloadStatus.DONE) {
            cancelButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);

            statusText.setVisibility(View.VISIBLE);
            statusText.setText(R.string.downloaded);
            statusText.setTextColor(ContextCompat.getColor(context, R.color.rating_lime));

            // For app downloads the installed package decides the wording. The same versionCode
            // shows installed, and a higher installed versionCode shows old_version_installed; for
            // example, a download of version 40 with version 41 installed. A lower installed
            // version, or a missing package (NameNotFoundException), keeps the downloaded text.
            if (ContentCatalog.isAppType(dwn.getType())) {
                try {
                    PackageInfo pi = context.getPackageManager().getPackageInfo(dwn.getPackageName(), PackageManager.GET_META_DATA);
                    if (pi.versionCode == dwn.getVersionCode())
                        statusText.setText(R.string.installed);
                    else if (pi.versionCode > dwn.getVersionCode())
                        statusText.setText(R.string.old_version_installed);
                } catch (PackageManager.NameNotFoundException ex) {
                    // not installed
                }
            }

        } else if (status == Dwn.DownloadStatus.FAILED) {
            cancelButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);

            statusText.setVisibility(View.VISIBLE);

            // Starts from the generic failure text. A listed code replaces it with the error
            // string, " - ", and that code's own string; a null or unlisted code keeps the generic
            // text.
            Integer err = dwn.getErrCode();
            String msg = context.getString(R.string.failed_download);
            if (err != null) {
                switch (err) {
                    case 100:
                        msg = context.getString(R.string.error) + " - " + context.getString(R.string.failed_download_no_login);
                        break;
                    case 125:
                        msg = context.getString(R.string.error) + " - " + context.getString(R.string.failed_download_not_paid);
                        break;
                    case 110:
                        msg = context.getString(R.string.error) + " - " + context.getString(R.string.failed_download_no_derik);
                        break;
                    case 120:
                        msg = context.getString(R.string.error) + " - " + context.getString(R.string.failed_download_no_resource);
                        break;
                    case 404:
                        msg = context.getString(R.string.error) + " - " + context.getString(R.string.failed_download_404);
                        break;
                    case 500:
                        msg = context.getString(R.string.error) + " - " + context.getString(R.string.failed_download_server_fault);
                        break;
                    case 503:
                        msg = context.getString(R.string.error) + " - " + context.getString(R.string.failed_temp_down);
                        break;
                }
            }
            statusText.setText(msg);
            statusText.setTextColor(ContextCompat.getColor(context, R.color.rating_red));

        } else if (status == Dwn.DownloadStatus.PROGRESS || status == Dwn.DownloadStatus.INITTING) {
            cancelButton.setVisibility(View.VISIBLE);
            // Progress is looked up live in the scheduler by uuid, version code and obb name; if
            // no running download matches, 0 is shown.
            Dwn downloading = DownloadScheduleReceiver.getInstance().findDownloadByObb(dwn.getUuid(), dwn.getVersionCode(), dwn.getObbName   ());
            int percent = downloading != null ? downloading.getProgress() : 0;
           // A percent of -1 hides the cancel button and leaves the progress bar as it was;
           // INVISIBLE keeps the button's space in the row. Any other value makes the bar
           // determinate and shows it.
           if(percent==-1) {
               cancelButton.setVisibility(View.INVISIBLE);
            }else {
               progressBar.setIndeterminate(false);
               progressBar.setProgress(percent);
               progressBar.setVisibility(View.VISIBLE);
           }
            // At 100 percent the cancel button is hidden as well, while the full bar stays
            // visible.
            if(percent==100&&cancelButton!=null){
                cancelButton.setVisibility(View.INVISIBLE);
            }
        } else if (status == Dwn.DownloadStatus.QUEUED && dwn.getStartTimeMin() == null) {
            cancelButton.setVisibility(View.VISIBLE);

            progressBar.setIndeterminate(true);
            progressBar.setVisibility(View.VISIBLE);

            statusText.setVisibility(View.GONE);
        } else if (status == Dwn.DownloadStatus.QUEUED && dwn.getStartTimeMin() != null) {
            cancelButton.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            statusText.setVisibility(View.VISIBLE);
            timeIcon.setVisibility(View.VISIBLE);
            statusText.setText(context.getString(R.string.scheduled) + " " + context.getString(R.string.from) + " " +
                    AppService.getInstance().formatMinutes(dwn.getStartTimeMin()) + " " + context.getString(R.string.to) + " "
                    + AppService.getInstance().formatMinutes(dwn.getEndTimeMin()));
        }
        GeneralUtil.setThumbType(thumb, dwn.getType());
        thumb.requestLayout();
        // Reuses the thumb's existing LazyPicture if it has one, and otherwise creates a new one.
        LazyPicture lazyPicture = thumb.getLazyPicture();

        if (lazyPicture == null) lazyPicture = new LazyPicture();
        // Uses the parent UUID when it is set, so a child download shows its parent's picture;
        // otherwise it uses the download's own UUID.
        lazyPicture.loadByName(dwn.getParentUuid() == null ? dwn.getUuid() : dwn.getParentUuid(),
                dwn.getType(), dwn.getVersionCode());
        thumb.setImageDrawable(lazyPicture);

        titleText.setText(dwn.getTitle());

        String versionName = dwn.getVersionName();
        // A null version name hides the version line; otherwise its digits are converted to
        // Persian digits.
        if (versionName == null) {
            versionText.setVisibility(View.GONE);
        } else {
            versionText.setVisibility(View.VISIBLE);
            versionText.setText(DeviceUtils.toPersianDigits(versionName));
        }
    }

    private class DownloadClickListener implements View.OnClickListener {

        private Dwn dwn;

        public DownloadClickListener(Dwn dwn) {
            this.dwn = dwn;
        }

        @Override
        public void onClick(View v) {
            // Tells the two wired views apart by identity; a click on any other view does nothing.
            if (v.equals(DownloadHolder.this.cancelButton)) {
                DownloadHolder.this.cancelListener.onCancel(dwn);
            } else if (v.equals(DownloadHolder.this.cardView)) {
                GeneralUtil.openDownload(context, dwn, rootView);
            }
        }

    }

}
