/*
 * Lists the accounts matched against the device's contacts as user rows. Loading has two gates:
 * loadContent returns unless the fragment is attached, and it asks for the permission when that is
 * missing. A granted result calls loadContent again, which then passes to the base class.
 * Separately, loadData replaces any running task with a ContactAccountsTask. That task sends the
 * host's search text and the contact phone numbers in one request and passes the whole answer to
 * showResults.
 */
package net.melsafen.jhub.jstore.fragment;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import app.track.TrackedName;
import net.melsafen.jhub.R;
import net.melsafen.jhub.adapter.PagedAdapter;
import net.melsafen.jhub.json.SonAccount;
import net.melsafen.jhub.json.SonAccountList;
import net.melsafen.jhub.jstore.activity.SearchUserSlidingTabsActivity;
import net.melsafen.jhub.jstore.service.ContactReader;
import net.melsafen.jhub.service.ApiService;
import net.melsafen.jhub.util.DataHolder;
import net.melsafen.jhub.util.PermissionUtil;
import net.melsafen.jhub.viewholders.BaseHolder;
import net.melsafen.jhub.viewholders.RowViewFactory;
import net.melsafen.jhub.viewholders.UserViewHolder;

/**
 * Contacts tab of the people search: the accounts whose phone numbers are in the device's
 * contacts (ws/account/searchByNumber), in one page. Needs READ_CONTACTS, asked for on load.
 */
@TrackedName("SearchUserByContact")
public class SearchContactFragment extends PagedListFragment implements UserViewHolder.UserListener {

    /**
     * The position goes into the arguments through createArguments, and the host compares it with
     * its current page.
     */
    public static Fragment newInstance(int pos) {
        Fragment fragment = new SearchContactFragment();
        fragment.setArguments(BaseFragment.createArguments(pos));
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.diwal_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The adapter starts empty, and rows are filled in later through showResults. The span
        // lookup comes from the base class.
        getRecyclerView().setAdapter(new ContactAccountAdapter(new ArrayList<SonAccount>()));
        getRecyclerView().getManager().setSpanSizeLookup(spanSizeLookup);
        // Loads at once only when the arguments carry FRAGMENT_LOAD_ON_CREATION. Otherwise nothing
        // loads until loadContent is called from elsewhere.
        if (getArguments() != null && getArguments().getBoolean("FRAGMENT_LOAD_ON_CREATION"))
            loadContent();
    }

    @Override
    public void loadContent() {
        // Both the permission request and getString need a host, so a detached fragment does
        // nothing.
        if (!isAttached())
            return;
        // Without READ_CONTACTS it asks with a rationale under request code 1246 and loads
        // nothing. onRequestPermissionsResult checks for that same code.
        if (PermissionUtil.hasPermission(Manifest.permission.READ_CONTACTS))
            super.loadContent();
        else
            PermissionUtil.requestPermissionWithRationale(this, Manifest.permission.READ_CONTACTS,
                    getString(R.string.contacts_permission), 1246);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a grant of the first requested permission under code 1246 retries the load. A
        // denial, or an empty result as when the dialog is interrupted, leaves the list as it is
        // with no new request.
        if (requestCode == 1246 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            loadContent();
    }

    @Override
    protected String getEmptyMessage() {
        return getString(R.string.content_not_found);
    }

    @Override
    protected void loadData() {
        // Only one task is held in pageLoadTask, and a running one is cancelled before its
        // replacement starts.
        if (pageLoadTask != null)
            pageLoadTask.cancel(true);
        pageLoadTask = new ContactAccountsTask();
        pageLoadTask.execute();
    }

    /**
     * The more button on a user row does nothing in this tab.
     */
    @Override
    public void onMoreClick(View buttonView, UserViewHolder holder) {
    }

    private class ContactAccountAdapter extends PagedAdapter<BaseHolder, SonAccount> {

        ContactAccountAdapter(ArrayList<SonAccount> items) {
            super(items);
        }

        @Override
        public int getItemViewType(int position) {
            // 9 is the loading row, 334 a user row, as in the username tab.
            return items.get(position).getItemType() == 9 ? 9 : 334;
        }

        @Override
        public BaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Every row, whatever its view type, is created with the isGrid flag set to true.
            DataHolder<Boolean> isGrid = new DataHolder<>();
            isGrid.setFlag(true);
            return RowViewFactory.createViewHolder(SearchContactFragment.this, getContext(), parent, viewType, isGrid);
        }

        @Override
        public void onBindViewHolder(BaseHolder holder, int position) {
            RowViewFactory.bindViewHolder(holder, items.get(position), null);
        }
    }

    private class ContactAccountsTask extends PageLoadTask<Void, Void, SonAccountList> {

        @Override
        protected SonAccountList doInBackground(Void... params) {
            // Runs on the background thread. It casts the host to SearchUserSlidingTabsActivity,
            // so this fragment must be hosted by that activity. The search text and all the phone
            // numbers go into a single request.
            return ApiService.getInstance().getAccounts(
                    ((SearchUserSlidingTabsActivity) getActivity()).getSearchText(),
                    ContactReader.getInstance().getPhoneNumbers(getActivity()));
        }

        @Override
        protected void processResult(SonAccountList result) {
            // The server answers every match at once.
            allLoaded = true;
            showResults(result.getAccounts(), null);
        }
    }
}
