/*
 * Detail screen for a book or magazine in the store. populateContent fills the details view,
 * price, rating, thumbnail, comments and related rows from content, then wires the download and
 * schedule buttons. Unpaid priced items get a buy button, and unpaid items with a positive deric
 * go through startPaidDownload. Everything else calls startDownload, either directly or through
 * the schedule dialog. updateButtons runs at the end: it swaps download for run once LocalStore
 * reports the package downloaded, then applies the compatibility notice, which can hide both
 * download buttons. initViews must run first so downloadButton and scheduleButton are set.
 */
package net.melsafen.jhub.jstore.activity;

import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.picture.LazyPicture;
import net.melsafen.jhub.jstore.model.Dwn;
import net.melsafen.jhub.jstore.model.Dwn.DownloadStatus;
import net.melsafen.jhub.jstore.service.DownloadManager;
import net.melsafen.jhub.jstore.service.LocalStore;
import net.melsafen.jhub.util.DialogPal;
import net.melsafen.jhub.util.DialogPal.ScheduleListener;
import net.melsafen.jhub.views.StoreThumbView;

public class BookContentActivity extends BaseContentActivity {

    /**
     * Assigned in initViews before super.initViews is called.
     */
    private Button downloadButton;
    private ImageButton scheduleButton;

    /**
     * Builds a QUEUED Dwn for this content and hands it to DownloadManager, either at once or
     * after the user picks a time window.
     */
    final void startDownload(boolean schedule) {

        // Content that is not free must be purchased before it can be downloaded
        boolean isFree = (content.getCost() == null || content.getCost().equals(0L) ? true : false);
        // Free needs both charges unset or zero. Cost 0 with deric null is free, but cost 0 with
        // deric 5 is not; in that case isPurchased() must be true, otherwise nothing happens.
        isFree = isFree && (content.getDeric() == null || content.getDeric().equals(0L) ? true : false);
        if (!isFree && !isPurchased()) {
            return;
        }


        final Dwn downloadItem = new Dwn();
        downloadItem.setTitle(content.getTitle());
        downloadItem.setType(typeResolver.getType());
        downloadItem.setUuid(content.getUuid());
        downloadItem.setStatus(DownloadStatus.QUEUED);

        // With schedule false the item is queued at once, with no time window set on it.
        if (!schedule) {
            DownloadManager.getInstance().scheduleAlarm(this, downloadItem);
            onDownloadQueued();
        } else {

            DialogPal.showScheduleDownload(this, null, true, new ScheduleListener() {

                @Override
                public void onCancel(boolean ok) {
                }

                @Override
                public void onScheduled(long startMin, long endMin, boolean sync) {

                    // The picked start and end go through LocalStore.toMinutes and are stored on
                    // the item before it is queued, so the alarm carries the window.
                    downloadItem.setStartTimeMin(LocalStore.getInstance().toMinutes(startMin));
                    downloadItem.setEndTimeMin(LocalStore.getInstance().toMinutes(endMin));
                    DownloadManager.getInstance().scheduleAlarm(BookContentActivity.this, downloadItem);
                    onDownloadQueued();
                    // The toast is posted through runOnUiThread so it shows on the main thread,
                    // whichever thread calls the listener.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            Toast.makeText(BookContentActivity.this, getString(R.string.download_scheduled),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
        }
    }

    private void showCompatibility() {

        TextView textCompatibility = (TextView) findViewById(R.id.textNotifyCompatibility);

        // Level 0 blocks download: it shows a red notice and hides both buttons. Level 1 shows an
        // orange warning but keeps the buttons, and level 2 hides the notice. Any other value
        // leaves the view unchanged.
        switch (content.getCompatibilityLevel()) {
            case 0:
                textCompatibility.setText(incompatibleNotice());
                textCompatibility.setVisibility(View.VISIBLE);
                textCompatibility.setTextColor(Color.WHITE);
                textCompatibility.setBackgroundResource(R.drawable.bg_notify_red);
                downloadButton.setVisibility(View.GONE);
                scheduleButton.setVisibility(View.GONE);

                break;

            case 1:
                textCompatibility.setText(compatibilityNotice());
                textCompatibility.setVisibility(View.VISIBLE);
                textCompatibility.setTextColor(Color.parseColor("#19598f"));
                textCompatibility.setBackgroundResource(R.drawable.bg_notify_orange);

                break;

            case 2:
                textCompatibility.setText("");
                textCompatibility.setVisibility(View.GONE);
                break;
        }
    }

    private String compatibilityNotice() {

        // Types other than BOOK and MAGAZINE keep this empty start, so the result is just a space
        // followed by the update hint.
        String compatNotice = "";
        String type = typeResolver.getType();

        if (type.equals("BOOK")) {
            compatNotice = getString(R.string.notify_probable_incompatible_book);
        } else if (type.equals("MAGAZINE")) {
            compatNotice = getString(R.string.notify_probable_incompatible_mag);
        }

        compatNotice += " " + getString(R.string.notify_update_parshub);
        return compatNotice;
    }

    private String incompatibleNotice() {

        // Same shape as compatibilityNotice, using the incompatible wording for each type.
        String compatNotice = "";
        String type = typeResolver.getType();

        if (type.equals("BOOK")) {
            compatNotice = getString(R.string.notify_incompatible_book);
        } else if (type.equals("MAGAZINE")) {
            compatNotice = getString(R.string.notify_incompatible_mag);
        }

        compatNotice += " " + getString(R.string.notify_update_parshub);
        return compatNotice;
    }

    final void showDetails() {

        // Opens the locally stored content looked up by this item's uuid; the run button launches
        // a downloaded item this way.
        GeneralUtil.openContent(this,
                net.melsafen.jhub.service.LibraryService.getInstance().getContent(content.getUuid().longValue()));
    }

    @Override
    protected void initViews() {
        downloadButton = (Button) findViewById(R.id.btnDownload);
        scheduleButton = (ImageButton) findViewById(R.id.btnSchedule);
        super.initViews();
    }

    @Override
    public void openItem(SonItem newItem) {

        // A related item opens as a new detail screen of the same type, passing the item's uuid
        // and banned flag.
        startActivity(GeneralUtil.createIntent(this, typeResolver.getType(), newItem.getUuid(),
                null, newItem.getBanned()));

    }

    @Override
    protected void requestDownload(boolean schedule) {
        startDownload(schedule);
    }

    @Override
    public void updateButtons() {
        // A downloaded item shows only the run button. Otherwise the download button is shown, and
        // it gets the download style when content is missing, unpriced or already paid, so an
        // unpaid priced item keeps the buy style set by populateContent.
        if (LocalStore.getInstance().isDownloaded(packageName, typeResolver.getType())) {
            findViewById(R.id.btnRun).setVisibility(View.VISIBLE);
            downloadButton.setVisibility(View.GONE);
            scheduleButton.setVisibility(View.GONE);
        } else {
            findViewById(R.id.btnRun).setVisibility(View.GONE);
            downloadButton.setVisibility(View.VISIBLE);
            if (content == null || content.getCost() == null || content.getCost() <= 0 || content.getPaid()) {
                applyButtonStyle(downloadButton, downloadStyle);
            }
        }

        // The run listener is attached in both branches, but it only matters while the run button
        // is visible.
        findViewById(R.id.btnRun).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDetails();
            }
        });

        // Runs last so a level 0 item hides the download buttons even after they were made visible
        // above.
        showCompatibility();
    }

