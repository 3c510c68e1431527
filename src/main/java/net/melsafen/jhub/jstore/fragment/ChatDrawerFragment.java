/*
 * Lists the accounts returned for searchQuery in a drawer and keeps a per-username checked state
 * that survives reloads. reloadAccounts cancels any running task and starts MemberLoadTask. On
 * success MemberAdapter takes the list, marking each account from checkedStates or as checked by
 * default, and the online count is shown. Row holders report ticks through onCheckChanged, which
 * updates the matching rows and the map, and a failed load empties the list and shows a retry
 * strip that reloads.
 */
package net.melsafen.jhub.jstore.fragment;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.track.TrackedName;
import app.util.DeviceUtils;
import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonAccount;
import net.melsafen.jhub.json.SonAccountList;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.jstore.activity.ChatRoomActivity;
import net.melsafen.jhub.service.ApiService;
import net.melsafen.jhub.viewholders.ChatMemberViewHolder;
import net.melsafen.jhub.viewholders.BaseHolder;
import net.melsafen.jhub.viewholders.RowViewFactory;
import net.melsafen.jhub.util.SonSuccessTask;

@TrackedName("ChatDrawer")
public class ChatDrawerFragment extends BaseFragment implements ChatMemberViewHolder.AccountActionListener {

    /**
     * Tick state keyed by user name; a name missing here counts as checked when a list is loaded.
     */
    private HashMap<String, Boolean> checkedStates = new HashMap<>();

    /**
     * Fetches the adapter from the view on each call, so it needs the view to exist.
     */
    private MemberAdapter adapter() {
        return (MemberAdapter) recyclerView().getAdapter();
    }

    private String searchQuery;

    private void reloadAccounts() {
        if (loadTask != null)
            loadTask.cancel(true);
        showRetryStrip(false, null);
        loadTask = new MemberLoadTask();
        loadTask.execute();
    }

    private RecyclerView recyclerView() {
        return (RecyclerView) getView().findViewById(R.id.recycler_view);
    }

    /**
     * Only stores the query; the next reloadAccounts call uses it.
     */
    public void setSearchQuery(String query) {
        searchQuery = query;
    }

    /**
     * Matches user names case-insensitively, so every row whose name equals the given one apart
     * from case is updated and redrawn. The map key uses the row's own spelling.
     */
    @Override
    public void onCheckChanged(SonAccount account, Boolean isChecked) {
        for (int i = 0; i < adapter().getAccounts().size(); i++) {
            if (adapter().getAccounts().get(i).getUserName()
                    .equalsIgnoreCase(account.getUserName())) {
                adapter().getAccounts().get(i).setChecked(isChecked);
                checkedStates.put(adapter().getAccounts().get(i).getUserName(), isChecked);
                adapter().notifyItemChanged(i);
            }
        }
    }

    /**
     * The retry strip's click starts a fresh reload with the current searchQuery.
     */
    public void showError(SonSuccess result) {
        showRetryStrip(true, result);

        getView().findViewById(R.id.linRetryStrip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reloadAccounts();
            }
        });
    }

    /**
     * Closes the left drawer of the host, which must be a ChatRoomActivity.
     */
    @Override
    public void onOpenProfile() {
        ((ChatRoomActivity) getActivity()).getDrawer().closeDrawer(Gravity.LEFT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.members_list_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView().setAdapter(new MemberAdapter());
    }

    private class MemberLoadTask extends SonSuccessTask<Object, Void, SonAccountList> {
        @Override
        protected SonAccountList doInBackground(Object... voids) {
            return ApiService.getInstance().getAccount(searchQuery);
        }

        @Override
        protected void onPreExecute() {
            getView().findViewById(R.id.progressOnscreen).setVisibility(View.VISIBLE);
        }

        @Override
        protected void onFailure(SonAccountList result) {
            if (!isAttached())
                return;

            getView().findViewById(R.id.progressOnscreen).setVisibility(View.GONE);

            // Clears the rows and the online text, so no stale list stays beside the retry strip.
            if (adapter() != null) {
                adapter().clearAccounts();
                ((TextView) getView().findViewById(R.id.textOnline)).setText("");
            }

            showError(result);

            getView().findViewById(R.id.line).setVisibility(View.GONE);
        }

        @Override
        protected void onSuccess(SonAccountList result) {
            if (!isAttached())
                return;

            getView().findViewById(R.id.progressOnscreen).setVisibility(View.GONE);

            if (result != null && result.getAccounts() != null &&
                    result.getAccounts().size() >= 0) {
                // Example: 5 accounts give "5", a space and the persons_online string, passed
                // through DeviceUtils.toPersianDigits.
                adapter().setAccounts(result.getAccounts());
                ((TextView) getView().findViewById(R.id.textOnline)).setText(
                        DeviceUtils.toPersianDigits(
                                String.valueOf(result.getAccounts().size()) + " " +
                                        getString(R.string.persons_online))
                );
            }
            getView().findViewById(R.id.line).setVisibility(View.VISIBLE);
        }

        @Override
        protected void onWarnings(List<String> warnings) {
        }
    }

    /**
     * @return the checkedStates
     */
    public HashMap<String, Boolean> getCheckedStates() {
        // Returns the map itself, so changes made by a caller affect how later loads mark
        // accounts.
        return checkedStates;
    }

    private class MemberAdapter extends RecyclerView.Adapter<BaseHolder> {

        private List<SonAccount> accounts = new ArrayList<>();

        @Override
        public void onBindViewHolder(BaseHolder holder, int position) {
            RowViewFactory.bindViewHolder(holder, getAccount(position), null);
        }

        @Override
        public int getItemViewType(int position) {
            // Every row uses view type 72, so RowViewFactory builds the same kind of holder for
            // each account.
            return 72;
        }

        @Override
        public BaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The fragment is passed as the holder's owner. It implements
            // ChatMemberViewHolder.AccountActionListener, so tick and close events come back here.
            return RowViewFactory
                    .createViewHolder(ChatDrawerFragment.this, getActivity(), parent, viewType,
                            null);
        }

        @Override
        public int getItemCount() {
            return accounts.size();
        }

        /**
         * Clears the old list and notifies the adapter, then applies the stored tick states. The
         * given list itself is kept, not a copy, so a later clearAccounts empties that list.
         */
        public void setAccounts(List<SonAccount> newAccounts) {
            clearAccounts();
            // restore previously toggled states, defaulting to checked
            for (SonAccount sonAccount : newAccounts) {
                Boolean isChecked = checkedStates.get(sonAccount.getUserName());
                sonAccount.setChecked(isChecked != null ? isChecked : true);
            }
            accounts = newAccounts;
        }

        public void clearAccounts() {
            accounts.clear();
            notifyDataSetChanged();
        }

        public List<SonAccount> getAccounts() {
            return accounts;
        }

        SonAccount getAccount(int position) {
            return accounts.get(position);
        }
    }

    /**
     * refresh and reload both just run reloadAccounts.
     */
    public void refresh() {
        reloadAccounts();
    }

    public void onSearchCleared() {

    }

    public void reload() {
        reloadAccounts();
    }
}
