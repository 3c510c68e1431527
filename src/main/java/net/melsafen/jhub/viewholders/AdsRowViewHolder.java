/*
 * Displays an optionally titled, horizontally scrolling row of ads. The constructor sets up a
 * reversed horizontal list with end snapping and a touch attachment. bind fills the title and
 * subtitle, sizes the list by the row style and installs a fresh adapter. That adapter asks each
 * ad for its view type, builds holders through RowViewFactory with this holder's callback, and
 * binds each position with the row's height.
 */
package net.melsafen.jhub.viewholders;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonAds;
import net.melsafen.jhub.json.SonAdsRow;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.views.RecyclerAttachment;
import net.melsafen.jhub.views.snap.GravitySnapDelegate;

class AdsRowViewHolder extends BaseHolder {

    private TextView titleView, subTitleView;

    private LinearLayout titleLine;

    /**
     * Passed unchanged to RowViewFactory.createTitleViewHolder for every item holder the inner
     * adapter creates; this class never reads it.
     */
    private Object callback;
    protected RecyclerView recycler;

    public AdsRowViewHolder(View itemView, Object callback) {
        super(itemView);

        this.callback = callback;

        titleView = (TextView) rootView.findViewById(R.id.textTitle);
        subTitleView = (TextView) rootView.findViewById(R.id.textSubTitle);
        titleLine = (LinearLayout) rootView.findViewById(R.id.titleLine);

        rootView.findViewById(R.id.btnMore).setVisibility(View.GONE);

        recycler = (RecyclerView) itemView.findViewById(R.id.horizontal_recycler);
        // The third argument reverses the layout, so in a left-to-right layout item 0 sits at the
        // right edge, matching the END snapping attached below.
        recycler.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, true));
        recycler.setHasFixedSize(true);
        // Turning nested scrolling off keeps this inner horizontal list out of any parent's nested
        // scrolling.
        recycler.setNestedScrollingEnabled(false);

        RecyclerAttachment attachment = new RecyclerAttachment();
        recycler.addOnItemTouchListener(attachment);

        attachSnapHelper();
    }

    /**
     * Both known styles call computeMultiplier with 5 and 3, the screen width in pixels and the
     * row height converted to pixels, and differ only in the last argument. "HRZ" adds 69 to the
     * result, and any other style yields 0. A null style throws a NullPointerException, as
     * switching on a null String does.
     */
    private int computeRowHeight(SonAdsRow row) {
        int height = 0;
        switch (row.getStyle()) {
            case "HRZPR":
                height = GeneralUtil.computeMultiplier(5f, 3f, context.getResources().getDisplayMetrics().widthPixels, GeneralUtil.dpToPx(row.getHeight()), 3f);
                break;
            case "HRZ":
                height = GeneralUtil.computeMultiplier(5f, 3f, context.getResources().getDisplayMetrics().widthPixels, GeneralUtil.dpToPx(row.getHeight()), 1f) + 69;
                break;
        }
        return height;
    }

    public void attachSnapHelper() {
        GravitySnapDelegate snapHelper = new GravitySnapDelegate(Gravity.END);
        snapHelper.attachToRecyclerView(recycler);
    }

    public void bind(SonAdsRow row) {
        // The title line shows when either title or description has text; the two checks below
        // then hide whichever one is null or empty.
        if ((row.getTitle() != null && !row.getTitle().isEmpty()) || (row.getDesc() != null && !row.getDesc().isEmpty())) {
            titleLine.setVisibility(View.VISIBLE);
        } else {
            titleLine.setVisibility(View.GONE);
        }

        if (row.getTitle() != null && !row.getTitle().isEmpty()) {
            titleView.setText(row.getTitle());
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }

        if (row.getDesc() != null && !row.getDesc().isEmpty()) {
            subTitleView.setText(row.getDesc());
            subTitleView.setVisibility(View.VISIBLE);
        } else {
            subTitleView.setVisibility(View.GONE);
        }

        recycler.setMinimumHeight(computeRowHeight(row));
        // A new adapter is built on every bind from the list filterAdsStyle returns and the row
        // height.
        recycler.setAdapter(new AdsRowAdapter(row.filterAdsStyle(), row.getHeight()));
    }

    protected class AdsRowAdapter  extends RecyclerView.Adapter<BaseHolder> {

        private List<SonAds> items;
        private Integer rowHeight;

        public AdsRowAdapter(List<SonAds> list, Integer rowHeight) {
            items = list;
            this.rowHeight = rowHeight;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(BaseHolder holder, int position) {
            RowViewFactory.bindAdsPosition(holder, items.get(position), rowHeight);
        }

        @Override
        public int getItemViewType(int position) {
            return items.get(position).getItemViewType();
        }

        @Override
        public BaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return RowViewFactory.createTitleViewHolder(context, parent, viewType, callback);
        }
    }
}
