/*
 * Market dashboard built on the shared dashboard: it supplies the layout, routes the cardView
 * click to the base search handler and fills menu_recycler with seven fixed section tiles. Each
 * tile binds a title, an icon tinted with its colour and a background chosen by its target string;
 * a tap opens the intro shop screen for that target with a transition. Tile widths are computed
 * from the parent's measured width when each view holder is created. The recycler is configured
 * only after super.onCreate has set the content view.
 */
package net.melsafen.jhub.jstore.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.track.TrackedName;
import net.melsafen.jhub.R;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.views.BarAutoFitRecyclerView;
import net.melsafen.jhub.views.DividerItemDecoration;

@TrackedName("MarketDashboard")
public class DashboardMenuActivity extends DashboardActivity {

    @Override
    public int getContentLayout() {
        return R.layout.ck_dashboard_activity;
    }

    @Override
    public void initViews() {
        findViewById(R.id.cardView).setOnClickListener(this);
    }

    /**
     * One menu entry: string, drawable and colour resource ids plus the section target string. The
     * target both selects the button background and is passed to the intro shop intent.
     */
    private class DashboardTile {

        DashboardTile(int titleRes, int iconRes, int colorRes, String target) {
            this.titleRes = titleRes;
            this.iconRes = iconRes;
            this.colorRes = colorRes;
            this.target = target;
        }

        private int titleRes;
        private int iconRes;
        private int colorRes;

        private String target;

        private Intent createIntent(String menuTarget) {
            return GeneralUtil.createIntroShopIntent(DashboardMenuActivity.this, menuTarget, false);
        }

        /**
         * The tapped view is handed over so the started activity can transition from it.
         */
        private void openTarget(View view) {
            GeneralUtil.startActivityWithTransition(DashboardMenuActivity.this, createIntent(target), view);
        }
    }

    /**
     * The tile is stored in bind, so after recycling a click always opens the tile bound most
     * recently, not the one the holder was created for.
     */
    private class MenuItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public MenuItemViewHolder(View itemView) {
            super(itemView);
            selectorView = itemView.findViewById(R.id.cardSelector);
            selectorView.setOnClickListener(this);
            titleView = (TextView) itemView.findViewById(R.id.textTitleFa);
            iconView = (ImageView) itemView.findViewById(R.id.imgIcon);
        }

        private DashboardTile item;

        private View selectorView;

        private TextView titleView;

        private ImageView iconView;

        public void bind(DashboardTile item) {
            this.item = item;
            selectorView.setBackgroundResource(GeneralUtil.getTitleButtonBg(item.target));
            titleView.setText(item.titleRes);
            iconView.setImageResource(item.iconRes);
            iconView.setColorFilter(ContextCompat.getColor(DashboardMenuActivity.this, item.colorRes));
        }

        @Override
        public void onClick(View v) {
            item.openTarget(v);
        }

    }

    private class MenuAdapter extends RecyclerView.Adapter<MenuItemViewHolder> {

        /**
         * The initial empty list is replaced by the constructor argument, so the adapter shares
         * the caller's list rather than copying it.
         */
        protected List<DashboardTile> items = new ArrayList<>();

        public MenuAdapter(Context context, List<DashboardTile> items) {
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(MenuItemViewHolder holder, int position) {
            holder.bind(items.get(position));
        }

        /**
         * The tile is measured unconstrained, and its measured height serves as the natural tile
         * size h. With n tiles and parent width W: if n·h + dpToPx(n+1) < W, the tiles share W
         * evenly, for example W=1080, h=100, n=7 and dpToPx(8)=16 give (1080−16)/7 = 152 px.
         * Otherwise r = W/h − 0.35 with W/h truncated as integers, for example W=600, h=100 gives
         * r=5.65 and width 106, so the row ends in a partly visible tile.
         */
        @Override
        public MenuItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View menuView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.dashboard_menu_online, parent, false);
            ViewGroup.LayoutParams layoutParams = menuView.getLayoutParams();
            menuView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int newWidth;
            // Spread the items over the full width when they all fit, else size them so the row ends in a cut-off item
            if (menuView.getMeasuredHeight() * getItemCount() + GeneralUtil.dpToPx(getItemCount() + 1) < parent.getMeasuredWidth()) {
                newWidth = (parent.getMeasuredWidth() - GeneralUtil.dpToPx(getItemCount() + 1)) / getItemCount();
            } else {
                float r = parent.getMeasuredWidth() / menuView.getMeasuredHeight() - 0.35f;
                newWidth = (int) (parent.getMeasuredWidth() / r);
            }
            layoutParams.width = newWidth;
            menuView.setLayoutParams(layoutParams);

            return new MenuItemViewHolder(menuView);
        }

    }

    /**
     * Order here is display order; every icon is tinted black.
     */
    private List<DashboardTile> createMenuItems() {
        List<DashboardTile> menuItems = new ArrayList<>();
        menuItems.add(new DashboardTile(R.string.appstore, R.drawable.ic_dashboard_app_black, R.color.black,
                "APP"));
        menuItems.add(new DashboardTile(R.string.game, R.drawable.ic_dashboard_game_black, R.color.black,
                "GAME"));
        menuItems.add(new DashboardTile(R.string.mediahub, R.drawable.ic_dashboard_music_black, R.color.black,
                "MUSIC"));
        menuItems.add(new DashboardTile(R.string.movie, R.drawable.ic_dashboard_movie_black, R.color.black,
                "MOVIE"));
        menuItems.add(new DashboardTile(R.string.clip, R.drawable.ic_dashboard_clip_black, R.color.black,
                "CLIP"));
        menuItems.add(new DashboardTile(R.string.library, R.drawable.ic_dashboard_book_black, R.color.black,
                "BOOK"));
        menuItems.add(new DashboardTile(R.string.magazine_m, R.drawable.ic_dashboard_magazine_black, R.color.black,
                "MAGAZINE"));
        return menuItems;
    }

    /**
     * Looked up on each call; the cast needs the layout's menu_recycler to be a
     * BarAutoFitRecyclerView.
     */
    private BarAutoFitRecyclerView getMenuRecycler() {
        return (BarAutoFitRecyclerView) findViewById(R.id.menu_recycler);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate sets the content view, so menu_recycler exists before it is configured
        // below.
        super.onCreate(savedInstanceState);

        MenuAdapter menuAdapter = new MenuAdapter(this, createMenuItems());
        getMenuRecycler().setHasFixedSize(true);
        // Horizontal with reverseLayout true, so the first tile sits at the end of the row rather
        // than the start.
        getMenuRecycler().setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, true));
        getMenuRecycler().setAdapter(menuAdapter);
        getMenuRecycler().setNestedScrollingEnabled(false);
        DividerItemDecoration itemDecoration
                = new DividerItemDecoration(this,
                R.drawable.recycler_divider, LinearLayoutManager.HORIZONTAL);
        getMenuRecycler().addItemDecoration(itemDecoration);
    }

}
