/*
 * Shows a banner ad card. The first item of the ad gets a thumbnail, title, price and an action
 * button, and the button's network work runs on background tasks. bindAd sizes the card, fills the
 * views, then calls onDisappear to set the button label from the item's download or install state.
 * A click cancels a scheduled download, or starts ItemInfoTask for app types and
 * ContentDownloadTask for other types. The holder keeps one task in currentTask, and starting a
 * new one cancels the old one; a successful ItemInfoTask with a compatible result chains into
 * ContentDownloadTask, which hands off to ContentDownloadHandler.
 */
package net.melsafen.jhub.viewholders;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.R;
import net.melsafen.jhub.database.dao.ContentCatalog;
import net.melsafen.jhub.json.SonAds;
import net.melsafen.jhub.json.SonContent;
import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.jstore.service.AppService;
import net.melsafen.jhub.jstore.service.DownloadScheduleReceiver;
import net.melsafen.jhub.picture.LazyPicture;
import net.melsafen.jhub.service.ApiService;
import net.melsafen.jhub.service.InventoryLoader;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.util.SonSuccessTask;
import net.melsafen.jhub.views.StoreThumbView;
import net.melsafen.jhub.views.ToastUtils;

public class AdsBannerViewHolder extends AdViewHolder2 {

    private CardView cardView;
    private StoreThumbView thumbView;
    private TextView titleView;
    private TextView descView;
    private TextView priceView;
    private Button downloadButton;
    private LinearLayout contentLayout;
    /**
     * Passed unchanged to ContentDownloadHandler.create when a download is handled.
     */
    private Object extra;
    /**
     * The one pending task for this holder; startDownload and startInfoTask cancel it before
     * replacing it.
     */
    private SonSuccessTask<Object, Void, ? extends SonSuccess> currentTask;

    public AdsBannerViewHolder(View itemView, Object extra) {
        super(itemView);
        this.extra = extra;
        this.cardView = itemView.findViewById(R.id.cardView);
        this.thumbView = itemView.findViewById(R.id.imgThumb);
        this.titleView = itemView.findViewById(R.id.thumbTitle);
        this.descView = itemView.findViewById(R.id.thumbDesc);
        this.priceView = itemView.findViewById(R.id.thumbPrice);
        this.downloadButton = itemView.findViewById(R.id.btnDownload);
        this.contentLayout = itemView.findViewById(R.id.linear_content);
    }

    /**
     * Tablets use 75% of the screen width and other screens use the full width; e.g. 1600 px on a
     * tablet gives 1600*75/100 = 1200. Multiplying before dividing keeps the integer percentage
     * from truncating to zero.
     */
    private int getThumbWidth() {
        return GeneralUtil.isTabletScreen(context) ? context.getResources().getDisplayMetrics().widthPixels * 75 / 100 : context.getResources().getDisplayMetrics().widthPixels;
    }

    private LinearLayout.LayoutParams buildLayoutParams() {
        // Tablets get explicit params of getThumbWidth() by adRowHeight(); other screens use the
        // parent's createAdLayoutParams.
        return GeneralUtil.isTabletScreen(context) ? new LinearLayout.LayoutParams(getThumbWidth(), adRowHeight()) : super.createAdLayoutParams();
    }

    /**
     * Content may be null, as on the direct click path; ContentDownloadTask then uses the result
     * it fetches itself.
     */
    private void startDownload(SonContent content, SonItem item) {
        if (this.currentTask != null) {
            this.currentTask.cancel(true);
        }
        this.currentTask = new ContentDownloadTask(content, item);
        this.currentTask.execute();
    }

    private void startInfoTask(SonItem item) {
        if (this.currentTask != null) {
            this.currentTask.cancel(true);
        }
        this.currentTask = new ItemInfoTask(item);
        this.currentTask.execute();
    }

    /**
     * Sets the button label for the first item. It shows stop while a download for its uuid is
     * scheduled. Otherwise app types show lunch when the package is installed, else download.
     * Other types show do_show when AppService already has the content, else download.
     */
    @Override
    public void onDisappear() {
        // An ad with no items has no button state to set.
        if (ad.getItems() == null || ad.getItems().size() == 0) {
            return;
        }
        final SonItem item = (SonItem) ad.getItems().get(0);
        if (DownloadScheduleReceiver.getInstance().findDownload(item.getUuid().longValue()) == null) {
            if (ContentCatalog.isAppType(item.getContentType())) {
                PackageInfo app;
                PackageInfo packageInfo = null;
                if (ContentCatalog.isAppType(item.getContentType())) {
                    try {
                        // NameNotFoundException means the package is not installed, so packageInfo
                        // stays null and the label falls back to download.
                        app = JHubApp.me.getPackageManager().getPackageInfo(item.getPackageName(), 128);
                    } catch (PackageManager.NameNotFoundException e) {
                        app = packageInfo;
                    }
                    packageInfo = app;
                }
                this.downloadButton.setText(packageInfo != null ? R.string.lunch : R.string.download);
            } else {
                this.downloadButton.setText(AppService.getInstance().hasContent(item.getUuid(), item.getContentType()) ? R.string.do_show : R.string.download);
            }
        } else {
            this.downloadButton.setText(R.string.stop);
        }
    }

    @Override
    public int adRowHeight() {
        // Height is width × 1.1818181, rounded; e.g. width 1080 gives 1276.36, which rounds to
        // 1276 px.
        return Math.round(((float) getThumbWidth()) * 1.1818181f);
    }

    @Override
    public int rowHeight() {
        // The same height converted from px to dp through pxToDp.
        return GeneralUtil.pxToDp(adRowHeight());
    }

