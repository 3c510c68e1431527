/*
 * Base holder for a titled row of accounts with a "more" button. Subclasses such as the grid row
 * holder fill recyclerView and use listener3. bind stores the row, sets the title and an optional
 * subtitle, and styles the button by market id. It enables the title line and button clicks only
 * when the row has a sort key. onClick then opens the account list screen for that title and sort,
 * so bind must run before any click.
 */
package net.melsafen.jhub.viewholders;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonAccountRow;
import net.melsafen.jhub.jstore.activity.AccountListActivity;
import net.melsafen.jhub.util.GeneralUtil;

public class AccountRowHolder extends BaseHolder implements View.OnClickListener {
    protected TextView titleView;
    protected TextView subtitleView;
    protected Button moreButton;
    protected LinearLayout titleLine;
    public RecyclerView recyclerView;
    /**
     * Set by bind and read by onClick to build the list screen's extras.
     */
    private SonAccountRow sonStore;
    /**
     * Not used here. It is kept public for subclasses, which pass it to their adapters.
     */
    public UserFollowViewHolder.AccountListener listener3;

    public AccountRowHolder(View itemView, UserFollowViewHolder.AccountListener l) {
        super(itemView);
        listener3 = l;
        titleView = (TextView) itemView.findViewById(R.id.textTitle);
        subtitleView = (TextView) itemView.findViewById(R.id.textSubTitle);
        moreButton = (Button) itemView.findViewById(R.id.btnMore);
        // These listeners are provisional: bind sets or clears them again depending on the row's
        // sort key.
        moreButton.setOnClickListener(this);
        titleLine = (LinearLayout) itemView.findViewById(R.id.titleLine);
        titleLine.setOnClickListener(this);

        recyclerView = (RecyclerView) itemView.findViewById(R.id.horizontal_recycler);
    }


    public void bind(SonAccountRow sonStore) {

        this.sonStore = sonStore;
        titleView.setText(sonStore.getTitle());
        // A null or empty description hides the subtitle with GONE, so the title line leaves no
        // blank gap.
        if (sonStore.getDesc() == null || sonStore.getDesc().isEmpty()) {
            subtitleView.setVisibility(View.GONE);
        } else {
            subtitleView.setVisibility(View.VISIBLE);
            subtitleView.setText(sonStore.getDesc());
            subtitleView.setVisibility(View.VISIBLE);
        }

        // Market id "2" styles the button with the "more" colour and getMoreTrbgButton background.
        // Other markets use the category colour and button drawable. Both use the GLOBAL theme.
        if (context.getString(R.string.marketId).equals("2")) {
            moreButton.setTextColor(GeneralUtil.getMoreButtonColor(context, "GLOBAL"));
            moreButton.setBackgroundResource(GeneralUtil.getMoreTrbgButton("GLOBAL"));
        } else {
            moreButton.setTextColor(GeneralUtil.getCategoryColor(context, "GLOBAL"));
            moreButton.setBackgroundResource(GeneralUtil.getButtonBgDrawable("GLOBAL"));
        }

        titleLine.setBackgroundResource(GeneralUtil.getMoreTrbgButton("GLOBAL"));

        // Without a sort key the list screen has nothing to show, so clicks are removed and the
        // button is hidden. The else branch must restore them, because a recycled holder may have
        // been cleared by an earlier bind.
        if (sonStore.getSort() == null) {
            titleLine.setOnClickListener(null);
            moreButton.setOnClickListener(null);
            moreButton.setVisibility(View.GONE);
        } else {
            titleLine.setOnClickListener(this);
            moreButton.setOnClickListener(this);
            moreButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(context, AccountListActivity.class);
        intent.putExtra("PARAM_THEME", "GLOBAL");
        intent.putExtra("PARAM_CAT_TITLE", sonStore.getTitle());
        // This is only reachable with a non-null sort, since bind removes both listeners
        // otherwise.
        intent.putExtra("PARAM_SORT", sonStore.getSort());
        GeneralUtil.startActivityWithTransition(context, intent, v);
    }

}
