/*
 * Shows at most limit accounts from a possibly longer list. getItemCount caps the row count, and
 * onCreateViewHolder inflates each row against the RecyclerView parent, choosing the follow or
 * suggestion row for accounts with a profile id and a selector row for the rest. Binding is
 * inherited from AccountAdapter.
 */
package net.melsafen.jhub.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import net.melsafen.jhub.R;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.viewholders.AccountViewHolder;
import net.melsafen.jhub.viewholders.BaseHolder;
import net.melsafen.jhub.viewholders.CardSelectorHolder;
import net.melsafen.jhub.viewholders.UserFollowViewHolder;
import net.melsafen.jhub.json.SonAccount;

public class AccountSuggestionAdapter extends AccountAdapter {
    private int limit;

    public AccountSuggestionAdapter(Context context, UserFollowViewHolder.AccountListener listener, boolean showFollow, List<SonAccount> accounts, int limit) {
        super(context, listener, showFollow, accounts);
        this.limit = limit;
    }

    @Override
    public int getItemCount() {
        // Example: with limit 3, a list of 10 accounts shows 3 rows and a list of 2 shows 2. This
        // cap is why AccountAdapter.removeAccount can see an unchanged count.
        return Math.min(limit, accounts.size());
    }

    @Override
    public BaseHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        BaseHolder viewHolder = null;
        View itemView;
        // 330 is the type for accounts with a profile id and 3330 for those without (see
        // AccountAdapter.getItemViewType). Any other type returns null.
        if (viewType == 330) {
            if(showFollow && AccountUtil.getAccount() != null) {
                // Inflating against viewGroup without attaching gives the row layout parameters
                // suited to the RecyclerView, which attaches the row itself later.
                itemView = LayoutInflater.from(context).inflate(R.layout.row_user_follow_wrap, viewGroup, false);
                viewHolder = new AccountViewHolder(itemView, listener);
            } else {
                itemView = LayoutInflater.from(context).inflate(R.layout.row_user_suggestion_wrap, viewGroup, false);

                viewHolder = new UserFollowViewHolder(itemView, listener);
            }
        } else if (viewType == 3330) {
            itemView = LayoutInflater.from(context).inflate(R.layout.row_user_suggestion_wrap_more, viewGroup, false);

            viewHolder = new CardSelectorHolder(itemView, listener);
        }

        return viewHolder;
    }

}
