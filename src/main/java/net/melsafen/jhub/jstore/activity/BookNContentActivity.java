/*
 * Shows a book or magazine item and wires its buttons to actions. bindCompatibilityNotice and
 * bindActionButton pick labels, visibility and listeners from four things: the compatibility
 * level, whether the item is stored on the device, whether its DRM is valid, and its cost and paid
 * state. Every click goes through an ActionClickListener, which checks storage permission first.
 * It then opens the content, queues a Dwn record with DownloadScheduleReceiver, or calls
 * requestDownload from the base class. The content and theme fields come from BaseDetailActivity
 * and are read by every path here.
 */
package net.melsafen.jhub.jstore.activity;

import android.graphics.Color;
import android.view.View;
import android.widget.Toast;

import app.log.LoggerFactory;
import net.melsafen.jhub.R;
import net.melsafen.jhub.jstore.model.Dwn;
import net.melsafen.jhub.jstore.service.AppService;
import net.melsafen.jhub.jstore.service.DownloadScheduleReceiver;
import net.melsafen.jhub.service.BookContentService;
import net.melsafen.jhub.util.DialogPal;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.util.PermissionUtil;
import net.melsafen.jhub.views.ToastUtils;

public class BookNContentActivity extends BaseDetailActivity {
    LoggerFactory.TagLogger log = LoggerFactory.getInstance().getLogger("BookNContentActivity");
    /**
     * Action codes read by runAction are 0 to open the content, 1 for startDownload(scheduled,
     * sample) and 2 for requestDownload(scheduled). The one-argument constructor leaves both flags
     * false.
     */
    private BookNContentActivity.ActionClickListener showClick = new BookNContentActivity.ActionClickListener(0);
    private BookNContentActivity.ActionClickListener downloadClick = new BookNContentActivity.ActionClickListener(1, false, false);
    /**
     * The sample flag lets startDownload pass its purchase guard even when the item is neither
     * bought nor free.
     */
    private BookNContentActivity.ActionClickListener sampleDownloadClick = new BookNContentActivity.ActionClickListener(1, false, true);
    private BookNContentActivity.ActionClickListener scheduledDownloadClick = new BookNContentActivity.ActionClickListener(1, true, false);
    private BookNContentActivity.ActionClickListener directDownloadClick = new BookNContentActivity.ActionClickListener(2, false, false);
    /**
     * Action 2 with scheduled true calls requestDownload(true). Its sample flag is false, so it
     * never reaches startDownload.
     */
    private BookNContentActivity.ActionClickListener buySampleClick = new BookNContentActivity.ActionClickListener(2, true, false);
    /**
     * Holds the listener whose action was put off by a storage permission request, so
     * resumePending can run it. It is never cleared, so a later grant runs the same action
     * again.
     */
    private BookNContentActivity.ActionClickListener pendingPermissionAction;

    /**
     * Picks the prefix by theme name. Any theme other than BOOK or MAGAZINE leaves it empty, so
     * the result is a leading space followed by the update notice. For MAGAZINE the result is the
     * magazine text, a space, and then the update text.
     */
    private String getIncompatibleMessage() {
        String type = theme.getThemeName();
        String running = "";
        if (type.equals("BOOK")) {
            running = getString(R.string.notify_incompatible_book);
        } else if (type.equals("MAGAZINE")) {
            running = getString(R.string.notify_incompatible_mag);
        }
        running += " " + getString(R.string.notify_update_parshub);

        return running;

    }

    /**
     * Built the same way as getIncompatibleMessage, but using the "probable" strings.
     */
    private String getProbableIncompatibleMessage() {
        String type = theme.getThemeName();
        String running = "";
        if (type.equals("BOOK")) {
            running = getString(R.string.notify_probable_incompatible_book);
        } else if (type.equals("MAGAZINE")) {
            running = getString(R.string.notify_probable_incompatible_mag);
        }
        running += " " + getString(R.string.notify_update_parshub);

        return running;

    }

    private void openBook() {
        // Looks up the stored content by the long value of the item's uuid and hands it to
        // GeneralUtil.openContent.
        GeneralUtil.openContent(this, BookContentService.getInstance().getContent(content.getUuid().longValue()));
    }

