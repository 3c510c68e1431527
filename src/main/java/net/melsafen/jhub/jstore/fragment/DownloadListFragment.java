/*
 * Shows the user's downloads in a recycler list and keeps it in step with the download service.
 * Every refresh goes through loadContent to loadDownloads, which queries AppService on a
 * background thread, merges the status groups in a fixed order and hands the result to the UI
 * thread. There the adapter's list is replaced and the host activity's cancel-all and delete-all
 * actions are turned on or off. Row cancels, the cancel-all dialog, clearing finished items and
 * most install-state events end in that same reload, while UPDATED events only redraw one row. The
 * host activity must be a DownloadListActivity.
 */
package net.melsafen.jhub.jstore.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.log.LoggerFactory;
import app.track.TrackedName;
import net.melsafen.jhub.R;
import net.melsafen.jhub.jstore.activity.DownloadListActivity;
import net.melsafen.jhub.jstore.model.Dwn;
import net.melsafen.jhub.jstore.service.AppService;
import net.melsafen.jhub.jstore.service.DownloadScheduleReceiver;
import net.melsafen.jhub.jstore.service.InstallStateEvent;
import net.melsafen.jhub.viewholders.BaseHolder;
import net.melsafen.jhub.viewholders.DownloadHolder;
import net.melsafen.jhub.viewholders.RowViewFactory;
import net.melsafen.jhub.util.DialogPal;
import net.melsafen.jhub.views.AutofitGridRecyclerView;

@TrackedName(value = "DownloadList")
public class DownloadListFragment extends BaseFragment implements DownloadHolder.CancelListener {

    private LoggerFactory.TagLogger logger = LoggerFactory.getInstance().getLogger("DownloadListFragment");
    /**
     * Single worker thread, so refresh queries run one after another in submission order and never
     * overlap; created in the constructor and shut down in onDestroy.
     */
    ExecutorService executor;

    public DownloadListFragment() {
        executor = Executors.newFixedThreadPool(1);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A shut-down executor rejects new tasks, so loadDownloads must not run once the fragment
        // is destroyed.
        executor.shutdown();
    }

    @Override
    public void onCancel(final Dwn download) {
        // Cancels by the download's uuid and version code, then reloads from the UI thread; the
        // reload's queries still run on the worker thread.
        DownloadScheduleReceiver.getInstance().cancelDownloads(download.getUuid(), download.getVersionCode());
        runOnUi(new Runnable() {
            @Override
            public void run() {
                loadContent();
            }
        });
    }

