/*
 * Shows a picture ad from its bid and reports the bid's tracking URLs as HTTP requests started
 * through DownloadTask. Impression and burl URLs are sent the first time onAppear runs and are
 * then cleared from the bid. Click URLs are sent on every click, before the inherited click
 * handling runs. The outcome of each request is only written to the debug log.
 */
package net.melsafen.jhub.viewholders;

import android.view.View;

import app.http.DownloadEvent;
import app.http.DownloadListener;
import app.http.HttpRequest;
import app.log.LoggerFactory;
import net.melsafen.jhub.jstore.service.DownloadTask;

public class AdPictureViewHolder extends AdBaseViewHolder {

    /**
     * Logger used for every tracking success and failure line.
     */
    private LoggerFactory.TagLogger tracker = LoggerFactory.getInstance().getLogger("AdsPictureRTBViewHolder");

    public AdPictureViewHolder(View itemView) {
        super(itemView);
    }

    private void fireClickUrls() {
        if (ad.getSonBid() != null && ad.getSonBid().getClickUrls() != null) {
            for (String urls : ad.getSonBid().getClickUrls()) {
                trackEvent(urls, "AdsBidId: " + ad.getSonBid().getId() + " ClickUrls");
            }
        }
    }

    /**
     * Starts one request: COMPLETED logs success, ERROR logs the status code and error, and any
     * other event is ignored.
     */
    private void trackEvent(String url, final String debugPrefix) {
        DownloadTask.start(url, new DownloadListener() {
            @Override
            public void onEvent(HttpRequest request, DownloadEvent event) {
                if (event.equals(DownloadEvent.COMPLETED)) {
                    tracker.debug(debugPrefix + " success");
                } else if (event.equals(DownloadEvent.ERROR)) {
                    tracker.debug(debugPrefix + " fail! " + request.statusCode + " " + request.error);
                }
            }
        });
    }


    @Override
    public void onAppear() {

        if (ad.getSonBid() != null) {
            if (ad.getSonBid().getImpressionUrls() != null) {
                for (String urls : ad.getSonBid().getImpressionUrls()) {
                    trackEvent(urls, "AdsBidId: " + ad.getSonBid().getId() + " ImpressionUrl");
                }
                // Clearing the list makes later appearances of the same bid skip these URLs; the
                // burl below is cleared the same way.
                ad.getSonBid().setImpressionUrls(null);
            }
            if (ad.getSonBid().getBurl() != null) {
                trackEvent(ad.getSonBid().getBurl(), "AdsBidId: " + ad.getSonBid().getId() + " Burl");
                ad.getSonBid().setBurl(null);
            }
        }
    }

    @Override
    public void loadAdImage() {
        // Uses the hash code of the bid id as the image key; the bid is dereferenced without a
        // null check, so a bid must be present here.
        adImage.loadAdWithUrl((long) ad.getSonBid().getId().hashCode(), ad.getSonBid().getLandscapeUrl());
    }

    @Override
    public void onClick(View v) {
        fireClickUrls();
        super.onClick(v);
    }

}