    @Override
    public void hideUserDescription() {
        // Posted to the UI thread so this may be called from any thread.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                findViewById(R.id.linUserDescription).setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void setLayout() {
        setContentView(R.layout.book_content);
    }

    @Override
    public void populateContent() {
        // Without content, the scroll areas, first section and action buttons are hidden and the
        // outer background is cleared. scroll2 is null-checked because the layout may not contain
        // it.
        if (content == null) {
            findViewById(R.id.scroll).setVisibility(View.GONE);
            if (findViewById(R.id.scroll2) != null) {
                findViewById(R.id.scroll2).setVisibility(View.GONE);
            }
            findViewById(R.id.first_section).setVisibility(View.GONE);
            findViewById(R.id.btnToggleFav).setVisibility(View.GONE);
            findViewById(R.id.btnSetting).setVisibility(View.GONE);
            findViewById(R.id.btnPropose).setVisibility(View.GONE);
            ((LinearLayout) findViewById(R.id.content_bg_out_of_scroller)).setBackgroundColor(getResources()
                    .getColor(R.color.transparent));
        } else {
            ImageButton buttonFavorite = ((ImageButton) findViewById(R.id.btnToggleFav));
            buttonFavorite.setVisibility(View.VISIBLE);
            setFavBg(buttonFavorite);
            findViewById(R.id.btnPropose).setVisibility(View.VISIBLE);
            ((LinearLayout) findViewById(R.id.content_bg_out_of_scroller))
                    .setBackgroundResource(R.drawable.bg_product_detail_sections);
            detailsView = new net.melsafen.jhub.jstore.detail.ContentDetailsView(this);
            detailsView.setAuthor(content.getAuthor());
            detailsView.setDescription(content.getDescription());
            detailsView.setDownloads(formatDownloads(content.getDownloads()));
            // A missing sell count is shown as 0.
            if (content.getSells() != null) {
                detailsView.setSells(content.getSells());
            } else {
                detailsView.setSells(0L);
            }
            detailsView.setPublisher(content.getProducerTitle() + " - " + content.getContentCollectionTitle());
            detailsView.setCatagory(content.getCatagoryName());
            detailsView.setTitle(content.getTitle());
            // new Date(long) reads publishDate as epoch milliseconds.
            detailsView.setDate(new Date(content.getPublishDate()));
            detailsView.setRateCounter(content.getRateCount());

            // A cost above 0 makes the item buyable. Otherwise a positive deric makes it the other
            // paid kind; for example, cost null and deric 3 give isBuyable false and isVorudiPay
            // true.
            boolean isBuyable = (content.getCost() != null && content.getCost() > 0 ? true : false);
            boolean isVorudiPay = (!isBuyable && content.getDeric() != null && content.getDeric() > 0 ? true
                    : false);
            String costText = GeneralUtil.formatCost(this, content);
            detailsView.setCost(costText);

            // setDownloadMode gets (true,false) for trials, (true,true) for deric-paid items and
            // (false,false) otherwise. Only a non-buyable item that is neither a trial nor
            // deric-paid sets free.
            if (isBuyable) {
                setDownloadMode(false, false);
            } else {
                if (content.getTrial() != null && content.getTrial()) {
                    setDownloadMode(true, false);
                } else if (isVorudiPay) {
                    setDownloadMode(true, true);
                } else {
                    setDownloadMode(false, false);
                    free = true;
                }
            }

            // The sells row is hidden for any item without a positive cost.
            if (!isBuyable) {
                findViewById(R.id.linear_sellesNumber).setVisibility(View.GONE);
            }

            // Unpaid priced items get a buy button and no scheduling. Unpaid deric items route
            // both buttons through startPaidDownload. Everything else, including paid items, uses
            // startDownload.
            if (isBuyable && !content.getPaid()) {

                scheduleButton.setVisibility(View.GONE);
                downloadButton.setText(getString(R.string.do_buy));
                downloadButton.setOnClickListener(buyListener);
                applyButtonStyle(downloadButton, buyStyle);

            } else if (isVorudiPay && !content.getPaid()) {

                scheduleButton.setVisibility(View.VISIBLE);
                scheduleButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        startPaidDownload(true);
                    }
                });

