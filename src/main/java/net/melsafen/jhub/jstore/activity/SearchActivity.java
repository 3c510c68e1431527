/*
 * Shows paged content search results for a term taken from the "PARAM_SEARCH_TERM" extra or from a
 * link URI. initViews sets up the list and title, and reloadIfNeeded starts a fresh search only
 * when a term exists and the list is empty. Each SearchTask appends one page, advancing the
 * adapter's page and marking the end when a page comes back short. A failed request shows a retry
 * strip; tapping it clears the list and searches again.
 */
package net.melsafen.jhub.jstore.activity;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import app.log.LoggerFactory;
import net.melsafen.jhub.R;
import net.melsafen.jhub.adapter.ClipContentAdapter;
import net.melsafen.jhub.content.model.ContentTypeFlags;
import net.melsafen.jhub.json.SonList;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.service.ApiService;
import net.melsafen.jhub.service.JhubApi;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.util.SonSuccessTask;
import net.melsafen.jhub.views.ToastUtils;

public class SearchActivity extends ListActivity implements ActivityFlag {

    private String searchTerm;

    public SearchActivity() {
        LoggerFactory.getInstance().getLogger("SearchActivity");
    }

    @Override
    public ClipContentAdapter getListAdapter() {
        return (ClipContentAdapter) getRecyclerView().getAdapter();
    }

    /**
     * Returns the search term as it stands; SearchTask sends it as the query name.
     */
    private String updateButtonLabels() {
        return searchTerm;
    }

    @Override
    public void reloadIfNeeded() {
        if (searchTerm != null && searchTerm.length() > 0) {
            if (getListAdapter() == null || getListAdapter().getItemCount() == 0) {
                reloadSearch();
            }
        }
    }

    private void reloadSearch() {
        applyFiltersAndReload();
        startLoading();
    }

    @Override
    protected void initViews() {

        // For a link, path segment 2 becomes the search term and segment 3, if present, the title;
        // for segments [a, b, shoes] the term is "shoes". A path too short to have segment 2 makes
        // get throw, which is caught and shown as invalid parameters, and setup goes on.
        Uri uri = GeneralUtil.cleanUri(getIntent().getData());

        if (uri != null) {
            try {
                getIntent().putExtra("PARAM_SEARCH_TERM", uri.getPathSegments().get(2));
                if (uri.getPathSegments().size() > 3 && uri.getPathSegments().get(3) != null)
                    getIntent().putExtra("PARAM_CAT_TITLE", uri.getPathSegments().get(3));
            } catch (Exception e) {
                showInvalidParameters();
            }
        }

        setContentView(R.layout.search_activity);

        setupSearchFragment();

        searchTerm = getIntent().getStringExtra("PARAM_SEARCH_TERM");
        filterMask = -1;

        RecyclerView rv = getRecyclerView();
        rv.setHasFixedSize(true);
        // The adapter starts with an empty list; getListAdapter casts to this type, so it must
        // stay a ClipContentAdapter.
        rv.setAdapter(new ClipContentAdapter(this, this, sessionManager.getThemeName(), new ArrayList<>(),
                this));

        categoryTitle = getIntent().hasExtra("PARAM_CAT_TITLE") ? getIntent().getStringExtra("PARAM_CAT_TITLE")
                : getString(R.string.search);

        TextView title = (TextView) findViewById(R.id.textTitle);
        title.setText(categoryTitle);

        searchButton = findViewById(R.id.btnSearch);
        searchButton.setOnClickListener(this);
        searchButton
                .setVisibility(ContentTypeFlags.hasFlag(sessionManager.getThemeName(), 128) ? View.VISIBLE
                        : View.GONE);

        showBackButton();
    }

    @Override
    public void startLoading() {
        showRetryStrip(false, null);

        if (loadTask != null) {
            loadTask.cancel(true);
        }

        loadTask = new SearchTask();
        loadTask.execute();
    }

    /**
     * Only resets state: it cancels the running request, hides progress, clears the end and
     * loading flags and empties the list. It starts no request, which is why reloadSearch calls
     * startLoading next.
     */
    @Override
    public void applyFiltersAndReload() {
        if (loadTask != null) {
            loadTask.cancel(true);
        }

        showProgress(false);
        endReached = false;
        loading = false;
        getListAdapter().clearItems();
    }

    private class SearchTask extends SonSuccessTask<Void, Void, SonList> {

        @Override
        protected SonList doInBackground(Void... param) {

            JhubApi jhubApi = ApiService.getInstance();

            return jhubApi.getListByName(updateButtonLabels(), sessionManager.getThemeName(),
                    getListAdapter().getPageSize(), getListAdapter().getPage());
        }

        @Override
        protected void onWarnings(List<String> warnings) {

        }

        @Override
        protected void onFailure(SonList sonFailure) {
            if (isFinishing()) {
                return;
            }

            showProgress(false);
            // loading is cleared here so the flag does not stay set after a failed request.
            loading = false;
            showRetry(sonFailure);
        }

        @Override
        protected void onSuccess(SonList body) {
            if (isFinishing()) {
                return;
            }

            showProgress(false);
            // The page advances before the items are added, so the next request asks for the
            // following page.
            getListAdapter().nextPage();

            if (body.getItems().size() == 0)
                ToastUtils.makeText(getBaseContext(), getString(R.string.content_not_found), Toast.LENGTH_LONG).show();

            // A short page marks the end: with a page size of 20, a page of 7 items sets
            // endReached.
            if (body.getItems().size() < getListAdapter().getPageSize())
                endReached = true;

            String title = null;

            if (body.getListName() != null)
                title = body.getListName();

            if (title != null) {
                // The list name is used only when titleText is still empty, so a title already
                // shown is kept.
                if (titleText.getText().length() == 0)
                    titleText.setText(title);
            }
            populateList(body);
            // Checked after populateList, so the empty notice appears only when the whole list is
            // empty, not merely when this page was.
            if (getListAdapter().getItemCount() == 0) {
                View notification = findViewById(R.id.notification_relative);
                if (notification != null)
                    notification.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onPreExecute() {
            showProgress(true);
        }
    }

    @Override
    public void showRetry(SonSuccess failure) {
        showRetryStrip(true, failure);
        findViewById(R.id.linRetryStrip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRetryStrip(false, null);
                reloadSearch();
            }
        });
    }

}
