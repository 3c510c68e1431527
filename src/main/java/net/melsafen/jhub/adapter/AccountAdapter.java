/*
 * Base RecyclerView adapter over a list of SonAccount rows. It keeps the list, the listener and
 * the showFollow flag, gives each account view type 330 when it has a profile id and 3330
 * otherwise, and binds rows by the holder class it receives. Subclasses must supply
 * onCreateViewHolder, and removeAccount keeps the RecyclerView notified as accounts leave the
 * list.
 */
package net.melsafen.jhub.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import net.melsafen.jhub.viewholders.AccountViewHolder;
import net.melsafen.jhub.viewholders.BaseHolder;
import net.melsafen.jhub.viewholders.UserFollowViewHolder;
import net.melsafen.jhub.json.SonAccount;

public class AccountAdapter extends RecyclerView.Adapter<BaseHolder> {


    protected List<SonAccount> accounts = new ArrayList<>();
    protected Context context;
    protected UserFollowViewHolder.AccountListener listener;
    protected boolean showFollow;

    public AccountAdapter(Context context, UserFollowViewHolder.AccountListener listener, Boolean showFollow, List<SonAccount> accounts) {
        super();
        this.accounts = accounts;
        this.context = context;
        this.listener = listener;
        this.showFollow = showFollow;
    }


    @Override
    public int getItemCount() {
        return accounts.size();
    }

    @Override
    public void onBindViewHolder(BaseHolder holder, int position) {
        SonAccount account = accounts.get(position);
        if(holder instanceof AccountViewHolder)
            ((AccountViewHolder)holder).bind(account);
        else if(holder instanceof UserFollowViewHolder)
            ((UserFollowViewHolder)holder).bindAccount(account, showFollow);
    }

    public void removeAccount(SonAccount account){
        int oldCount = getItemCount();
        // The position is read before removal so the notifications below refer to the row that
        // disappeared.
        int index = accounts.indexOf(account);
        accounts.remove(account);

        // The count can stay the same when a subclass caps it. With a cap of 5 and 8 accounts,
        // removing index 2 still leaves 5 rows, so rows 2 to 4 are redrawn. Otherwise the row is
        // reported removed and the rows after it are rebound.
        if (index >= 0 && getItemCount() == oldCount) {
            if (index < oldCount)
                notifyItemRangeChanged(index, oldCount - index);
        } else {
            notifyItemRemoved(index);
            notifyItemRangeChanged(index, accounts.size());
        }
    }

    public int getItemViewType(int pos) {
        int viewType;
        SonAccount account = accounts.get(pos);
        if (account.getProfileId() != null)
            viewType = 330;
        else
            viewType = 3330;

        return viewType;
    }

    /**
     * Returns no holder; AccountGridAdapter and AccountSuggestionAdapter override it to inflate
     * their rows.
     */
    public BaseHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return null;
    }

    public List<SonAccount> getAccounts() {
        return accounts;
    }
}
