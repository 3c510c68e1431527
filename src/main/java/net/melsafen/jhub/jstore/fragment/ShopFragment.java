/*
 * Builds a paged screen of mixed rows (category rows, ads, accounts and others) in a grid.
 * loadMore starts ScreenLoadTask, which uses the screen passed in the arguments for the first page
 * and otherwise fetches page `page` from the API. Ad rows are then matched with bids, and any ad
 * row left without a bid is dropped. ComplexRowAdapter.addItems flattens each page into adapter
 * rows, adding separator rows and splitting category rows into item rows sized to the grid. The
 * loading, endReached and page fields are shared between the task and the adapter: binding the
 * last row calls loadMore, and a trailing row of item type 9 shows that a load is in progress.
 */
package net.melsafen.jhub.jstore.fragment;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import app.log.LoggerFactory;
import app.track.TrackedName;
import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonAds;
import net.melsafen.jhub.json.SonBid;
import net.melsafen.jhub.json.SonBidList;
import net.melsafen.jhub.json.SonComplexRow;
import net.melsafen.jhub.json.SonComplexScreen;
import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.listeners.PagingScrollListener;
import net.melsafen.jhub.service.ApiService;
import net.melsafen.jhub.adapter.PagedAdapter;
import net.melsafen.jhub.viewholders.BaseHolder;
import net.melsafen.jhub.viewholders.RowViewFactory;
import net.melsafen.jhub.util.ApiResponse;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.util.SonSuccessTask;
import net.melsafen.jhub.views.AutofitGridRecyclerView;

@TrackedName("Shop")
public class ShopFragment extends BaseFragment {

    /**
     * Index of the next screen page to request; set to 0 in onViewCreated and incremented after
     * each page that loads.
     */
    protected int page;
    LoggerFactory.TagLogger logger = LoggerFactory.getInstance().getLogger("ShopFragment");
    /**
     * Set once a page reports itself as the last; loadMore then does nothing.
     */
    protected boolean endReached = false;
    /**
     * Stops a second load from starting while one is running; cleared by both the success and the
     * failure path.
     */
    protected boolean loading = false;

    /**
     * Lets rows span different numbers of grid columns; the width of each adapter position is
     * decided by RowViewFactory.
     */
    protected GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {

        @Override
        public int getSpanSize(int i) {
            return RowViewFactory.getSpanSize(i, getRowAdapter(), getRecyclerView());
        }
    };

    protected class ScreenLoadTask extends SonSuccessTask {

        @Override
        protected SonComplexScreen doInBackground(Object... arg0) {
            SonComplexScreen sonComplexScreen;
            // Once the first page has loaded, awaitingFirstScreen is false and later pages come
            // from the API; until then even a retry after a failure reuses the screen from the
            // arguments when it is present.
            if (getComplexScreen() != null && awaitingFirstScreen) {
                sonComplexScreen = getComplexScreen();
            } else {
                sonComplexScreen = ApiService.getInstance().getComplexScreen(page, getPageName().toLowerCase());
            }
            attachBids(sonComplexScreen);
            return sonComplexScreen;
        }

        // descending order, so rows can be removed by index without shifting the ones still to visit
        private class ReverseIntegerOrder implements Comparator<Integer> {
            @Override
            public int compare(Integer a, Integer b) {
                return b.compareTo(a);
            }
        }

