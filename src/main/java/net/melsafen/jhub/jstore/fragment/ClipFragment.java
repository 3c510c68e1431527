/*
 * Shows a paged grid of clips for the current tag of the hosting MyContentActivity and lets a row
 * ask for a clip to be deleted. Pages load through ClipListTask, which loadData starts; further
 * pages are requested when a bound row or a selected index reaches a threshold near the end of the
 * list, and a short page sets allLoaded to stop paging. A delete runs ClipDetailTask, which on
 * success removes the matching row in place. Swipe-to-refresh and onVisible share one reset path
 * that cancels the page task, clears the items and reloads. Both tasks read getClipUuid, so the
 * host activity must be a MyContentActivity.
 */
package net.melsafen.jhub.jstore.fragment;


import net.melsafen.jhub.viewholders.BaseHolder;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import app.track.TrackedName;
import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonContent;
import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.json.SonList;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.jstore.activity.MyContentActivity;
import net.melsafen.jhub.listeners.IndexCallback;
import net.melsafen.jhub.service.ApiService;
import net.melsafen.jhub.adapter.PagedAdapter;
import net.melsafen.jhub.viewholders.ManagedItemViewHolder;
import net.melsafen.jhub.viewholders.RowViewFactory;
import net.melsafen.jhub.util.ApiResponse;
import net.melsafen.jhub.util.SonSuccessTask;
import net.melsafen.jhub.views.AutofitGridRecyclerView;

@TrackedName("ClipProfile")
public class ClipFragment extends PagedListFragment implements IndexCallback, ManagedItemViewHolder.DeleteListener {
    /**
     * Holds the running delete task so that a new delete request can cancel it first, which keeps
     * at most one delete in flight.
     */
    protected SonSuccessTask<Void, Void, ? extends SonSuccess> currentTask;

    public static ClipFragment newInstance(int headerId) {
        ClipFragment frag = new ClipFragment();
        frag.setArguments(BaseFragment.createArguments(headerId));
        return frag;
    }

    @Override
    public void onIndexSelected(int index) {
        // Uses the same threshold as ClipAdapter.onBindViewHolder, with integer division: with 20
        // items, page size 10 and load threshold 2, selecting index 15 requests the next page.
        if (index == getPageAdapter().getItemCount() - getPageAdapter().getPageSize() / getPageAdapter().getLoadThreshold()) {
            requestLoad();
        }
    }

    @Override
    public void onDeleteRequested(SonItem clip) {
        if (!isAttached()) {
            return;
        }

        // Hides the retry strip from any earlier failure before the new attempt starts.
        showRetryStrip(false, null);
        if (currentTask != null)
            currentTask.cancel(true);
        currentTask = new ClipDetailTask(clip);
        currentTask.execute();
    }

    public void showProgress(boolean status) {
        if (!isAttached()) {
            return;
        }
        getView().findViewById(R.id.progressOnscreen).setVisibility(status ? View.VISIBLE : View.GONE);
    }