                downloadButton.setText(getString(R.string.do_download));
                downloadButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        startPaidDownload(false);
                    }
                });
                applyButtonStyle(downloadButton, downloadStyle);

            } else {

                scheduleButton.setVisibility(View.VISIBLE);
                scheduleButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        startDownload(true);
                    }
                });

                downloadButton.setText(getString(R.string.do_download));
                downloadButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        startDownload(false);
                    }
                });
                applyButtonStyle(downloadButton, downloadStyle);

            }

            detailsView.populateToView();
            ((RatingBar) findViewById(R.id.rate)).setRating(content.getRate().longValue() / 2.0F);
            // An existing LazyPicture is reused; it is read from the old thumbView before
            // thumbView is looked up again, so a repeat populate keeps the same picture object.
            LazyPicture picture = new LazyPicture();
            if (thumbView != null && thumbView.getLazyPicture() != null) {
                picture = thumbView.getLazyPicture();
            }
            picture.load(packageName, typeResolver.getType(), content.getVersionCode(), this);
            thumbView = (StoreThumbView) findViewById(R.id.imgThumb);
            thumbView.setImageDrawable(picture);
            thumbView.setOnClickListener(this);

            loadComments();
            hideUserDescription();
            showRelatedRows(content.getRelatedRows());
            findViewById(R.id.scroll).setVisibility(View.VISIBLE);
            if (findViewById(R.id.scroll2) != null) {
                findViewById(R.id.scroll2).setVisibility(View.VISIBLE);
            }
            findViewById(R.id.first_section).setVisibility(View.VISIBLE);
            findViewById(R.id.textVersion).setVisibility(View.GONE);
            findViewById(R.id.linUpdateComment).setVisibility(View.GONE);
            findViewById(R.id.linVersionComment).setVisibility(View.GONE);
            findViewById(R.id.linMobilestan).setVisibility(View.GONE);
            if (content.getAds() != null) {
                showAds(content.getAds());
            }
            // Called last so the run/download choice and the compatibility notice override the
            // button setup above.
            updateButtons();
        }
    }

}
