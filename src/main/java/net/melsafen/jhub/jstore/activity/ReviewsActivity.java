/*
 * Shows the review list for one content item on top of the shared comment screen. It fills in a
 * page size of 15, the type constants and the intent extra that carries the summary. Loading runs
 * LoadReviewsTask, which asks the API for a page of reviews by item, sort, page size and page,
 * while the base LoadTask handles the result. The add button opens the review form only when the
 * user is signed in and one of the allowed conditions holds.
 */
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

public class ReviewsActivity extends CommentsActivity {

    public ReviewsActivity() {
        LoggerFactory.getInstance().getLogger("ReviewsActivity");
    }

    @Override
    protected int getRootCommentType() {
        return 2220;
    }

    @Override
    protected void readSummaryFromIntent() {
        reviewSummary = (SonReviewSummary) getIntent().getSerializableExtra("PARAM_SUMMARY");
    }

    private void openInsertReview(View v) {
        Intent intent = new Intent(this, InsertReviewActivity.class);
        // The form receives every extra of this screen's intent, so it gets the same item data.
        intent.putExtras(getIntent().getExtras());

        GeneralUtil.startActivityWithTransition(this, intent, v);
    }

    @Override
    protected int getPageSize() {
        return 15;
    }

    @Override
    protected int getSummaryType() {
        return 8;
    }

    @Override
    protected void loadComments() {

        // Hides any earlier retry strip and cancels a running load before starting a new one, so
        // only one page request is active at a time.
        showRetry(false, null);

        if (currentTask != null) {
            currentTask.cancel(true);
        }

        currentTask = new LoadReviewsTask();
        currentTask.execute();
    }

    @Override
    protected void showNoComments() {
        findViewById(R.id.notification_relative).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.notification)).setText(getString(commentable ? R.string.no_reviews_do_add_here
                : R.string.no_reviews));
    }

    @Override
    public void onClick(View v) {
        // Adding is allowed if commentable is set, or the content is owned at this version, or the
        // package is installed. Otherwise the user gets an alert.
        if (v.equals(commentFab)) {

            if (ensureSignedIn()) {

                boolean owned = AppService.getInstance().hasContent(uuid, themedHelper.getThemeName());

                PackageInfo pi = null;
                // getPackageInfo throws when the package is not installed, which leaves pi null
                // and counts as not installed below.
                try {
                    pi = getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
                } catch (PackageManager.NameNotFoundException e) {
                }

                if (!commentable && !owned && pi == null) {
                    DialogPal.showAlert(this, getString(R.string.add_review),
                            getString(R.string.error_limited_add_review));
                } else {
                    openInsertReview(v);
                }

            }
        }
    }

    private class LoadReviewsTask extends LoadTask {

        @Override
        protected SonReviewList doInBackground(Void... param) {
            JhubApi jhubApi = ApiService.getInstance();
            // Page and page size come from the adapter; sort order comes from the current sort.
            return jhubApi.getReviews(uuid, sort, getCommentAdapter().getPageSize(), getCommentAdapter().getPage(),
                    tokenFetcher.getAuthToken());
        }
    }

}
