/*
 * Shows a paged list of wiki entries on the profile screen hosted by ProfileSlidingTabsActivity.
 * loadData cancels any previous WikiTask and starts a new one. That task fetches a page through
 * ApiService with the activity's ticket and the adapter's page size and page, then marks the list
 * fully loaded when the page comes back short. WikiAdapter builds rows through RowViewFactory and
 * asks for the next page while binding near the end of the list.
 */
package net.melsafen.jhub.jstore.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import app.track.TrackedName;
import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.json.SonWikiList;
import net.melsafen.jhub.jstore.activity.ProfileSlidingTabsActivity;
import net.melsafen.jhub.service.ApiService;
import net.melsafen.jhub.adapter.PagedAdapter;
import net.melsafen.jhub.viewholders.BaseHolder;
import net.melsafen.jhub.viewholders.RowViewFactory;
import net.melsafen.jhub.views.AutofitGridRecyclerView;

@TrackedName(value = "WikiesProfile")
public class WikiesProfileFragment extends PagedListFragment {

    protected class WikiAdapter extends PagedAdapter<BaseHolder, SonSuccess> {

        public WikiAdapter(ArrayList<SonSuccess> items) {
            super(items);
        }

        @Override
        public int getItemViewType(int position) {
            // Items of type 9 keep that view type and all others map to 777; RowViewFactory picks
            // the holder from it.
            int r = 777;
            if (items.get(position).getItemType() == 9) {
                r = 9;
            }
            return r;
        }

        @Override
        public BaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return RowViewFactory.createViewHolder(WikiesProfileFragment.this, getContext(), parent, viewType, null);
        }

        @Override
        public void onBindViewHolder(BaseHolder holder, int position) {
            // Asks for the next page when this exact position is bound. For example, a page size
            // of 20 and a threshold of 4 trigger at getItemCount() - 5. A threshold of 0 would divide by
            // zero.
            if (position == getItemCount() - (getPageSize() / getLoadThreshold())) {
                requestLoad();
            }
            RowViewFactory.bindViewHolder(holder, items.get(position), null);
        }

        @Override
        public Integer getPageSize() {
            // The page size comes from the comment_page_size integer resource; both the load
            // request and the load trigger use it.
            return getResources().getInteger(R.integer.comment_page_size);
        }

    }

    protected class WikiTask extends PagedListFragment.PageLoadTask<Void, Void, SonWikiList> {

        @Override
        protected SonWikiList doInBackground(Void... voids) {
            // Passes null as the profile id; WikiesOtherProfileFragment sends one through its own
            // task.
            return ApiService.getInstance().getWikiList(getUserName(), null, getPageAdapter().getPageSize(),
                    getPageAdapter().getPage());
        }

        @Override
        protected void processResult(SonWikiList sonWikiList) {
            // A page shorter than the page size is the last one: with a page size of 20, a reply
            // of 12 wikis sets allLoaded, while 20 leaves more pages to fetch.
            if (sonWikiList.getWikiList().size() < getPageAdapter().getPageSize()) {
                allLoaded = true;
            }

            showResults(sonWikiList.getWikiList(), null);
        }

    }

    public static Fragment newInstance(int position) {
        Fragment f = new net.melsafen.jhub.jstore.fragment.WikiesProfileFragment();
        f.setArguments(BaseFragment.createArguments(position));
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.my_comments_fragment, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        // The adapter starts empty, the span lookup comes from the parent, and the first load only
        // starts here when FRAGMENT_LOAD_ON_CREATION is true.
        AutofitGridRecyclerView rv = getRecyclerView();
        rv.setHasFixedSize(true);

        WikiAdapter appAdapter = new WikiAdapter(new ArrayList<SonSuccess>());
        rv.setAdapter(appAdapter);
        rv.getManager().setSpanSizeLookup(spanSizeLookup);

        if (getArguments() != null) {
            if (getArguments().getBoolean("FRAGMENT_LOAD_ON_CREATION")) {
                loadContent();
            }
        }
    }

    @Override
    protected String getEmptyMessage() {
        return getString(R.string.no_wiki_by_you);
    }

    /**
     * Returns null when detached, otherwise the ticket held by the host activity, which must be a
     * ProfileSlidingTabsActivity.
     */
    protected String getUserName() {

        if (!isAttached())
            return null;

        String ticket = ((ProfileSlidingTabsActivity) getActivity()).getTicket();

        return ticket;
    }

    @Override
    protected void loadData() {
        // Does nothing when detached; otherwise it hides the retry strip, cancels a running task
        // and starts a fresh WikiTask.
        if (!isAttached()) {
            return;
        }

        showRetryStrip(false, null);
        if (pageLoadTask != null) {
            pageLoadTask.cancel(true);
        }
        pageLoadTask = new WikiTask();
        pageLoadTask.execute(new Void[0]);
    }
}