        // requests bids for the RTB ads rows; rows whose ad got no bid are removed from the screen
        private void attachBids(SonComplexScreen sonComplexScreen) {
            // A screen with no rows is returned unchanged, with no bid request made.
            if (sonComplexScreen.getRows() == null) {
                return;
            }
            // Keys are row indices in descending order, so the removals at the end run from the
            // highest index down; for ad rows at 2 and 5 with no bid, removing 5 first leaves row
            // 2 where it was.
            TreeMap<Integer, SonAds> adsList = new TreeMap<>(new ReverseIntegerOrder());
            for (SonComplexRow row : sonComplexScreen.getRows()) {
                if (row.getAdsRow() != null && row.getAdsRow().getIntent().startsWith("RTB://")) {
                    adsList.put(sonComplexScreen.getRows().indexOf(row), row.getAdsRow());
                }
            }
            if (adsList.size() > 0) {
                List<String> landings = new ArrayList<>();
                List<String> styles = new ArrayList<>();
                List<Long> ids = new ArrayList<>();
                for (Map.Entry<Integer, SonAds> entry : adsList.entrySet()) {
                    SonAds sonAds = entry.getValue();
                    landings.add(sonAds.getIntent());
                    styles.add(sonAds.getStyle());
                    ids.add(sonAds.getId());
                }
                // A single request carries the landing intent, style and id of every RTB ad, in
                // the order of the map.
                SonBidList sonBidList = ApiService.getInstance().getBids(landings, styles, ids);
                // A null or zero error code counts as success; on any other code no bid is
                // assigned, so every RTB ad row is removed below.
                if (sonBidList.getErrorCode() == null || sonBidList.getErrorCode() == 0) {
                    if (sonBidList.getBids() != null) {
                        for (Map.Entry<Integer, SonAds> entry : adsList.entrySet()) {
                            Integer key = entry.getKey();
                            SonAds nextAd = entry.getValue();
                            for (SonBid sonBid : sonBidList.getBids()) {
                                // Each ad takes the first bid with the same ads id. The bid gets a
                                // random id, and its landing URL replaces the ad's intent. The map
                                // entry is set to null to mark the ad as served, and the bid is
                                // taken from the list so no other ad can take it.
                                if (sonBid.getAdsId().equals(nextAd.getId())) {
                                    sonBid.setId(String.valueOf(new Random().nextInt(Integer.MAX_VALUE)));
                                    nextAd.setSonBid(sonBid);
                                    nextAd.setIntent(sonBid.getLandingUrl());
                                    adsList.put(key, null);
                                    sonBidList.getBids().remove(sonBid);
                                    break;
                                }
                            }
                        }
                    }
                }
                // Entries still holding an ad got no bid, and their rows are removed from the
                // screen before it is returned.
                for (Map.Entry<Integer, SonAds> entry : adsList.entrySet()) {
                    Integer index = entry.getKey();
                    SonAds unassignedAd = entry.getValue();
                    if (unassignedAd != null) {
                        sonComplexScreen.getRows().remove((int) index);
                    }
                }
            }
        }

        @Override
        protected void onWarnings(List warnings) {

        }

        @Override
        protected void onFailure(SonSuccess sonSuccess) {
            // A failed load goes through onScreenLoaded, which shows the retry strip and leaves
            // page and endReached as they were.
            onScreenLoaded((SonComplexScreen) sonSuccess);
        }

        protected void onScreenLoaded(SonComplexScreen complexScreen) {
            // Cleared before the attach check so a later loadMore can still start even if the
            // fragment was detached meanwhile.
            loading = false;
            if (!isAttached()) return;
            setLoadingRow(false);
            showRetryStrip(complexScreen);
        }

        /**
         * Appends the page's rows to the adapter and moves page forward; it also clears
         * awaitingFirstScreen, so from now on pages come from the API.
         */
        protected void onPageLoaded(SonComplexScreen complexScreen) {
            awaitingFirstScreen = false;
            loading = false;
            if (!isAttached()) return;
            // A null last-page flag counts as not last.
            if (complexScreen.getLastPage() != null && complexScreen.getLastPage()) {
                endReached = true;
            }
            page++;
            getRowAdapter().addItems(complexScreen.getRows());
            setLoadingRow(false);
        }

        @Override
        protected void onSuccess(SonSuccess sonSuccess) {
            onPageLoaded((SonComplexScreen) sonSuccess);
        }

        @Override
        protected void onPreExecute() {
            // Shows the loading row while the task runs; addItems or setLoadingRow(false) removes
            // it again.
            setLoadingRow(true);
        }
    }

