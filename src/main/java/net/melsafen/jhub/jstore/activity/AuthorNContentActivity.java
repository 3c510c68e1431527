/*
 * Shows an author's detail screen with no subtitle and no usable action. The main button keeps its
 * layout space but is invisible, the schedule and second buttons are removed, and both download
 * hooks are empty, so download requests do nothing.
 */
package net.melsafen.jhub.jstore.activity;

import android.view.View;

import app.log.LoggerFactory;

public class AuthorNContentActivity extends BaseDetailActivity {

    public AuthorNContentActivity() {
        LoggerFactory.getInstance().getLogger("AuthorNContentActivity");
    }

    @Override
    protected void hideSubtitle(ContentViews views) {
        views.subtitleView.setText("");
        views.subtitleView.setVisibility(View.GONE);
    }

    @Override
    protected void bindActionButton(ContentViews views) {
        views.actionButton.setVisibility(View.INVISIBLE);
        views.scheduleButton.setVisibility(View.GONE);
        views.secondButton.setVisibility(View.GONE);
    }


    @Override
    protected void onDownloadRequested(boolean ready) {

    }

    @Override
    protected void handleImmediateDownload() {

    }


}
