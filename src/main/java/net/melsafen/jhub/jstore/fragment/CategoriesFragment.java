/*
 * Lists the categories for one content type, fetched in a single request. Each top-level category
 * and its subcategories are flattened into one list, with every entry wrapped together with its
 * parent, which is null for top-level entries. The content type and the load-on-creation flag come
 * from the arguments, and loading goes through the parent's requestLoad and PageLoadTask flow. The
 * adapter has two row kinds: category rows and the progress row added by setProgressVisible.
 */
package net.melsafen.jhub.jstore.fragment;


import net.melsafen.jhub.viewholders.BaseHolder;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import app.log.LoggerFactory;
import app.track.TrackedName;
import net.melsafen.jhub.R;
import net.melsafen.jhub.adapter.PagedAdapter;
import net.melsafen.jhub.json.SonCategory;
import net.melsafen.jhub.json.SonCategoryList;
import net.melsafen.jhub.json.SonCategoryWrapper;
import net.melsafen.jhub.service.ApiService;
import net.melsafen.jhub.viewholders.CategoryViewHolder;

@TrackedName("Categories")
public class CategoriesFragment extends PagedListFragment {

    public CategoriesFragment() {
        LoggerFactory.getInstance().getLogger("CategoriesActivity");
    }

    public static CategoriesFragment newInstance(int number, String contentType, boolean loadOnCreation) {
        CategoriesFragment ph = new CategoriesFragment();
        Bundle b = createArguments(number);
        b.putSerializable("contentType", contentType);
        b.putBoolean("loadOnCreation", loadOnCreation);
        ph.setArguments(b);
        return ph;
    }

    /**
     * Needs the arguments set by newInstance; the same content type is used both for the request
     * and for binding each row.
     */
    private String getContentType() {
        return getArguments().getString("contentType");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.categories_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RecyclerView recyclerView = getRecyclerView();
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(new CategoriesAdapter(new ArrayList<SonCategoryWrapper>()));

        // Without the flag nothing loads until loadContent is called from outside.
        if (getArguments() != null && getArguments().getBoolean("loadOnCreation"))
            loadContent();

    }

    @Override
    protected String getEmptyMessage() {
        // A null message means updateNotification never shows an empty-list text. The notification
        // is hidden unless error 120 arrives with no items.
        return null;
    }

    @Override
    protected void loadData() {
        // Cancels any running task first, so only one category request is in flight.
        if (!isAttached())
            return;
        showRetryStrip(false, null);
        if (pageLoadTask != null)
            pageLoadTask.cancel(true);
        pageLoadTask = new CategoriesLoadTask();
        pageLoadTask.execute();
    }

    class CategoriesAdapter extends PagedAdapter<BaseHolder, SonCategoryWrapper> {

        public CategoriesAdapter(List<SonCategoryWrapper> items) {
            super(items);
        }

        @Override
        public void onBindViewHolder(BaseHolder holder, int position) {

            // Progress rows are plain BaseHolder instances and have nothing to bind.
            if (holder instanceof CategoryViewHolder) {
                SonCategoryWrapper cat = items.get(position);
                ((CategoryViewHolder) holder).bind(cat, getContentType());
            }

        }

        @Override
        public int getItemViewType(int position) {
            // Type 9 is the progress row; all category entries share type 9999.
            if (items.get(position).getItemType() == 9)
                return 9;

            return 9999;
        }

        @Override
        public BaseHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // Stays null for any type other than the two produced by getItemViewType.
            BaseHolder viewHolder = null;
            int viewLayout = 0;
            View view = null;

            switch (viewType) {
                case 9:
                    viewLayout = R.layout.merge_inline_progress;
                    view = LayoutInflater.from(viewGroup.getContext()).inflate(viewLayout, viewGroup, false);
                    viewHolder = new BaseHolder(view);
                    break;
                case 9999:
                    viewLayout = R.layout.row_category;
                    view = LayoutInflater.from(viewGroup.getContext()).inflate(viewLayout, viewGroup, false);
                    viewHolder = new CategoryViewHolder(view);
                    break;
            }

            return viewHolder;
        }

    }

    private class CategoriesLoadTask extends PageLoadTask<Void, Void, SonCategoryList> {

        @Override
        protected SonCategoryList doInBackground(Void... voids) {
            // No page size or page number is sent; the whole list arrives in one response.
            return ApiService.getInstance().getCategories(getContentType());
        }

        @Override
        protected void processResult(SonCategoryList resultList) {
            // Set unconditionally, because there are no further pages and requestLoad must not
            // fetch again.
            allLoaded = true;
            List<SonCategoryWrapper> list = new ArrayList<>();
            // Flattening example: category A with subs B and C, then D with no subs, yields A with
            // parent null, B with parent A, C with parent A, and D with parent null.
            for (SonCategory sonCategory : resultList.getCategories()) {
                list.add(new SonCategoryWrapper(sonCategory, null));
                if (sonCategory.getSubs() != null) {
                    for (SonCategory subCat : sonCategory.getSubs()) {
                        list.add(new SonCategoryWrapper(subCat, sonCategory));
                    }
                }
            }

            showResults(list, null);
        }

    }
}