    /**
     * Asks for confirmation through DialogPal; the listener passed is a dismiss listener, and when
     * it fires the queued downloads are cancelled through DownloadScheduleReceiver and the list is
     * reloaded.
     */
    public void confirmCancelAll() {
        DialogPal.showAlert(getActivity(), getString(R.string.cancel_downloads),
                getString(R.string.ask_cancel_all_downloads), getString(R.string.yes),
                getString(R.string.no), new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        DownloadScheduleReceiver.getInstance().cancelQueued();
                        loadContent();
                    }
                }, null);
    }

    @Override
    public void loadContent() {
        loadDownloads();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.download_list_fragment, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        RecyclerView rv = getRecyclerView();
        // The adapter starts empty and is filled later by loadDownloads; a load starts here only
        // when the arguments carry FRAGMENT_LOAD_ON_CREATION set to true.
        rv.setHasFixedSize(true);

        DownloadAdapter appAdapter = new DownloadAdapter(new ArrayList<Dwn>());
        rv.setAdapter(appAdapter);

        if (getArguments() != null) {
            if (getArguments().getBoolean("FRAGMENT_LOAD_ON_CREATION")) {
                loadContent();
            }
        }
    }

    public static DownloadListFragment newInstance(int position) {
        DownloadListFragment df = new DownloadListFragment();
        df.setArguments(BaseFragment.createArguments(position));
        return df;
    }

    /**
     * Returns the adapter index of the download whose id equals the given id, or -1 when none
     * matches; for example, rows with ids 5, 8 and 11 and a search for 8 give 1.
     */
    private int findPositionById(Long id) {
        int cursor = 0;
        for (Dwn d : getDownloadAdapter().items) {
            if (d.getId().equals(id)) {
                return cursor;
            } else {
                cursor++;
            }
        }

        return -1;
    }

    /**
     * STARTED, FAILED, CANCELED, RESCHEDULED and DONE trigger a full reload. UPDATED only redraws
     * the matching row when it is in the list, and logs otherwise. Any other event is ignored.
     */
    public void onInstallStateChanged(long contentId, final InstallStateEvent installState) {

        if (installState.getEvent().equals(InstallStateEvent.EventKind.STARTED)
                || installState.getEvent().equals(InstallStateEvent.EventKind.FAILED)
                || installState.getEvent().equals(InstallStateEvent.EventKind.CANCELED)
                || installState.getEvent().equals(InstallStateEvent.EventKind.RESCHEDULED)
                || installState.getEvent().equals(InstallStateEvent.EventKind.DONE)) {
            loadContent();
        } else {
            final int pos = findPositionById(contentId);
            if (installState.getEvent().equals(InstallStateEvent.EventKind.UPDATED)) {
                if (pos != -1) {
                    getDownloadAdapter().notifyItemChanged(pos);
                } else
                    logger.info("error: download is updating non existing row!!");
            }

        }
    }

    /**
     * Holds the displayed downloads in one list that setItems refills in place; the list reference
     * itself never changes.
     */
    private class DownloadAdapter extends RecyclerView.Adapter<BaseHolder> {

        private final List<Dwn> items;

        public DownloadAdapter(List<Dwn> items) {
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return this.items.size();
        }

        public void setItems(final List<Dwn> newItems) {
            // The contents are swapped while holding the list's lock, and observers are notified
            // afterwards; loadDownloads calls this from the UI thread.
            synchronized (items) {
                items.clear();
                items.addAll(newItems);
            }
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(BaseHolder holder, int position) {
            RowViewFactory.bindViewHolder(holder, items.get(position), null);
        }

        @Override
        public int getItemViewType(int position) {
            // Every row gets the same fixed view type, which onCreateViewHolder hands to
            // RowViewFactory to pick the holder.
            return 332;
        }

        @Override
        public BaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Passes this fragment, which implements DownloadHolder.CancelListener, together with
            // the view type to RowViewFactory.
            return RowViewFactory.createViewHolder(DownloadListFragment.this, getContext(), parent, viewType, null);
        }
    }

    /**
     * Counts downloads in DONE, CANCELLED or FAILED status through AppService and reloads the list
     * only when that count is above zero.
     */
    public void clearFinished() {
        int deletedDownloadsCount = AppService.getInstance().countDownloads(null, null,
                new Dwn.DownloadStatus[] { Dwn.DownloadStatus.DONE, Dwn.DownloadStatus.CANCELLED,
                        Dwn.DownloadStatus.FAILED });
        if (deletedDownloadsCount > 0) {
            loadContent();
        }
    }

    public DownloadAdapter getDownloadAdapter() {
        // The cast holds because onViewCreated installs a DownloadAdapter; before the view exists
        // getView returns null and the lookup fails.
        return (DownloadAdapter) getRecyclerView().getAdapter();
    }

    protected AutofitGridRecyclerView getRecyclerView() {
        return (AutofitGridRecyclerView) getView().findViewById(R.id.recycler_view);
    }

    public void loadDownloads() {
        executor.submit(new Runnable() {

            @Override
            public void run() {
                // Active downloads are those in PROGRESS or INITTING status; this list also
                // becomes the merged result below.
                List<Dwn> items = AppService.getInstance().getDownloads(
                        new Dwn.DownloadStatus[] { Dwn.DownloadStatus.PROGRESS, Dwn.DownloadStatus.INITTING }, true);
                List<Dwn> queued = AppService.getInstance()
                        .getDownloads(new Dwn.DownloadStatus[] { Dwn.DownloadStatus.QUEUED }, true);
                List<Dwn> done = AppService.getInstance()
                        .getDownloads(new Dwn.DownloadStatus[] { Dwn.DownloadStatus.DONE }, false);
                List<Dwn> cancelled = AppService.getInstance()
                        .getDownloads(new Dwn.DownloadStatus[] { Dwn.DownloadStatus.CANCELLED }, false);
                List<Dwn> failed = AppService.getInstance()
                        .getDownloads(new Dwn.DownloadStatus[] { Dwn.DownloadStatus.FAILED }, false);

                // Any query may return null; each null is replaced by an empty list so the size
                // sums and addAll calls below work.
                if (items == null) {
                    items = new ArrayList<Dwn>();
                }
                if (queued == null) {
                    queued = new ArrayList<Dwn>();
                }
                if (done == null) {
                    done = new ArrayList<Dwn>();
                }
                if (cancelled == null) {
                    cancelled = new ArrayList<Dwn>();
                }
                if (failed == null) {
                    failed = new ArrayList<Dwn>();
                }

                // Both flags are taken before the groups are merged into items, since afterwards
                // items would also hold the finished ones. For example, 1 active, 2 queued and 0
                // finished give showAllActive true and showFinished false.
                final boolean showAllActive = (items.size() + queued.size() > 0);
                final boolean showFinished = (done.size() + cancelled.size() + failed.size() > 0);

                // sort scheduled ones at the bottom
                try {
                    // Queued downloads with a start time go after those without one, and the rest
                    // are ordered by added time, oldest first. A comparison that throws is logged
                    // and counts as equal, and a failing sort is only logged, so loading goes on.
                    Collections.sort(queued, new Comparator<Dwn>() {

                        @Override
                        public int compare(Dwn dl, Dwn dl1) {
                            int result = 0;
                            try {
                                if (dl.getStartTimeMin() != null && dl1.getStartTimeMin() == null)
                                    return 1;
                                if (dl1.getStartTimeMin() != null && dl.getStartTimeMin() == null)
                                    return -1;

                                return dl.getAddedTime().compareTo(dl1.getAddedTime());

                            } catch (Throwable t) {
                                t.printStackTrace();
                            }

                            return result;
                        }
                    });
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                // Final order: active, queued, done, cancelled, failed.
                items.addAll(queued);
                items.addAll(done);
                items.addAll(cancelled);
                items.addAll(failed);

                queued.clear();
                done.clear();
                cancelled.clear();
                failed.clear();

                final List<Dwn> result = items;
                // View and adapter updates happen on the UI thread.
                runOnUi(new Runnable() {

                    @Override
                    public void run() {
                        getDownloadAdapter().setItems(result);
                        // An empty list shows the no-downloads notice and disables both actions.
                        // Otherwise the notice is hidden, delete-all is enabled only when finished
                        // downloads exist, and cancel-all only when active or queued ones exist.
                        if (getDownloadAdapter().getItemCount() == 0) {
                            LinearLayout notificationRelative = (LinearLayout) getView().findViewById(
                                    R.id.notification_relative);
                            TextView notification = (TextView) getView().findViewById(R.id.notification);
                            notification.setText(getString(R.string.no_downloads));
                            notificationRelative.setVisibility(View.VISIBLE);
                            ((DownloadListActivity) getActivity()).setCancelAllEnabled(DownloadListFragment.this, false);
                            ((DownloadListActivity) getActivity()).setDeleteAllEnabled(DownloadListFragment.this, false);
                        } else {
                            getView().findViewById(R.id.notification_relative).setVisibility(View.GONE);

                            if (showFinished)
                                ((DownloadListActivity) getActivity()).setDeleteAllEnabled(DownloadListFragment.this, true);
                            else
                                ((DownloadListActivity) getActivity()).setDeleteAllEnabled(DownloadListFragment.this, false);

                            if (showAllActive)
                                ((DownloadListActivity) getActivity()).setCancelAllEnabled(DownloadListFragment.this, true);
                            else
                                ((DownloadListActivity) getActivity()).setCancelAllEnabled(DownloadListFragment.this, false);
                        }
                    }

                });

            }
        });
    }
}