    /**
     * Shows the strip with the error result; a tap hides it and starts the next load, which
     * requests the same page because page was not incremented.
     */
    protected void showRetryStrip(SonSuccess errorResult) {
        showRetryStrip(true, errorResult);
        getView().findViewById(R.id.linRetryStrip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRetryStrip(false, null);
                loadMore();
            }
        });
    }

    /**
     * Calls onAppear on the holder at a newly loaded scroll position. A position with no bound
     * holder is skipped, and exceptions are logged rather than thrown.
     */
    private PagingScrollListener meetItemListener = new PagingScrollListener() {
        @Override
        public void onPositionLoaded(Integer position) {
            try {
                BaseHolder holder = (BaseHolder) getRecyclerView().findViewHolderForAdapterPosition(position);
                if (holder != null)
                    holder.onAppear();
            } catch (Exception ex) {
                logger.error("unable to report meetItem", ex);
            }
        }
    };

    /**
     * Adds the placeholder row directly to the adapter's list, or removes it, and posts the
     * matching change notice through runOnUi.
     */
    public void setLoadingRow(boolean show) {
        Runnable act;
        if (show) {
            // item type 9 marks the loading row at the end of the list
            SonComplexRow sonComplexRow = new SonComplexRow();
            sonComplexRow.setItemType(9);
            getRowAdapter().getItems().add(sonComplexRow);
            act = new Runnable() {
                @Override
                public void run() {
                    try {
                        getRowAdapter().notifyItemInserted(getRowAdapter().getItemCount() - 1);
                    } catch (Exception ex) {
                        logger.warn("unable to notifyItemInserted");
                    }
                }
            };
        } else if (getRowAdapter().getItemCount() > 0 && getRowAdapter().getItems().get(getRowAdapter().getItemCount() - 1).getItemType() == 9) {
            getRowAdapter().getItems().remove(getRowAdapter().getItemCount() - 1);
            act = new Runnable() {
                @Override
                public void run() {
                    try {
                        // After the removal, the item count equals the index of the old last row:
                        // for 10 rows the row at index 9 goes, the count drops to 9, and position
                        // 9 is reported removed.
                        getRowAdapter().notifyItemRemoved(getRowAdapter().getItemCount());
                    } catch (Exception ex) {
                        logger.warn("unable to notifyItemRemoved");
                    }
                }
            };
        } else {
            return;
        }
        runOnUi(act);
    }

    @Override
    public void loadContent() {
        // Loads only when the adapter is empty, so coming back to a filled screen does not fetch
        // again.
        if (getRowAdapter().getItems().size() == 0) {
            reload();
        }
    }

    @Override
    public void refreshContent() {
        if (getRowAdapter() == null) {
            return;
        }

        // Collects the positions of ad rows with view type 124 and calls onDisappear on the
        // holders that are currently bound; positions with no holder are skipped.
        List<Integer> positions = getRowAdapter().findRowsOfViewType(124);
        for (int position : positions) {
            try {
                BaseHolder holder = (BaseHolder) getRecyclerView().findViewHolderForAdapterPosition(position);
                if (holder != null)
                    holder.onDisappear();
            } catch (Exception ex) {
                logger.error("unable to notify progress", ex);
            }
        }
    }

    protected class ComplexRowAdapter extends PagedAdapter<BaseHolder, SonComplexRow> {

        /**
         * Matches on the ad row's own view type and ignores rows with no ad row, unlike
         * findRowsOfItemType, which matches on the row's item type.
         */
        private List<Integer> findRowsOfViewType(int viewType) {
            List<Integer> rows = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) {
                SonComplexRow row = items.get(i);
                if (row.getAdsRow() != null && viewType == row.getAdsRow().getItemViewType()) {
                    rows.add(i);
                }
            }
            return rows;
        }

        /**
         * Every non-null page of rows passed to addItems, kept so that a null call can rebuild the
         * whole list from them.
         */
        private List<SonComplexRow> allRows = new ArrayList<>();

        public ComplexRowAdapter(List<SonComplexRow> rows) {
            super(rows);
        }

        @Override
        public void addItems(List<SonComplexRow> rows) {
            // A null argument rebuilds the list: the old items are dropped, every page in allRows
            // is replayed, and one full data-set change is reported instead of a range insert.
            boolean resetPlease = false;

            if (rows == null) {
                items = new ArrayList<>();
                rows = new ArrayList<>();
                rows.addAll(allRows);
                resetPlease = true;
            } else {
                allRows.addAll(rows);
            }

            // drop the trailing loading row
            if (items.size() > 0 && items.get(items.size() - 1).getItemType() == 9) {
                items.remove(items.size() - 1);
                notifyItemRemoved(items.size());
            }

            // Position of the first row this call adds, used for the range insert notice at the
            // end.
            int start = items.size();

            for (SonComplexRow row : rows) {

                // Category rows of an unsupported content type are skipped whole, with no
                // separator and no item rows.
                if (row.getCategoryRow() != null && !GeneralUtil.isSupportedContentType(row.getCategoryRow().getType()))
                    continue;

                if (row.getCategoryRow() != null && row.getCategoryRow().getSonItems() != null) {

                    // The wrapper type becomes the item type of the header and of every item row
                    // split from this category; a filter mask divisible by 7 picks 440, anything
                    // else picks 330.
                    int wrapperType = 330;

                    if (row.getCategoryRow().getFilterMask() % 7 == 0) {
                        wrapperType = 440;
                    }

                    row.setItemType(wrapperType);

                    // A separator, which is an empty row with view type 0, goes between this
                    // header and any content row before it, but not at the top of the list.
                    if (items.size() > 0 &&
                            (
                                    items.get(items.size() - 1).getAccountRow() != null ||
                                            items.get(items.size() - 1).getCategoryRow() != null ||
                                            items.get(items.size() - 1).getAdsRow() != null ||
                                            items.get(items.size() - 1).getAdsRowRow() != null ||
                                            items.get(items.size() - 1).getSonItems() != null ||
                                            items.get(items.size() - 1).getSonItem() != null ||
                                            items.get(items.size() - 1).getItemType() == 6
                            )
                            ) {
                        SonComplexRow separatorRow = new SonComplexRow();
                        items.add(separatorRow);
                    }

                    items.add(row);

                    if (row.getCategoryRow().getMaxRowCount() != -1) {
                        if (wrapperType == 440 || row.getCategoryRow().getType().equals("CLIP")) {
                            // Columns are the measured width over the full-width item size,
                            // rounded, with a minimum of 1; for a width of 1080 and an item width
                            // of 360 that gives 3 columns.
                            int largeSpanCount = Math.max(1, Math.round((float) getRecyclerView().getMeasuredWidth() / getResources().getDimensionPixelSize(R.dimen.full_grid_items_width)));
                            int listSize = row.getCategoryRow().getSonItems().size();
                            int numberOfItems = row.getCategoryRow().getMaxRowCount() * largeSpanCount;
                            // When the list is shorter than maxRowCount full rows, whole rows are
                            // used instead, but never more than the list; for 3 columns,
                            // maxRowCount 2 and 4 items: 6 > 4, rows = 4 / 3 = 1, items = min(3,
                            // 4) = 3.
                            if (numberOfItems > listSize) {
                                int numberOfRows = listSize / largeSpanCount;
                                if (numberOfRows == 0) numberOfRows = 1;
                                numberOfItems = Math.min(numberOfRows * largeSpanCount, listSize);
                            }
                            // The wide layout keeps all shown items in a single row holding a
                            // sublist, which gets view type 3 in getItemViewType.
                            SonComplexRow tmpRow = new SonComplexRow();
                            tmpRow.setContentType(row.getCategoryRow().getType());
                            tmpRow.setSonItems(row.getCategoryRow().getSonItems().subList(0, numberOfItems));
                            tmpRow.setItemType(wrapperType);
                            items.add(tmpRow);
                            continue;
                        }
                        int spanCount = getRecyclerView().getManager().getSpanCount();
                        int listSize = row.getCategoryRow().getSonItems().size();
                        int numberOfItems = row.getCategoryRow().getMaxRowCount() * spanCount;
                        // For 3 columns and 2 items, the rows come to 0 and are raised to 1, so
                        // numberOfItems becomes 3; the loop below still stops at the 2 items in
                        // the list.
                        if (numberOfItems > listSize) {
                            int numberOfRows = listSize / spanCount;
                            if (numberOfRows == 0) numberOfRows = 1;
                            numberOfItems = numberOfRows * spanCount;
                        }
                        for (int i = 0; i < numberOfItems && i < listSize; i++) {
                            SonItem item = row.getCategoryRow().getSonItems().get(i);
                            // Each item gets its own row, whose view type is the wrapper type
                            // through getItemViewType.
                            SonComplexRow tmpRow = new SonComplexRow();
                            tmpRow.setSonItem(item);
                            tmpRow.setItemType(wrapperType);
                            items.add(tmpRow);
                        }
                    }
                    // A category header with maxRowCount -1 is added with no item rows under it;
                    // continue also skips the shared add at the end of the loop, since the header
                    // was already added.
                    continue;

                } else if (row.getAdsRowRow() != null) {
                    // An ad-row-row always gets a separator, even at the top of the list, but none
                    // after another ad-row-row.
                    if (items.size() == 0) {
                        SonComplexRow separatorRow = new SonComplexRow();
                        items.add(separatorRow);
                    } else if (
                            items.get(items.size() - 1).getAccountRow() != null ||
                                    items.get(items.size() - 1).getCategoryRow() != null ||
                                    items.get(items.size() - 1).getAdsRow() != null ||
                                    items.get(items.size() - 1).getSonItems() != null ||
                                    items.get(items.size() - 1).getSonItem() != null ||
                                    items.get(items.size() - 1).getItemType() == 6
                            ) {
                        SonComplexRow separatorRow = new SonComplexRow();
                        items.add(separatorRow);
                    }
                } else if (row.getAdsRow() != null) {
                    // prepareAds is told the measured list width. Its result decides only whether
                    // a separator goes before the ad; the row itself is added either way.
                    boolean state = row.getAdsRow().prepareAds(getContext(), getRecyclerView().getMeasuredWidth());
                    if (state && items.size() == 0) {
                        SonComplexRow separatorRow = new SonComplexRow();
                        items.add(separatorRow);
                    } else if (state &&
                            (
                                    items.get(items.size() - 1).getAccountRow() != null ||
                                            items.get(items.size() - 1).getCategoryRow() != null ||
                                            items.get(items.size() - 1).getAdsRowRow() != null ||
                                            items.get(items.size() - 1).getSonItems() != null ||
                                            items.get(items.size() - 1).getSonItem() != null ||
                                            items.get(items.size() - 1).getItemType() == 6
                            )
                            ) {
                        SonComplexRow separatorRow = new SonComplexRow();
                        items.add(separatorRow);
                    }
                } else if (row.getAccountRow() != null && row.getAccountRow().getAccounts() != null) {
                    if (items.size() > 0 &&
                            (
                                    items.get(items.size() - 1).getAccountRow() != null ||
                                            items.get(items.size() - 1).getCategoryRow() != null ||
                                            items.get(items.size() - 1).getAdsRow() != null ||
                                            items.get(items.size() - 1).getAdsRowRow() != null ||
                                            items.get(items.size() - 1).getSonItems() != null ||
                                            items.get(items.size() - 1).getSonItem() != null ||
                                            items.get(items.size() - 1).getItemType() == 6
                            )
                            ) {
                        SonComplexRow separatorRow = new SonComplexRow();
                        items.add(separatorRow);
                    }
                } else if (
                        row.getItemType() == 6 || row.getItemType() == 465
                        ) {
                    // rows of item type 6 or 465 are added as they are
                } else {
                    // Any row of another shape is dropped without a separator.
                    continue;
                }
                items.add(row);
            }
            if (resetPlease)
                notifyDataSetChanged();
            else
                notifyItemRangeInserted(start, items.size() - start);
        }

        @Override
        public void onBindViewHolder(BaseHolder baseHolder, int i) {
            // Binding the last position is the paging trigger; loadMore ignores the call while a
            // load runs or after the end is reached.
            if (i == getItemCount() - 1) {
                loadMore();
            }
            ApiResponse response = new ApiResponse();
            // The fragment's content type is passed to the row binder as the message of the
            // response.
            response.setMessage(getContentType());
            RowViewFactory.bindViewHolder(baseHolder, items.get(i), response);
        }

        @Override
        public int getItemViewType(int i) {
            SonComplexRow row = items.get(i);
            // must provide type for complex row elements
            int viewType;
            // Checks run in order, so a category header gives 1 or 2 by its maxRowCount even
            // though addItems also set its item type to the wrapper type.
            if (row.getCategoryRow() != null) {
                if (row.getCategoryRow().getMaxRowCount() == -1)
                    viewType = 2;
                else
                    viewType = 1;
            } else if (items.get(i).getAdsRow() != null) {
                viewType = items.get(i).getAdsRow().getItemViewType();
            } else if (items.get(i).getAdsRowRow() != null) {
                viewType = items.get(i).getAdsRowRow().getItemViewType();
            } else if (items.get(i).getAccountRow() != null) {
                if (row.getAccountRow().getMaxRowCount() == -1)
                    viewType = 4;
                else
                    viewType = 5;
            } else if (row.getSonItem() != null) {
                viewType = row.getItemType();
            } else if (row.getSonItems() != null) {
                viewType = 3;
            } else if (row.getItemType() == 9) {
                viewType = 9;
            } else if (row.getItemType() == 6) {
                viewType = 6;
            } else if (row.getItemType() == 465) {
                viewType = 465;
            } else {
                // Separator rows, which carry none of the fields checked above, end up here with
                // view type 0.
                viewType = 0;
            }
            return viewType;
        }

        @Override
        public BaseHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // The fragment is passed to the holder factory, which gets the view type chosen in
            // getItemViewType.
            return RowViewFactory.createViewHolder(ShopFragment.this, getContext(), viewGroup, i, null);
        }

        public List<Integer> findRowsOfItemType(int viewType) {
            List<Integer> rows = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) {
                if (viewType == items.get(i).getItemType()) {
                    rows.add(i);
                }
            }
            return rows;
        }
    }

    protected ComplexRowAdapter getRowAdapter() {
        // Works only after setupRecyclerView has installed a ComplexRowAdapter; the cast fails for
        // any other adapter.
        return (ComplexRowAdapter) getRecyclerView().getAdapter();
    }

    protected AutofitGridRecyclerView getRecyclerView() {
        // Looks the view up on each call, so it needs the fragment's view to exist.
        return (AutofitGridRecyclerView) getView().findViewById(R.id.recycler_view);
    }

    /**
     * Cancels a running screen task before starting a new one so a stale page cannot be appended.
     */
    protected void startLoading() {
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        loadTask = new ScreenLoadTask();
        loadTask.execute();
    }

    protected void loadMore() {
        // Hides any retry strip each time it gets past this guard, even when a load is already
        // running and no new one starts.
        if (!isAttached() || endReached) {
            return;
        }
        showRetryStrip(false, null);
        if (!loading && !endReached) {
            loading = true;
            startLoading();
        }
    }

    /**
     * True from view creation until the first page loads successfully; while it is true,
     * ScreenLoadTask uses the screen stored in the arguments.
     */
    private boolean awaitingFirstScreen;

    private void setupRecyclerView() {
        AutofitGridRecyclerView recyclerView = getRecyclerView();
        recyclerView.setFocusable(false);
        recyclerView.setHasFixedSize(true);
        // Starts with an empty row list; all content arrives through addItems.
        recyclerView.setAdapter(new ComplexRowAdapter(new ArrayList<SonComplexRow>()));
        recyclerView.getManager().setSpanSizeLookup(spanSizeLookup);
        recyclerView.addOnScrollListener(meetItemListener);
    }

    /**
     * The page name is lower-cased later to form the API page key, and the screen given here
     * serves as the first page when it is not null.
     */
    public static ShopFragment newInstance(int position, String pageName, SonComplexScreen complexScreen, String contentType) {
        ShopFragment f = new ShopFragment();
        Bundle bundle = BaseFragment.createArguments(position);
        bundle.putSerializable("pageName", pageName);
        bundle.putSerializable("contentType", contentType);
        bundle.putSerializable("sonComplexScreen", complexScreen);
        f.setArguments(bundle);
        return f;
    }

    protected String getPageName() {
        return getArguments().getString("pageName");
    }

    private String getContentType() {
        return getArguments().getString("contentType");
    }

    private SonComplexScreen getComplexScreen() {
        return (SonComplexScreen) getArguments().getSerializable("sonComplexScreen");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(
                R.layout.intro_shop_fragment, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Calls onDisappear on the visible ads rows of type 124 first, and then runs onActivated.
        refreshContent();
        onActivated();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Paging state is reset here because the recycler and adapter are rebuilt on each view
        // creation.
        page = 0;
        endReached = false;
        setupRecyclerView();
        awaitingFirstScreen = true;
        if (getArguments() != null && getArguments().getBoolean("FRAGMENT_LOAD_ON_CREATION"))
            loadMore();
    }

    /**
     * Only asks for the next page; it does not clear the rows or reset the page.
     */
    public void reload() {
        loadMore();
    }
}
