package net.melsafen.jhub.jstore.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import app.log.LoggerFactory;
import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonReviewList;
import net.melsafen.jhub.json.SonReviewSummary;
import net.melsafen.jhub.jstore.service.AppService;
import net.melsafen.jhub.service.ApiService;
import net.melsafen.jhub.service.JhubApi;
import net.melsafen.jhub.util.DialogPal;
import net.melsafen.jhub.util.GeneralUtil;

/**
 * Review list for one content item, built on the shared comment screen with its own type, paging
 * and add rules.
 */
public class ReviewsActivity extends CommentsActivity {

    public ReviewsActivity() {
        LoggerFactory.getInstance().getLogger("ReviewsActivity");
    }

    @Override
    protected int getCommentType() {
        return 2220;
    }

    @Override
    protected void readSummary() {
        summary = (SonReviewSummary) getIntent().getSerializableExtra("PARAM_SUMMARY");
    }

    private void openInsertReview(View v) {
        Intent intent = new Intent(this, InsertReviewActivity.class);
        // Passes on every extra this screen got, so the insert screen sees the same content
        // identifiers.
        intent.putExtras(getIntent().getExtras());

        GeneralUtil.startActivityWithTransition(this, intent, v);
    }

    @Override
    protected int getPageSize() {
        return 15;
    }

    @Override
    protected int getMaxItems() {
        return 8;
    }

    @Override
    protected void loadReviews() {

        showRetryStrip(false, null);

        // Cancelling first keeps a slower earlier page from arriving after the new one.
        if (loadTask != null) {
            loadTask.cancel(true);
        }

        loadTask = new LoadReviewsTask();
        loadTask.execute();
    }

    @Override
    protected void showEmptyNotice() {
        findViewById(R.id.notification_relative).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.notification)).setText(getString(addAllowed ? R.string.no_reviews_do_add_here
                : R.string.no_reviews));
    }

    @Override
    public void onClick(View v) {
        // Adding is allowed if addAllowed is set, or the content is owned at this version, or the
        // package is installed. Otherwise the user gets an alert.
        if (v.equals(addButton)) {

            if (canAddReview()) {

                boolean owned = AppService.getInstance().hasContent(contentId, content.getVersion());

                PackageInfo pi = null;
                try {
                    // A NameNotFoundException leaves pi null, which counts as not installed.
                    pi = getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
                } catch (PackageManager.NameNotFoundException e) {
                }

                if (!addAllowed && !owned && pi == null) {
                    DialogPal.showAlert(this, getString(R.string.add_review),
                            getString(R.string.error_limited_add_review));
                } else {
                    openInsertReview(v);
                }

            }
        }
    }

    private class LoadReviewsTask extends ReviewLoadTask {

        @Override
        protected SonReviewList doInBackground(Void... param) {
            JhubApi jhubApi = ApiService.getInstance();
            // Page and page size come from the paging state; sort order comes from the current
            // filter.
            return jhubApi.getReviews(contentId, contentType, getPaging().getPage(), getPaging().getPageSize(),
                    filter.getSort());
        }
    }

}
