/*
 * Detail screen for a post whose download and action hooks are all empty. loadContentFromIntent
 * shows the title of the content carried by the intent and returns false. After the parent
 * onCreate, the favourite and share buttons are hidden.
 */
package net.melsafen.jhub.jstore.activity;

import android.os.Bundle;
import android.view.View;

import java.util.Arrays;
import java.util.List;

import app.log.LoggerFactory;
import net.melsafen.jhub.R;
import net.melsafen.jhub.util.GeneralUtil;

public class PostNContentActivity extends BaseDetailActivity {

    /**
     * Both lists hold the same six ids in the same order.
     */
    private List<Integer> marketIds = Arrays.asList(36, 37, 35, 32, 33, 38);
    private List<Integer> otherMarketIds = Arrays.asList(36, 37, 35, 32, 33, 38);

    public PostNContentActivity() {
        LoggerFactory.getInstance().getLogger("PostNContentActivity");
    }

    @Override
    protected void bindActionButton(BaseDetailActivity.ContentViews c) {

    }

    @Override
    protected void hideSubtitle(ContentViews c) {

    }

    @Override
    protected void onDownloadRequested(boolean isChecked) {

    }

    @Override
    protected void handleImmediateDownload() {

    }

    protected int getItemCount() {
        // A marketId string of "1" selects marketIds and anything else selects otherMarketIds;
        // either way the count is 6.
        List<Integer> ids = getString(R.string.marketId).equals("1") ? marketIds : otherMarketIds;
        return ids.size();
    }

    protected List<Integer> getOtherIds() {
        return otherMarketIds;
    }

    protected List<Integer> getMainIds() {
        return marketIds;
    }

    @Override
    protected boolean loadContentFromIntent() {
        content = GeneralUtil.contentFromIntent(getIntent());
        // The title view is shown only when the intent carried content with a non-null title.
        if (content != null && content.getTitle() != null) {
            titleView.setText(content.getTitle());
            titleView.setVisibility(View.VISIBLE);
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs after super.onCreate so the views already exist when they are hidden.
        findViewById(R.id.btnToggleFav).setVisibility(View.GONE);
        findViewById(R.id.btnPropose).setVisibility(View.GONE);
    }
}
