/*
 * Shows a dashboard of seven section cards in a horizontal RecyclerView. onCreate builds the item
 * list, configures the recycler found by id and attaches an adapter. The adapter binds each card's
 * title, tinted icon and theme-based background. Tapping a card opens that section with a
 * shared-view transition: the wall activity for the GLOBAL theme, otherwise a shop intro intent
 * whose page title is the theme string.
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

@TrackedName("ParsHubDashboard")
public class ParsHubDashboardActivity extends DashboardActivity {

    @Override
    public int getContentLayout() {
        return R.layout.ph_dashboard_activity;
    }


    @Override
    public void initViews() {

    }

    /**
     * Returns the fixed list of cards in display order. Each card holds a title string, an icon, a
     * tint colour and the theme key used for both the background and the navigation target.
     */
    private List<DashboardItem> checkForUpdate(){
        List<DashboardItem> items = new ArrayList<DashboardItem>();
        items.add(new DashboardItem(R.string.wall, R.drawable.ic_dashboard_more_black, R.color.global_first_color,"GLOBAL"));
        items.add(new DashboardItem(R.string.appstore, R.drawable.ic_dashboard_app_black, R.color.app_first_color,"APP"));
        items.add(new DashboardItem(R.string.game, R.drawable.ic_dashboard_game_black, R.color.game_first_color,"GAME"));
        items.add(new DashboardItem(R.string.mediahub, R.drawable.ic_dashboard_music_black, R.color.jm_first_color,"MUSIC"));
        items.add(new DashboardItem(R.string.movie, R.drawable.ic_dashboard_movie_black, R.color.jf_first_color, "MOVIE"));
        items.add(new DashboardItem(R.string.library, R.drawable.ic_dashboard_book_black, R.color.jb_first_color, "BOOK"));
        items.add(new DashboardItem(R.string.magazine_m, R.drawable.ic_dashboard_magazine_black, R.color.jma_first_color,"MAGAZINE"));

        return items;
    }

    /**
     * Looks the recycler up again on each call, so every use in onCreate runs a new findViewById.
     */
    private RecyclerView checkVersionChange() {
        return (RecyclerView) findViewById(R.id.menu_recycler);
    }

    private class DashboardViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        protected View card;
        protected TextView title;
        protected ImageView icon;
        private DashboardItem item;

        public DashboardViewHolder(View itemView) {
            super(itemView);
            card = itemView.findViewById(R.id.cardSelector);
            card.setOnClickListener(this);
            title = (TextView) itemView.findViewById(R.id.textTitleFa);
            icon = (ImageView) itemView.findViewById(R.id.imgIcon);
        }

        /**
         * Must run before the background is set in onBindViewHolder, which reads
         * holder.item.theme.
         */
        public void bind(DashboardItem item) {
            this.item = item;
        }

        @Override
        public void onClick(View view) {
            // Opens the card most recently bound to this holder, since holders are reused across
            // positions.
            item.open(view);
        }
    }

    private class DashboardAdapter extends RecyclerView.Adapter<DashboardViewHolder> {

        protected List<DashboardItem> items = new ArrayList<DashboardItem>();
        protected Context context;

        public DashboardAdapter(Context context, List<DashboardItem> dashItemList) {
            this.items = dashItemList;
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(DashboardViewHolder holder, int position) {
            DashboardItem item = items.get(position);

            holder.bind(item);

            // The background is chosen from the theme string, and the icon is tinted with colorRes
            // resolved through the adapter's context.
            holder.card.setBackgroundResource(GeneralUtil.getDashMenuButtonBg(holder.item.theme));
            holder.title.setText(item.titleRes);
            holder.icon.setImageResource(item.iconRes);
            holder.icon.setColorFilter(ContextCompat.getColor(getContext(), item.colorRes));
        }

        @Override
        public DashboardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.dashboard_menu_online, null);
            // create ViewHolder
            return new ParsHubDashboardActivity.DashboardViewHolder(view);
        }

        public Context getContext() {
            return context;
        }

    }

    private class DashboardItem {

        private int titleRes;
        private int iconRes;
        private int colorRes;
        private String theme;


        DashboardItem(int labelRes, int iconRes, int colorRes, String theme) {
            this.titleRes = labelRes;
            this.iconRes = iconRes;
            this.colorRes = colorRes;
            this.theme = theme;
        }

        private Intent buildIntent(String pageTitle) {
            // GLOBAL goes to DWallActivity with the theme as an extra. Every other theme is passed
            // as the page title to the shop intro intent, e.g. "GAME" for the game card.
            if ("GLOBAL".equals(theme)) {
                Intent fIntent = new Intent(ParsHubDashboardActivity.this, DWallActivity.class);
                fIntent.putExtra("PARAM_THEME", "GLOBAL");
                return fIntent;
            } else {
                return GeneralUtil.createIntroShopIntent(ParsHubDashboardActivity.this, pageTitle, false);
            }
        }

        private void open(View view) {
            GeneralUtil.startActivityWithTransition(ParsHubDashboardActivity.this, buildIntent(theme), view);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DashboardAdapter adapter = new DashboardAdapter(this, checkForUpdate());
        checkVersionChange().setHasFixedSize(true);
        // reverseLayout is true, so items are laid out from the end edge: in a left-to-right
        // layout the first card, the wall, sits at the right.
        checkVersionChange().setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, true));
        checkVersionChange().setAdapter(adapter);
        checkVersionChange().setNestedScrollingEnabled(false);
    }
}