    private void startDownload(boolean isScheduled, boolean isSample) {
        // Only proceeds for a purchased item, a free item or a sample request. For example, a paid
        // item that is not bought returns here with no message when sample is false.
        if(!(isPurchased() || isSample || isFree())) {
            return;
        }
        // The record carries the title, the theme name as its type, and the uuid, and it starts in
        // QUEUED status.
        final Dwn newDownload = new Dwn();
        newDownload.setTitle(content.getTitle());
        newDownload.setType(theme.getThemeName());
        newDownload.setUuid(content.getUuid());
        newDownload.setStatus(Dwn.DownloadStatus.QUEUED);
        // An unscheduled download is handed to the receiver and reported through onDownloadQueued
        // at once.
        if (!isScheduled) {
            DownloadScheduleReceiver.getInstance().addDownloads(BookNContentActivity.this, newDownload);
            onDownloadQueued();
        } else {
            DialogPal.showScheduleDownload(BookNContentActivity.this, null, true, new DialogPal.ScheduleListener() {
                @Override
                public void onScheduled(long startTime, long endTime, boolean canceled) {
                    // The dialog's start and end times are turned into minutes of the day before
                    // the record is added, so the receiver gets a daily window rather than
                    // timestamps.
                    newDownload.setStartTimeMin(AppService.getInstance().toMinutesOfDay(startTime));
                    newDownload.setEndTimeMin(AppService.getInstance().toMinutesOfDay(endTime));
    
                    DownloadScheduleReceiver.getInstance().addDownloads(BookNContentActivity.this, newDownload);
                    onDownloadQueued();
                    // Posted through runOnUiThread so the toast is shown on the UI thread
                    // whichever thread calls onScheduled.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.makeText(BookNContentActivity.this, getString(R.string.download_scheduled), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
    
                @Override
                public void onDownloadNow(boolean isMobile) {
                }
            });
        }
    }

    @Override
    protected void bindCompatibilityNotice(ContentViews views) {
        if (content == null) {
            return;
        }
        // Level 0 shows the red incompatible notice, 1 the orange probable notice, and 2 hides the
        // notice. Any other value leaves the views as they were.
        switch (content.getCompatibilityLevel()) {
            case 0:
                views.noticeText.setText(getIncompatibleMessage());
                views.noticeText.setVisibility(View.VISIBLE);
                views.noticeText.setTextColor(Color.WHITE);
                views.noticeText.setBackgroundResource(R.drawable.bg_notify_red);

                // Incompatible content hides the action and schedule buttons. bindActionButton
                // makes actionButton visible again if it runs after this.
                views.actionButton.setVisibility(View.GONE);
                views.scheduleButton.setVisibility(View.GONE);
                break;
            case 1:
                views.noticeText.setText(getProbableIncompatibleMessage());
                views.noticeText.setVisibility(View.VISIBLE);
                views.noticeText.setTextColor(Color.parseColor("#19598f"));
                views.noticeText.setBackgroundResource(R.drawable.bg_notify_orange);
                break;
            case 2:
                views.noticeText.setText("");
                views.noticeText.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    protected void bindActionButton(ContentViews views) {
        // Resets visibility first so each bind starts from the same state: action button shown,
        // schedule and second buttons hidden.
        views.actionButton.setVisibility(View.VISIBLE);
        views.scheduleButton.setVisibility(View.GONE);
        views.secondButton.setVisibility(View.GONE);

        // DRM is checked only for content already on the device. Otherwise validDrm stays false.
        boolean alreadyDownloaded = AppService.getInstance().hasContent(content.getUuid().longValue(), theme.getThemeName());
        boolean validDrm = false;

        if(alreadyDownloaded) {
            validDrm = BookContentService.getInstance().isDrmValid(content.getUuid());
        }
        if(alreadyDownloaded && validDrm) {
            views.actionButton.setText(getString(R.string.do_show));
            views.actionButton.setOnClickListener(showClick);
        }
        else if(!alreadyDownloaded || validDrm) {
            if(views.hasCost && !content.getPaid()) {
                views.actionButton.setText(getString(R.string.do_buy));
                views.actionButton.setOnClickListener(buyClickListener);
                // getSample is a Boolean, so a null value counts as no sample and the second
                // button stays hidden.
                if(content.getSample()!=null && content.getSample()) {
                    views.secondButton.setText(getString(R.string.do_download_sample));
                    views.secondButton.setVisibility(View.VISIBLE);
                    views.secondButton.setOnClickListener(sampleDownloadClick);
                }
            } else if(views.isFree && !content.getPaid()) {
                views.actionButton.setText(getString(R.string.do_download));
                views.actionButton.setOnClickListener(directDownloadClick);
                views.scheduleButton.setVisibility(View.VISIBLE);
                views.scheduleButton.setOnClickListener(buySampleClick);
            } else {
                views.actionButton.setText(R.string.do_download);
                views.actionButton.setOnClickListener(downloadClick);
                views.scheduleButton.setVisibility(View.VISIBLE);
                views.scheduleButton.setOnClickListener(scheduledDownloadClick);
            }
        } else {
            if(views.hasCost && !content.getPaid()) {
                views.actionButton.setText(getString(R.string.do_buy));
                views.actionButton.setOnClickListener(buyClickListener);
            } else {
                views.actionButton.setText(R.string.do_download);
                views.actionButton.setOnClickListener(downloadClick);
                views.scheduleButton.setVisibility(View.VISIBLE);
                views.scheduleButton.setOnClickListener(scheduledDownloadClick);
            }
            views.secondButton.setText(getString(R.string.do_show_sample));
            views.secondButton.setVisibility(View.VISIBLE);
            views.secondButton.setOnClickListener(showClick);
        }
    }

    @Override
    protected void onDownloadRequested(boolean scheduled) {
        // Always non-sample, so startDownload's purchased-or-free guard decides whether anything
        // is queued.
        startDownload(scheduled, false);
    }

    @Override
    protected void resumePending() {
        if(pendingPermissionAction != null) {
            pendingPermissionAction.runAction();
        }
    }

    @Override
    protected void handleImmediateDownload() {
        try {
            // A null or zero cost counts as free. For example, cost 0 with paid false still
            // downloads.
            boolean cost = (content.getCost() != null && content.getCost() > 0);
            boolean downloaded = AppService.getInstance().hasContent(content.getUuid().longValue(), theme.getThemeName());
            boolean drmStatus = downloaded ? BookContentService.getInstance().isDrmValid(content.getUuid()) : false;
            // Downloaded content with invalid DRM and content not yet downloaded get the same
            // treatment. Downloaded content with valid DRM does nothing.
            if(downloaded && !drmStatus) {
                if (cost && !content.getPaid()) {
                    return;
                }
                downloadClick.checkPermissionAndRun();
            } else if(!downloaded) {
                if (cost && !content.getPaid()) {
                    return;
                }

                downloadClick.checkPermissionAndRun();
            }
        } catch (Exception e) {
            // Any exception is logged and swallowed, so a failed immediate download leaves the
            // screen as it was.
            log.error("handle Immediately Download Requested ", e);
        }
    }

    /**
     * Each instance holds a fixed action code and two flags. Button clicks and
     * handleImmediateDownload both enter through checkPermissionAndRun.
     */
    private class ActionClickListener implements View.OnClickListener {
        private int action;
        private boolean scheduled;
        private boolean sample;

        ActionClickListener(int action) {
            this.action = action;
            this.scheduled = false;
            this.sample = false;
        }
        ActionClickListener(int action, boolean sche, boolean sa) {
            this.action = action;
            this.scheduled = sche;
            this.sample = sa;
        }
        private void checkPermissionAndRun() {
            // Without storage permission, the action is remembered and runs from
            // resumePending once the request with code 1246 is granted.
            if(!PermissionUtil.hasPermission("android.permission.WRITE_EXTERNAL_STORAGE")) {
                BookNContentActivity.this.pendingPermissionAction = this;
                PermissionUtil.requestPermissionWithRationale(BookNContentActivity.this,
                    "android.permission.WRITE_EXTERNAL_STORAGE",
                    BookNContentActivity.this.getString(R.string.storage_permission),
                    1246);
            } else {
                runAction();
            }
        }
        private void runAction() {
            // An unknown action code does nothing.
            switch (action) {
                case 0:
                    openBook();
                    break;
                case 1:
                    startDownload(scheduled, sample);
                    break;
                case 2:
                    requestDownload(scheduled);
                    break;
            }
        }
        @Override
        public void onClick(View view) {
            checkPermissionAndRun();
        }
    }
}
