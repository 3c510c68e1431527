/*
 * Shows a grid of product items whose adapter a subclass builds in createAdapter, and rebuilds it
 * off the main thread, swapping it in only when the item list has changed. loadContent, or
 * onViewCreated when the "loadOnCreation" argument is true, calls reloadItems. reloadItems builds
 * and compares the new adapter on a single worker thread, then posts the swap and the empty-state
 * toggle to the UI thread with runOnUi. initViews must run before any reload, because it assigns
 * recyclerView, which getAdapter and the swap both read. onDestroy shuts the worker down.
 */
package net.melsafen.jhub.jstore.fragment;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.log.LoggerFactory;
import app.track.TrackedName;
import net.melsafen.jhub.R;
import net.melsafen.jhub.content.model.Content;
import net.melsafen.jhub.jbook.adapter.BookItems;
import net.melsafen.jhub.adapter.BookAdapter;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.util.PermissionUtil;
import net.melsafen.jhub.views.AutofitGridRecyclerView;

/**
 * Subclasses supply the adapter and the grid layout. This base owns reloading, the empty-list
 * notice and styling of the "more" button.
 */
@TrackedName("DownloadedProductList")
public abstract class BaseProductListFragment extends BaseFragment {
    /**
     * Stays null until initViews runs in onViewCreated.
     */
    protected AutofitGridRecyclerView recyclerView;
    /**
     * Has a single thread, so when a reload is submitted while another runs, it waits, and
     * adapters are built and compared in submit order.
     */
    private ExecutorService executor;

    public BaseProductListFragment() {
        LoggerFactory.getInstance().getLogger("DownloadedProductList");
        executor = Executors.newFixedThreadPool(1);
    }

    /**
     * An empty new list counts as a change, so it still gets swapped in and the empty notice
     * shown. The same holds if either adapter is null or the counts differ. Otherwise items are
     * compared by content UUID, position by position: [a, b] against [b, a] differs, while the
     * same UUIDs in the same order count as unchanged even if other fields differ.
     */
    private boolean contentsDiffer(BookAdapter before,
                                   BookAdapter after) {
        if (before == null || after == null || before.getItemCount() != after.getItemCount()
                || before.getItemCount() == 0) {
            return true;
        }

        for (int i = 0; i < before.getItemCount(); i++) {
            BookItems beforeItem = before.getItem(i);
            BookItems afterItem = after.getItem(i);
            if (!beforeItem.getContent().getUuid().equals(
                    afterItem.getContent().getUuid())) {
                return true;
            }
        }
        return false;
    }

    private void reloadItems() {

        executor.submit(new Runnable() {

            @Override
            public void run() {
                final BookAdapter adapter = createAdapter();
                // Runs on the worker thread. The result is dropped when nothing changed or the
                // fragment is no longer attached, so an unchanged list leaves the current views
                // untouched.
                if (!contentsDiffer(adapter, getAdapter()) || !isAttached()) {
                    return;
                }

                runOnUi(new Runnable() {

                    @Override
                    public void run() {
                        // Passing true makes RecyclerView remove and recycle the old adapter's
                        // views rather than reuse them for the new one.
                        recyclerView.swapAdapter(adapter, true);

                        View v = getView().findViewById(
                                R.id.notification_relative);
                        // An empty list shows the notification container with the message for this
                        // content type and hides the list container. A non-empty list does the
                        // reverse, so the two are never visible together.
                        if (adapter.getItemCount() == 0) {
                            TextView tvNotification = (TextView) getView()
                                    .findViewById(R.id.notification);
                            tvNotification
                                    .setText(GeneralUtil
                                            .getEmptyListMessage(getContentType()));
                            v.setVisibility(View.VISIBLE);
                            getView().findViewById(R.id.RelativeLayout)
                                    .setVisibility(View.GONE);
                        } else {
                            v.setVisibility(View.GONE);
                            getView().findViewById(R.id.RelativeLayout)
                                    .setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        });
    }

    /**
     * Wraps each Content in a BookItems in the same order, for subclasses building their adapters.
     * An empty input gives an empty list.
     */
    protected List<BookItems> toBookItems(List<Content> contentList) {
        List<BookItems> items = new ArrayList<>();

        for (Content content : contentList) {
            items.add(new BookItems(content));
        }

        return items;
    }

    /**
     * Unlike a load-once flag, each call queues a fresh rebuild, and contentsDiffer decides
     * whether the views change.
     */
    @Override
    public void loadContent() {
        reloadItems();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(
                R.layout.simple_local_list_fragment, container, false);
    }

    @Override
    public void onDestroy() {
        // The worker is shut down, so reloads submitted after this point are rejected. A task
        // already running can still finish.
        executor.shutdown();
        super.onDestroy();
    }

    @TargetApi(23)
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {

        switch (requestCode) {
            case 1246: {

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    // Asks again only when the system would not show a rationale for the storage
                    // permission. When a rationale is available, the denial is left as is.
                    if (!this.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        PermissionUtil.requestPermission(this, getString(R.string.storage_permission), 1246);
                    }
                }
                return;
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // initViews comes first because reloadItems reads recyclerView through getAdapter.
        initViews();

        if (getArguments() != null
                && getArguments().getBoolean("loadOnCreation")) {
            reloadItems();
        }
    }

    public abstract BookAdapter createAdapter();

    protected String getContentType() {
        // Needs arguments to be set. With no arguments this call fails instead of returning null.
        return getArguments().getString("contentType");
    }

    protected BookAdapter getAdapter() {
        // Returns null until an adapter has been set, which contentsDiffer treats as a change.
        return (BookAdapter) recyclerView.getAdapter();
    }

    public abstract void setupRecycler();

    /**
     * setupRecycler runs after setHasFixedSize, so subclasses configure an already-found
     * recyclerView. The "more" button's colors come from different GeneralUtil helpers, depending
     * on whether the marketId string resource equals "2".
     */
    protected void initViews() {

        recyclerView = (AutofitGridRecyclerView) getView().findViewById(
                R.id.recycler_view);

        recyclerView.setHasFixedSize(true);

        setupRecycler();

        Button btnMore = (Button) getView().findViewById(R.id.btnMore);
        if (getString(R.string.marketId).equals("2")) {
            btnMore.setTextColor(GeneralUtil.getMoreButtonColor(getActivity(),
                    getContentType()));
            btnMore.setBackgroundResource(GeneralUtil
                    .getMoreTrbgButton(getContentType()));
        } else {
            btnMore.setBackgroundResource(GeneralUtil
                    .getButtonBgDrawable(getContentType()));
            btnMore.setTextColor(GeneralUtil.getCategoryColor(
                    getContext(), getContentType()));
        }
        btnMore.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the shop intro screen for this fragment's content type.
                startActivity(GeneralUtil.createIntroShopIntent(getActivity(),
                        getContentType(), true));
            }
        });
    }

}