    /**
     * A full reload: cancels a running page load, clears the items and allLoaded before loading,
     * then stops the swipe spinner.
     */
    @Override
    public void onVisible() {
        if (pageLoadTask != null)
            pageLoadTask.cancel(true);
        loading = false;
        getPageAdapter().clearItems();
        allLoaded = false;
        loadContent();

        ((SwipeRefreshLayout) getView().findViewById(R.id.swipeContainer)).setRefreshing(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.clip_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        AutofitGridRecyclerView recyclerView = getRecyclerView();

        recyclerView.setHasFixedSize(true);

        // The adapter starts empty; rows arrive later through showResults.
        recyclerView.setAdapter(new ClipAdapter(new ArrayList<SonItem>()));
        recyclerView.getManager().setSpanSizeLookup(spanSizeLookup);

        final SwipeRefreshLayout swipeContainer = (SwipeRefreshLayout) getView()
                .findViewById(R.id.swipeContainer);
        swipeContainer.setDistanceToTriggerSync(400);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                onVisible();
            }
        });
        swipeContainer.setColorSchemeColors(ContextCompat.getColor(getActivity(), R.color.global_second_color));

        // Without this argument flag nothing loads here, and content waits for onVisible or a
        // swipe.
        if (getArguments() != null && getArguments().getBoolean("FRAGMENT_LOAD_ON_CREATION")) {
            loadContent();
        }
    }

    @Override
    protected String getEmptyMessage() {
        return getString(R.string.no_clips);
    }

    @Override
    public void loadData() {
        if (!isAttached()) {
            return;
        }
        showRetryStrip(false, null);

        // Cancelling the previous page task stops an older response from appending a stale page
        // after this one.
        if (pageLoadTask != null)
            pageLoadTask.cancel(true);

        pageLoadTask = new ClipListTask();
        pageLoadTask.execute();

    }

    protected String getClipUuid() {
        if (!isAttached())
            return null;

        // The cast requires the host to be a MyContentActivity; the returned tag selects whose
        // clips are listed and deleted, and it is null while detached.
        return ((MyContentActivity) getActivity()).getCurrentTag();
    }

    protected class ClipListTask extends PageLoadTask<Void, Void, SonList> {

        protected ClipListTask() {
            super();
        }

        @Override
        protected SonList doInBackground(Void... params) {
            return ApiService.getInstance().getRedeemList(getClipUuid(), getPageAdapter().getPageSize(),
                    getPageAdapter().getPage());
        }

        @Override
        protected void processResult(SonList result) {
            // A page shorter than the page size marks the end: 7 items for a page size of 10 sets
            // allLoaded, so no further page is requested.
            if (result.getItems().size() < getPageAdapter().getPageSize()) {
                allLoaded = true;
            }
            showResults(result.getItems(), null);
        }
    }

    protected class ClipDetailTask extends SonSuccessTask<Void, Void, SonContent> {
        SonItem clip;

        public ClipDetailTask(SonItem clip) {
            this.clip = clip;
        }

        @Override
        protected SonContent doInBackground(Void... params) {
            return ApiService.getInstance().deleteClip(getClipUuid(), clip.getUuid());
        }

        @Override
        protected void onWarnings(List<String> warnList) {

        }

        @Override
        protected void onFailure(SonContent result) {
            showProgress(false);
            showRetryStrip(true, result);
        }


        @Override
        protected void onSuccess(SonContent result) {
            showProgress(false);
            // Matches by uuid rather than by the original position, removes only the first match,
            // and does nothing if the clip is no longer in the list.
            for (int i = 0; i < getPageAdapter().getItemCount(); i++) {
                if (((SonItem) getPageAdapter().getItems().get(i)).getUuid().equals(clip.getUuid())) {
                    getPageAdapter().getItems().remove(i);
                    getPageAdapter().notifyItemRemoved(i);
                    updateNotification(null);
                    break;
                }
            }
        }

        @Override
        protected void onPreExecute() {
            showProgress(true);
        }

    }

    protected class ClipAdapter extends PagedAdapter<BaseHolder, SonItem> {
        public ClipAdapter(ArrayList<SonItem> items) {
            this.items = items;
        }

        @Override
        public void onBindViewHolder(BaseHolder holder, int position) {
            // With integer division, 20 items, page size 10 and load threshold 2 give position 15,
            // so binding that row requests the next page.
            if (position == getItemCount() - getPageSize() / getLoadThreshold()) {
                requestLoad();
            }

            ApiResponse response = new ApiResponse<>();
            response.setMessage("CLIP");
            RowViewFactory.bindViewHolder(holder, items.get(position), response);
        }

        @Override
        public int getItemViewType(int position) {
            // Type 9 rows keep their type; every other item is bound as a 707 row.
            if ((items.get(position)).getItemType() == 9) {
                return 9;
            } else {
                return 707;
            }
        }

        @Override
        public BaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return RowViewFactory.createViewHolder(ClipFragment.this, getContext(), parent, viewType, null);
        }
    }

}
