/*
 * Lays SonAccount rows out in a grid of fixed-width cells. The constructor derives one cell width
 * from the screen width and the column count, onCreateViewHolder picks a row layout per view type,
 * and onBindViewHolder lets AccountAdapter bind the data before forcing that width on the row's
 * linItemHolder view.
 */
package net.melsafen.jhub.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.List;

import net.melsafen.jhub.R;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.viewholders.AccountViewHolder;
import net.melsafen.jhub.viewholders.BaseHolder;
import net.melsafen.jhub.viewholders.CardSelectorHolder;
import net.melsafen.jhub.viewholders.UserFollowViewHolder;
import net.melsafen.jhub.json.SonAccount;

public class AccountGridAdapter extends AccountAdapter {
    private int itemWidth = 0;

    public AccountGridAdapter(Context context, UserFollowViewHolder.AccountListener listener, boolean showFollow, List<SonAccount> accounts, int columns) {
        super(context, listener, showFollow, accounts);

        float screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        // Each cell then loses half a column width spread across the columns: 1080 pixels over 3
        // columns gives 360, less 180 / 3, so 300. columns must be positive.
        itemWidth = (int) (screenWidth / columns);
        itemWidth = (int) (itemWidth - (itemWidth / 2F) / columns);
    }

    @Override
    public void onBindViewHolder(BaseHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // Every layout inflated below needs a linItemHolder view, otherwise setLayoutParams is
        // called on null.
        View itemView = holder.itemView.findViewById(R.id.linItemHolder);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(itemWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        itemView.setLayoutParams(params);
    }

    @Override
    public BaseHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        BaseHolder viewHolder = null;
        View itemView;
        if (viewType == 330) {
            // With showFollow set and a current account present, accounts with a profile id get
            // the follow row; otherwise they get the suggestion row.
            if(showFollow && AccountUtil.getAccount() != null) {
                itemView = LayoutInflater.from(context).inflate(R.layout.row_user_follow_wrap, null);
                viewHolder = new AccountViewHolder(itemView, listener);

            } else {
                itemView = LayoutInflater.from(context).inflate(R.layout.row_user_suggestion_wrap, null);
                viewHolder = new UserFollowViewHolder(itemView, listener);
            }
        } else if (viewType == 3330) {
            itemView = LayoutInflater.from(context).inflate(R.layout.row_user_suggestion_wrap_more, null);

            viewHolder = new CardSelectorHolder(itemView, listener);
        }

        return viewHolder;
    }


}
