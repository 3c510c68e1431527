/*
 * Sets up the detail screen for an audiobook. It reuses the music screen's flow, but queues the
 * book through ContentImporter.saveAbook and opens the audiobook tabs screen for the album.
 * bindActionButton chooses the main button's listener from four facts: whether the book is already
 * downloaded, whether it has a cost, the paid flag, and whether an enabled subscription has been
 * bought. A costed, unpaid item without that subscription gets a buy button. That button first
 * offers the subscription, and falls back to the normal purchase when the offer is turned down or
 * subscriptions are off.
 */
package net.melsafen.jhub.jstore.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import app.log.LoggerFactory;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.R;
import net.melsafen.jhub.jstore.service.AppService;
import net.melsafen.jhub.service.InventoryLoader;
import net.melsafen.jhub.util.ContentImporter;
import net.melsafen.jhub.util.DialogPal;
import net.melsafen.jhub.util.GeneralUtil;

public class AudioBookNContentActivity extends MusicNContentActivity {

    /**
     * Three mode listeners are bound by bindActionButton: mode 0 for downloaded books, mode 1 for
     * free unpaid ones, and mode 2 for the rest.
     */
    private ModeClickListener playClickListener = new ModeClickListener(0);
    private ModeClickListener previewClickListener = new ModeClickListener(1);
    private ModeClickListener buyClickListener = new ModeClickListener(2);

    public AudioBookNContentActivity() {
        LoggerFactory.getInstance().getLogger("AudioBookNContentActivity");
    }

    @Override
    protected void requestDownload() {
        // Nothing is queued unless the user is logged in or guest downloads are allowed, so for
        // other guests the request has no effect.
        if (isLoggedIn() || isGuestDownloadAllowed()) {
            ContentImporter contentImporter = new ContentImporter();
            contentImporter.saveAbook(content);
        }
    }

    @Override
    protected void openAlbumActivity() {
        // Builds the tabs intent from this activity, the argument 1 and the content's uuid as a
        // long.
        startActivity(GeneralUtil.createAudioBookTabsIntent(this, 1, content.getUuid().longValue()));
    }

    @Override
    protected void bindActionButton(ContentViews views) {
        views.actionButton.setVisibility(View.VISIBLE);
        views.scheduleButton.setVisibility(View.GONE);
        views.secondButton.setVisibility(View.GONE);
        // Download state picks the rule set: a book not yet on the device can be previewed or
        // bought, and a downloaded one is played.
        boolean isDownloaded = AppService.getInstance().hasContent(content.getUuid().longValue(), content.getType());
        if (!isDownloaded) {
            if (views.hasCost) {
                // A subscription purchase is needed when the item has a cost, is unpaid, and the
                // subscription is either disabled or not bought. For example, with ugc_subscribe
                // false, every unpaid costed item gets the buy button.
                if (!content.getPaid() && !(getResources().getBoolean(R.bool.ugc_subscribe) && InventoryLoader.isPurchased(getString(R.string.ugc_subscriber_sku)))) {
                    // need subscription buy
                    views.actionButton.setText(getString(R.string.do_buy));
                    views.actionButton.setOnClickListener(subscribeClickListener);
                } else {
                    views.actionButton.setText(getString(R.string.do_show_audiobook));
                    views.actionButton.setOnClickListener(buyClickListener);
                }
            } else {
                // A free item that is still unpaid gets the preview listener. Paid or non-free
                // items keep the same label but go to the buy listener.
                if (views.isFree && !content.getPaid()) {
                    views.actionButton.setText(getString(R.string.do_show_audiobook));
                    views.actionButton.setOnClickListener(previewClickListener);
                } else {
                    views.actionButton.setText(getString(R.string.do_show_audiobook));
                    views.actionButton.setOnClickListener(buyClickListener);
                }
            }
        } else {
            // Applies the same subscription test as for undownloaded books, so a downloaded but
            // unpaid costed book still shows buy until the subscription is owned.
            if (views.hasCost && !(getResources().getBoolean(R.bool.ugc_subscribe) && InventoryLoader.isPurchased(getString(R.string.ugc_subscriber_sku))) && !content.getPaid()) {
                // need subscription buy
                views.actionButton.setText(getString(R.string.do_buy));
                views.actionButton.setOnClickListener(subscribeClickListener);
            } else {
                views.actionButton.setText(getString(R.string.do_show_audiobook));
                views.actionButton.setOnClickListener(playClickListener);
            }
        }
    }

    /**
     * Offers the subscription only when ugc_subscribe is on; otherwise it goes straight to the
     * single-item purchase.
     */
    private View.OnClickListener subscribeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getResources().getBoolean(R.bool.ugc_subscribe)) {
                DialogPal.showAsk(AudioBookNContentActivity.this, getString(R.string.special_offer),
                        getString(R.string.subscribe_ugc), getString(R.string.subscribe_me), getString(R.string.dont_want_audiobook),
                        true, new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {

                                // The dismiss callback opens a payment URI for the subscriber
                                // product uuid and this app's package with ACTION_VIEW, and
                                // request code 23 identifies the result. The cancel callback below
                                // falls back to startPurchase.
                                Uri uri = GeneralUtil.buildPaymentUri(AudioBookNContentActivity.this,
                                        Long.valueOf(getResources().getInteger(R.integer.ugc_subscriber_uuid)),
                                        JHubApp.me.getPackageName(), (String) null, (Integer) null);

                                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
                                startActivityForResult(intent, 23);
                            }
                        }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        startPurchase();
                    }
                });
            } else {
                startPurchase();
            }
        }
    };


}
