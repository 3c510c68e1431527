/*
 * Shows the products of one content collection as a paged grid, fetching pages in the background
 * from the API by the collection's id and type. The collection comes from the fragment arguments
 * in onCreateView and must be read before onViewCreated builds the adapter from its type.
 * markLoaded (also reached through loadContent) resets stale state on first use and asks for a
 * page when the grid is empty. onIndexSelected asks for the next page as the user nears the end,
 * and ProductsLoadTask appends each page and flags the end when a page comes back short.
 */
package net.melsafen.jhub.jstore.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import app.track.TrackedName;
import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonContentCollection;
import net.melsafen.jhub.json.SonProducts;
import net.melsafen.jhub.listeners.IndexCallback;
import net.melsafen.jhub.service.ApiService;
import net.melsafen.jhub.adapter.ItemAdapter;
import net.melsafen.jhub.views.AutofitGridRecyclerView;

@TrackedName("Collection")
public class CollectionFragment extends net.melsafen.jhub.jstore.fragment.PagedListFragment implements IndexCallback {

    private SonContentCollection collection;

    public static CollectionFragment newInstance(int position, SonContentCollection collection) {
        CollectionFragment f = new CollectionFragment();
        Bundle bundle = BaseFragment.createArguments(position);
        bundle.putSerializable("contentCollection", collection);
        f.setArguments(bundle);
        return f;
    }

    /**
     * Requests a load only when the grid has no adapter yet or the adapter holds no items, so
     * repeated activation does not fetch a page that is already shown.
     */
    private void loadIfEmpty() {
        if (!isAttached()) return;
        if (getRecyclerView().getAdapter() == null || getRecyclerView().getAdapter().getItemCount() == 0)
            requestLoad();
    }

    @Override
    public void onIndexSelected(int position) {
        // Fires at exactly one position, a fixed distance before the end: with 40 items, page size
        // 20 and threshold 4 the distance is 20 / 4 = 5 (integer division), so selecting index 35
        // triggers the next load.
        if (position == (getPageAdapter().getItemCount() - (getPageAdapter().getPageSize() / getPageAdapter().getLoadThreshold()))) {
            requestLoad();
        }
    }

    @Override
    public void markLoaded() {
        // On the first activation, reset cancels any running task and clears old items before the
        // empty check below decides to load.
        if (!isLoaded())
            reset();
        showRetryStrip(false, null);
        // Runs before super.markLoaded, so isLoaded stays false while this pass is running.
        loadIfEmpty();
        super.markLoaded();
    }

    @Override
    public void loadContent() {
        markLoaded();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Must run before onViewCreated, which reads collection.getType() when it builds the
        // adapter.
        collection = (SonContentCollection) getArguments().getSerializable("contentCollection");
        return inflater.inflate(
                R.layout.producer_collection, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        AutofitGridRecyclerView recyclerView = getRecyclerView();
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(new ItemAdapter(this, getContext(), collection.getType(), new ArrayList(), this));
        recyclerView.getManager().setSpanSizeLookup(spanSizeLookup);

        if (getArguments() != null && getArguments().getBoolean("FRAGMENT_LOAD_ON_CREATION"))
            markLoaded();
    }

    @Override
    protected String getEmptyMessage() {
        return null;
    }

    @Override
    public void loadData() {
        if (!isAttached()) return;
        showRetryStrip(false, null);
        // Cancels the previous page task so only one request at a time can add results.
        if (pageLoadTask != null) {
            pageLoadTask.cancel(true);
        }
        pageLoadTask = new ProductsLoadTask();
        pageLoadTask.execute();
    }

    private class ProductsLoadTask extends PageLoadTask<Void, Void, SonProducts> {

        @Override
        protected SonProducts doInBackground(Void... params) {
            return ApiService.getInstance()
                    .getProductsByCategory(collection.getId(), collection.getType(), getPageAdapter().getPageSize(), getPageAdapter().getPage());
        }

        @Override
        protected void processResult(SonProducts result) {
            // A null item list shows nothing and leaves allLoaded unchanged; a page shorter than
            // the page size, such as 12 of 20, marks the last page.
            if (result.getSonList().getItems() != null) {
                if (result.getSonList().getItems().size() < getPageAdapter().getPageSize())
                    allLoaded = true;
                showResults(result.getSonList().getItems(), null);
            }
        }
    }

    /**
     * Stops the progress indicator and any running task, and clears the end and loading flags so
     * paging starts over on an empty adapter.
     */
    public void reset() {
        setProgressVisible(false);
        if (pageLoadTask != null) {
            pageLoadTask.cancel(true);
        }
        allLoaded = false;
        loading = false;
        getPageAdapter().clearItems();
    }
}
