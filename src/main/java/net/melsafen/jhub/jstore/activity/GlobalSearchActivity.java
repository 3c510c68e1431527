/*
 * Runs a paged text search and shows the results in an auto-fitting grid. A query can come from
 * the search button, the keyboard search action or a "search" intent extra. submitSearch clears
 * the adapter and starts a SearchTask, which reads the query, theme, page size and page on the UI
 * thread, fetches one page in the background and appends it to the shared ClipContentAdapter.
 * Further pages load when onIndexSelected reaches the trigger index, guarded by the loading and
 * endReached flags. Failures show a retry strip, and a row of item type 9 serves as the progress
 * row while a later page loads.
 */
package net.melsafen.jhub.jstore.activity;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import app.log.LoggerFactory;
import net.melsafen.jhub.R;
import net.melsafen.jhub.adapter.ClipContentAdapter;
import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.json.SonList;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.listeners.IndexCallback;
import net.melsafen.jhub.service.ApiService;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.util.SonSuccessTask;
import net.melsafen.jhub.viewholders.RowViewFactory;
import net.melsafen.jhub.views.AutofitGridRecyclerView;
import net.melsafen.jhub.views.ToastUtils;

/***
 * Global search
 */
public class GlobalSearchActivity extends BaseActivity
        implements ActivityFlag, ConnectionListener, IndexCallback {

    /**
     * Supplies the theme name used by the adapter, the strip choice and each search request, and
     * applies the theme in onCreate.
     */
    private ThemedActivityHelper scope;
    private ConnectivityWatcher lifecycle;

    private EditText searchInput;

    /**
     * Holds the latest request; starting or resetting a search cancels it first so only one task
     * feeds the adapter.
     */
    private SonSuccessTask<Void, Void, ? extends SonSuccess> searchTask;

    /**
     * Set by loadNextPage and cleared by appendItems, onFailure and resetSearch, so a page request
     * is not repeated while one is in flight.
     */
    private boolean loading;
    /**
     * Set when a page comes back shorter than the page size; loadNextPage then stops asking for
     * more until resetSearch clears it.
     */
    private boolean endReached = false;

    public GlobalSearchActivity() {
        LoggerFactory.getInstance().getLogger("GlobalSearchActivity");
    }

    // showing retry strip
    private void showRetryStrip(boolean show, SonSuccess success) {
        GeneralUtil.showRetryStrip(this, findViewById(R.id.linRetryStrip), show, success);
    }

    /**
     * With results already shown this only hides the strip; loading was cleared on failure, so the
     * next page is requested again when the scroll reaches the trigger index.
     */
    private void retrySearch(){
        showRetryStrip(false, null);
        if(getSearchAdapter().isEmpty()){
            startSearch();
        }
    }

    private AutofitGridRecyclerView getRecyclerView(){
        return (AutofitGridRecyclerView) findViewById(R.id.recycler_view);
    }

    /**
     * return search query text
     *
     * @return search query or null
     */
    private String lastQuery;
    /**
     * The query is read from the input only while the adapter is empty, so later pages keep using
     * the text of the first page even if the field has been edited since.
     */
    private String getQuery() {
        if (getSearchAdapter().getItems().size()==0) {
            lastQuery = searchInput.getText().toString().trim();
        }
        return lastQuery;
    }

    /***
     * Search button is pressed for submitting current query
     */
    private void submitSearch() {
        String query = searchInput.getText().toString();
        // Queries shorter than two characters after trimming are rejected with a toast, and the
        // current results are left as they are.
        if (query == null || query.trim().length() < 2) {
            ToastUtils.makeText(this, getString(R.string.msg_short_search_string), Toast.LENGTH_SHORT).show();
            return;
        }
        GeneralUtil.hideKeyboard(getWindow().getDecorView().getRootView());
        // Clearing the adapter first makes getQuery read the new text from the input when the task
        // starts.
        resetSearch();
        startSearch();
    }

    @Override
    public void onConnectionRestored(){
    }

    /**
     * Inflate next page of list adapter when the selected index reaches the item count
     * minus the page size divided by the load threshold
     */
    @Override
    public void onIndexSelected(int index) {
        // Example: with 40 items, page size 20 and threshold 4, the trigger index is 40 - 20/4 =
        // 35; only that exact index starts the next page.
        int remainingItems = getSearchAdapter().getItemCount() - (getSearchAdapter().getPageSize() / getSearchAdapter().getLoadThreshold());
        if (index == remainingItems) {
            loadNextPage();
        }
    }

    /**
     * Task handling method to add retrieved items to adapter
     * @param items
     */
    public void appendItems(List<SonItem> items){
        // A null or empty page adds nothing but still clears the loading flag.
        if (items != null && items.size()>0) {
            getSearchAdapter().addItems(items);
        }
        loading = false;
    }

    /**
     * Show error message and retry button
     * @param success
     */
    public void showError(SonSuccess success){
        showRetryStrip(true, success);
        // The listener is set again on every error; a click hides the strip and goes through
        // retrySearch.
        findViewById(R.id.linRetryStrip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.linRetryStrip).setVisibility(View.GONE);
                GlobalSearchActivity.this.retrySearch();
            }
        });
    }

    /**
     * Show or hide the progress indicator
     * <p>
     * @param loading true to show the progress indicator, false to hide it
     */
    public void showProgress(boolean loading){
        if (loading){
            // With items present, a progress row of item type 9 is appended to the list and
            // announced once the recycler is not computing layout; with an empty grid the
            // full-screen indicator is used instead.
            if (getSearchAdapter().getItemCount() > 0){
                SonItem progress = new SonItem();
                progress.setItemType(9);
                getSearchAdapter().getItems().add(progress);
                scrollWhenIdle(new Handler(), getRecyclerView(), getSearchAdapter());
            }else {
                findViewById(R.id.progressOnscreen).setVisibility(View.VISIBLE);
            }
        }else {
            // Only a trailing type 9 row is removed, so calling this when no progress row exists
            // leaves the results untouched.
            if (getSearchAdapter().getItemCount()>0 &&
                    getSearchAdapter().getItems().get(getSearchAdapter().getItemCount()-1).getItemType() ==
                    9){
                getSearchAdapter().getItems().remove(getSearchAdapter().getItemCount()-1);
                // After the removal the item count equals the index the progress row had; e.g. 11
                // rows with the progress row at 10 leave a count of 10, which is the position
                // reported.
                getSearchAdapter().notifyItemRemoved(getSearchAdapter().getItemCount());
            }
            // The full-screen indicator is hidden in every case, so one shown before the first
            // page is cleared too.
            findViewById(R.id.progressOnscreen).setVisibility(View.GONE);
        }
    }

    /**
     * Retrieve Adapter when it is created
     * @return Adapter attached to recycler
     */
    public ClipContentAdapter getSearchAdapter(){
        // Only valid after onCreate has set the content view and assigned the adapter.
        return (ClipContentAdapter) getRecyclerView().getAdapter();
    }

    /**
     * Shows the title search bar and wires its search button to submitSearch and its close button
     * to finish.
     */
    public void setupTitleBar(){
        View parent = findViewById(R.id.linTitleSearch);
        parent.setVisibility(View.VISIBLE);
        parent.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        View button = findViewById(R.id.btnDoSearch);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitSearch();
            }
        });

        button = findViewById(R.id.btnTitleCloseSearch);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Also used for next pages: the new task reads the adapter's current page, so whether it
     * fetches the first or a later page depends only on the adapter state.
     */
    public void startSearch(){
        showRetryStrip(false, null);
        if (searchTask != null){
            searchTask.cancel(true);
        }
        searchTask = new SearchTask();
        searchTask.execute();
    }

    protected void loadNextPage(){
        // Both flags must be clear; loading is set here before the task starts so repeated index
        // callbacks for the same position do not queue another request.
        if (!loading && !endReached){
            loading = true;
            startSearch();
        }
    }

    /**
     * Reset search: cancel ongoing request and clear adapter contents
     */
    public void resetSearch(){
        if (searchTask!=null) {
            searchTask.cancel(true);
        }
        showProgress(false);
        endReached = false;
        loading = false;
        getSearchAdapter().clearItems();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The helpers and the theme are set up before super.onCreate so the theme is in place when
        // the activity is created.
        scope = new ThemedActivityHelper(this);
        lifecycle = new ConnectivityWatcher(this);
        resetScope();
        super.onCreate(savedInstanceState);
        ThemedActivityHelper.setTranslucentStatus(this);
        setContentView(R.layout.global_search_activity);
        setupTitleBar();
        searchInput = (EditText) findViewById(R.id.editSearchTitle);
        searchInput.setVisibility(View.VISIBLE);

        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent k) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    GlobalSearchActivity.this.submitSearch();
                    return true;
                }
                return false;
            }
        });

        /***
         * UI: Grid adapter assignment and listening
         */
        AutofitGridRecyclerView recyclerView = getRecyclerView();
        // The adapter starts with an empty list; its page size, page and load threshold drive the
        // paging.
        recyclerView.setAdapter(new ClipContentAdapter(this, this, scope.getThemeName(), new ArrayList<SonItem>(), this));
        // spanSizeLookup lets rows of different types take different span widths.
        recyclerView.getManager().setSpanSizeLookup(spanSizeLookup);
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                // Any touch on the grid hides the keyboard; returning false leaves scrolling and
                // clicks to the recycler.
                GeneralUtil.hideKeyboard(v);
                return false;
            }
        });

        /**
         * UI: show the strip that matches the current theme
         */
        ViewGroup globalStrip;
        // The "GLOBAL" theme shows strip_global, and any other theme shows strip_content.
        if (scope.getThemeName().equals("GLOBAL")) {
            globalStrip = (LinearLayout) findViewById(R.id.strip_global);
        } else {
            globalStrip = (LinearLayout) findViewById(R.id.strip_content);
        }
        globalStrip.setVisibility(View.VISIBLE);

        // A "search" extra pre-fills the field and the cursor is moved to the end after a 50 ms
        // delay; the search runs at once when the text has at least two characters, with
        // submitSearch applying its own trimmed check.
        if (!TextUtils.isEmpty(getIntent().getStringExtra("search"))) {
            searchInput.setText(getIntent().getStringExtra("search"));
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (GlobalSearchActivity.this.searchInput.getText().length() > 0) {
                        GlobalSearchActivity.this.searchInput.setSelection(GlobalSearchActivity.this.searchInput.getText().length());
                    }
                }
            }, 50);
            if (searchInput.length() >= 2){
                submitSearch();
            }
        }
    }

    // span size strategy for the grid layout manager, as rows have different layout types
    private GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
        @Override
        public int getSpanSize(int position) {
            // Span sizes come from RowViewFactory, which sees the current adapter and recycler for
            // each position.
            return RowViewFactory.getSpanSize(position, GlobalSearchActivity.this.getSearchAdapter(), getRecyclerView());
        }
    };

    // SearchTask retrieves response from web, parse them and send to UI thread
    private class SearchTask extends SonSuccessTask<Void, Void, SonList> {

        /**
         * Captured in onPreExecute on the UI thread, so doInBackground uses them without touching
         * the views or the adapter.
         */
        private String query;
        private String theme;
        private int pageSize;
        private int page;

        @Override
        protected void onPreExecute() {
            query = getQuery();
            theme = GlobalSearchActivity.this.scope.getThemeName();
            pageSize = getSearchAdapter().getPageSize();
            page = getSearchAdapter().getPage();
            // Shown before the request, so a page load puts the progress row at the end of the
            // current results.
            showProgress(true);
        }

        @Override
        protected SonList doInBackground(Void... params) {
            // Returns the page for the captured query, theme, size and page; the result goes to
            // onSuccess or onFailure.
            return ApiService.getInstance().getListByName(query, theme,
                            pageSize,
                            page);
        }

        @Override
        protected void onFailure(SonList response) {
            // Results that arrive after the activity has started finishing are dropped.
            if (!isFinishing()) {
                showProgress(false);
                loading = false;
                showError(response);
            }
        }
        @Override
        protected void onWarnings(List<String> response) {

        }

        @Override
        protected void onSuccess(SonList response) {
            if (!isFinishing()) {
                // The progress row is removed before new items are appended, so it never sits
                // between result rows.
                showProgress(false);
                // The adapter's page advances before the items are added, so the next task
                // requests the following page.
                getSearchAdapter().nextPage();
                // Example: with page size 20, a page of 12 items marks the end; exactly 20 allows
                // another request, which may come back empty.
                if (response.getItems().size() < getSearchAdapter().getPageSize()){
                    endReached = true;
                }
                appendItems(response.getItems());
                // A count of zero after appending means the first page was empty.
                if (getSearchAdapter().getItemCount() == 0) {
                    ToastUtils.makeText(getBaseContext(), getString(R.string.content_not_found), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Notifies the adapter of its last row once the recycler view is no longer busy,
     * re-posting itself until then.
     */
    private void scrollWhenIdle(final Handler responder, final RecyclerView view, final RecyclerView.Adapter layoutManager) {
        // Each attempt is posted to the handler; while the recycler is computing layout the
        // runnable posts itself again, since notifying the adapter during a layout pass throws.
        responder.post(new Runnable() {
            @Override
            public void run() {
                if (view.isComputingLayout()){
                    scrollWhenIdle(responder, view, layoutManager);
                }else {
                    layoutManager.notifyItemInserted(layoutManager.getItemCount() - 1);
                }
            }
        });
    }

    @Override
    protected void onPause() {
        // The connectivity listener is registered only between onResume and onPause.
        lifecycle.unregister(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycle.register(this);
    }

    public void resetScope(){
        scope.applyTheme();
    }
}