    @Override
    public void bindAd(final SonAds ads) {
        super.bindAd(ads);
        // Layout params are set on every bind because the holder is reused across rows and screen
        // types.
        this.cardView.setLayoutParams(buildLayoutParams());
        this.adTitle.setLineSpacing(0.0f, 0.7f);
        if (ads.getBackColor() != null) {
            // ad color with 0xAA alpha
            this.contentLayout.setBackgroundColor(ads.getBackColor() | -1442840576);
        }
        // With no items, the content row is hidden and the method returns before any item view or
        // button listener is set.
        if (ads.getItems() == null || ads.getItems().size() == 0) {
            this.contentLayout.setVisibility(View.GONE);
            return;
        }
        LinearLayout linearLayout = this.contentLayout;
        linearLayout.setVisibility(View.VISIBLE);
        final SonItem item = (SonItem) ads.getItems().get(0);
        if (item != null) {
            GeneralUtil.setThumbType(this.thumbView, item.getContentType());
            LazyPicture pic = this.thumbView.getLazyPicture();
            if (null == pic) {
                pic = new LazyPicture();
            }
            // APP and GAME thumbnails load through loadCategoryByName and all other types through
            // loadByName; both reuse the view's existing LazyPicture when it has one.
            if ("APP".equals(item.getContentType()) || "GAME".equals(item.getContentType())) {
                pic.loadCategoryByName(item.getUuid(), item.getContentType(), item.getVersionCode());
            } else {
                pic.loadByName(item.getUuid(), item.getContentType(), item.getVersionCode());
            }
            this.thumbView.setImageDrawable(pic);
            this.titleView.setText(item.getTitle());
            this.descView.setText(ads.getSubTitle());
            // Author and post items hide the price with INVISIBLE, which keeps its space in the
            // layout, unlike GONE.
            boolean hidePrice = ContentCatalog.isAuthorType(item.getContentType()) || ContentCatalog.isPostType(item.getContentType());
            if (!hidePrice) {
                this.priceView.setText(GeneralUtil.formatItemPriceAlt(context, item));
            }
            this.priceView.setVisibility(hidePrice ? View.INVISIBLE : View.VISIBLE);
            // Sets the button's first label from the current download and install state.
            onDisappear();
            this.downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A scheduled download for this uuid is cancelled. Otherwise app types first
                    // fetch link info through ItemInfoTask, and other types download directly with
                    // null content.
                    if (DownloadScheduleReceiver.getInstance().findDownload(item.getUuid().longValue()) == null) {
                        if (ContentCatalog.isAppType(item.getContentType())) {
                            AdsBannerViewHolder.this.startInfoTask(item);
                        } else {
                            AdsBannerViewHolder.this.startDownload(null, item);
                        }
                    } else {
                        DownloadScheduleReceiver.getInstance().cancelDownload(item.getUuid());
                    }
                }
            });
        }
    }

    /**
     * Fetches the item's content link with the auth token in the background. On success, any
     * compatibility level other than exactly 0, including null, starts ContentDownloadTask with
     * the result. Level 0 shows an incompatible toast instead, and failure shows the error message
     * as a toast.
     */
    private class ItemInfoTask extends SonSuccessTask<Object, Void, SonContent> {
        protected SonItem item;

        public ItemInfoTask(SonItem sonItem) {
            this.item = sonItem;
        }

        @Override
        protected void onWarnings(List<String> list) {

        }

        @Override
        protected void onFailure(SonContent p) {
            ToastUtils.makeText(context, GeneralUtil.getErrorMessage(context, (SonSuccess) p), Toast.LENGTH_SHORT).show();
        }

        @Override
        protected void onSuccess(SonContent result) {
            // A null compatibility level counts as compatible, so the download goes ahead.
            if (result.getCompatibilityLevel() == null || result.getCompatibilityLevel().intValue() != 0) {
                AdsBannerViewHolder.this.startDownload(result, item);
            } else {
                ToastUtils.makeText(context, result.getTitle() + " " + context.getString(R.string._is_incompatible_with_your_devive), Toast.LENGTH_SHORT).show();
            }

        }

        @Override
        protected SonContent doInBackground(Object... voids) {
            return ApiService.getInstance().getContentLink(AccountUtil.getAuthToken(), this.item.getUuid());
        }
    }

    /**
     * Reuses ItemInfoTask's item field and failure toast but overrides the fetch and the success
     * step.
     */
    private class ContentDownloadTask extends ItemInfoTask {
        private SonContent content;

        public ContentDownloadTask(SonContent sonContent, SonItem sonItem) {
            super(sonItem);
            this.content = sonContent;
        }

        @Override
        protected SonContent doInBackground(Object... objs) {
            // Video and audio items load the inventory and then fetch a revision for the item's
            // type and version; all other types fetch the content page.
            if (ContentCatalog.isVideoType(item.getContentType()) || ContentCatalog.isAudioType(item.getContentType())) {
                InventoryLoader.loadInventory(AdsBannerViewHolder.this.context);
                return ApiService.getInstance().getContentRevision(AccountUtil.getAuthToken(), this.item.getUuid(), this.item.getContentType(), this.item.getVersionCode(), null, null);
            }
            return ApiService.getInstance().getContentPage(AccountUtil.getAuthToken(), this.item.getUuid(), (Integer) null);
        }

        @Override
        protected void onSuccess(SonContent result) {
            // When ItemInfoTask supplied content, only the paid flag is copied onto it from the
            // new result; on the direct path the fetched result becomes the content.
            if (this.content != null) {
                this.content.setPaid(result.getPaid());
            } else {
                this.content = result;
            }
            ContentDownloadHandler.create(AdsBannerViewHolder.this.context, this.content, this.item, AdsBannerViewHolder.this.extra).handleImmediateDownload();
        }
    }
}
