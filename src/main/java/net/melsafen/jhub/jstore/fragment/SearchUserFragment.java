/*
 * Searches accounts by username and shows the matches in a paged grid, with a menu on each row to
 * follow or unfollow that account. The recycler view switches between two adapters: the inherited
 * ComplexRowAdapter for the default content shown when the query is empty, and UserAdapter for
 * search results, and methods such as setLoadingRow and loadContent branch on whichever is
 * attached. A search resets paging, stores the trimmed query and runs SearchUsersTask through
 * loadNextPage and getContentType; the loading and endReached flags keep one page request in
 * flight and stop paging after a short page. FollowMenuHandler runs a follow or unfollow task for
 * one row and updates that account's followship in place.
 */
package net.melsafen.jhub.jstore.fragment;


import net.melsafen.jhub.viewholders.BaseHolder;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import app.log.LoggerFactory;
import app.track.TrackedName;
import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonAccount;
import net.melsafen.jhub.json.SonAccountList;
import net.melsafen.jhub.json.SonFollow;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.jstore.activity.SearchUserSlidingTabsActivity;
import net.melsafen.jhub.service.ApiService;
import net.melsafen.jhub.adapter.PagedAdapter;
import net.melsafen.jhub.viewholders.RowViewFactory;
import net.melsafen.jhub.viewholders.UserViewHolder;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.ApiResponse;
import net.melsafen.jhub.util.DataHolder;
import net.melsafen.jhub.util.DialogPal;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.util.SonSuccessTask;
import net.melsafen.jhub.views.ToastUtils;

@TrackedName("SearchUserByUsername")
public class SearchUserFragment extends ShopFragment implements View.OnClickListener, UserViewHolder.UserListener {

    private LoggerFactory.TagLogger logger = LoggerFactory.getInstance().getLogger("SearchUserByUsernameFragment");
    private View searchButton;
    EditText searchInput;
    /**
     * Set only by performSearch; SearchUsersTask sends it with every page request of that search.
     */
    private String searchQuery;

    // Loading rows (9) and user rows (334) take the full width of the grid
    private GridLayoutManager.SpanSizeLookup spanSizeLookup2 = new GridLayoutManager.SpanSizeLookup() {

        @Override
        public int getSpanSize(int position) {
            if (getComplexScreen().getItemViewType(position) == 9
                    || getComplexScreen().getItemViewType(position) == 334) {
                return getRecyclerView().getManager().getSpanCount();
            }

            return 0;
        }

    };

    public static Fragment newInstance(int headerResource) {
        Fragment fragment = new SearchUserFragment();
        fragment.setArguments(BaseFragment.createArguments(headerResource));
        return fragment;
    }

    private void hideKeyboard() {
        // Uses the decor view's window token, so the keyboard is hidden whichever view has focus.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        if (imm != null) {
            imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private void loadNextPage() {
        // loading is set here and cleared in the SearchUsersTask callbacks, so calls triggered by
        // binding while a page is in flight, or after the last page, do nothing.
        if (!loading && !endReached) {
            loading = true;
            getContentType();

        }
    }

    private void resetPaging() {
        // Called before every new search and before switching back to default content, so page
        // counting restarts at 0.
        page = 0;
        endReached = false;
        loading = false;
    }

    private void performSearch(String text) {
        // Empty text resets to default content only while search results are attached; if default
        // content is already shown, empty text falls through to the length check and shows the
        // short-search toast.
        if (text.trim().length() == 0
                && !(getRecyclerView().getAdapter() instanceof ComplexRowAdapter)) {
            hideKeyboard();
            if (getRecyclerView().getAdapter() instanceof UserAdapter) {
                getComplexScreen().clearItems();
            }
            if (getRecyclerView().getAdapter() instanceof ComplexRowAdapter) {
                getRowAdapter().clearItems();
            }
            resetPaging();

            // Returns to the default rows with the inherited span lookup and loads them through
            // loadMore.
            getRecyclerView().setAdapter(new ComplexRowAdapter(new ArrayList<>()));
            getRecyclerView().getManager().setSpanSizeLookup(spanSizeLookup);

            loadMore();
            return;
        }
        // Queries shorter than three characters after trimming, such as "ab ", show a toast and
        // leave the current results untouched.
        if (text.trim().length() < 3) {
            ToastUtils.makeText(getActivity(), getString(R.string.msg_short_user_search_string),
                    Toast.LENGTH_LONG).show();
            return;
        }

        hideKeyboard();
        // The old adapter's items are cleared before a fresh UserAdapter replaces it.
        if (getRecyclerView().getAdapter() instanceof UserAdapter) {
            getComplexScreen().clearItems();
        }
        if (getRecyclerView().getAdapter() instanceof ComplexRowAdapter) {
            getRowAdapter().clearItems();
        }
        getRecyclerView().setAdapter(new UserAdapter(new ArrayList<SonAccount>()));
        getRecyclerView().getManager().setSpanSizeLookup(spanSizeLookup2);
        resetPaging();
        searchQuery = text.trim();
        loadNextPage();
    }

    private UserAdapter getComplexScreen() {
        return (UserAdapter) getRecyclerView().getAdapter();
    }

    /**
     * Returns the input text trimmed. A search keeps the query it started with for all its pages.
     */
    private String setupRecyclerView() {
        return searchInput.getText().toString().trim();
    }

    /**
     * Returns the hosting activity's search text, or null when detached; it is passed as the first
     * argument to the search, follow and unfollow calls.
     */
    final String getSearchKind() {
        if (!isAttached()) {
            return null;
        }
        SearchUserSlidingTabsActivity searchSlab = (SearchUserSlidingTabsActivity) getActivity();
        return searchSlab.getSearchText();
    }

    @Override
    public void onMoreClick(View rowView, UserViewHolder userViewHolder) {
        PopupMenu popup = new PopupMenu(getContext(), rowView);

        popup.setOnMenuItemClickListener(new FollowMenuHandler(userViewHolder.account, userViewHolder.rootView));

        popup.getMenuInflater().inflate(R.menu.menu_other_follow, popup.getMenu());
        {
            Menu menu = popup.getMenu();
            // No followship leaves only the follow item, and an ACCEPTED or REQUESTED followship
            // leaves only the delete item. Any other state keeps both, so the delete item appears
            // only when a followship exists.
            if (userViewHolder.account.getFollowship() == null) {
                menu.removeItem(R.id.item_deleteFollower);
            } else if (userViewHolder.account.getFollowship().getState().equals("ACCEPTED")
                    || userViewHolder.account.getFollowship().getState().equals("REQUESTED")) {
                menu.removeItem(R.id.item_follow);
            }
        }

        for (int j = 0; j < popup.getMenu().size(); j++)
            GeneralUtil.styleMenuItemTitle(popup.getMenu().getItem(j));

        popup.show();
    }

    @Override
    public void setLoadingRow(boolean isLoading) {
        if (getRecyclerView().getAdapter() instanceof ComplexRowAdapter) {
            super.setLoadingRow(isLoading);
        } else if (getRecyclerView().getAdapter() instanceof UserAdapter) {
            if (isLoading) {
                // The loading row is a placeholder SonAccount with item type 9, appended at the
                // end; the insert is announced through runOnUi.
                SonAccount sonAccount = new SonAccount();
                sonAccount.setItemType(9);
                getComplexScreen().getItems().add(sonAccount);
                runOnUi(new Runnable() {

                    @Override
                    public void run() {
                        getComplexScreen().notifyItemInserted(getComplexScreen().getItemCount() - 1);
                    }
                });
            } else {
                // Removes only when the last item is a type 9 placeholder, so an empty list or a
                // repeated false call leaves the items alone.
                if (getComplexScreen().getItemCount() <= 0
                        || getComplexScreen().getItems().get(getComplexScreen().getItemCount() - 1)
                        .getItemType() != 9) {
                    return;
                }
                getComplexScreen().getItems().remove(getComplexScreen().getItemCount() - 1);
                runOnUi(new Runnable() {

                    @Override
                    public void run() {
                        // After the removal the count equals the removed index: with 5 items the
                        // placeholder at index 4 is removed, the count drops to 4, and position 4
                        // is reported.
                        getComplexScreen().notifyItemRemoved(getComplexScreen().getItemCount());
                    }
                });

            }
        }
    }

    @Override
    public void loadContent() {

        // Only default content uses the inherited loader; search results load through
        // loadNextPage. The keyboard is hidden in both cases.
        if (getRecyclerView().getAdapter() instanceof ComplexRowAdapter) {
            super.loadContent();
        }
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }

    }

    @Override
    public void refreshContent() {

    }


    @Override
    public void onClick(View v) {
        // The button passes trimmed text and the editor action passes raw text; performSearch
        // trims both before use.
        performSearch(setupRecyclerView());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.user_search_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        searchButton = view.findViewById(R.id.btnSendSearch);
        searchButton.setOnClickListener(this);
        searchInput = (EditText) view.findViewById(R.id.editSearch);
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the search IME action is consumed; other actions return false so default
                // handling continues.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    performSearch(searchInput.getText().toString());
                    return true;
                }
                return handled;
            }
        });
    }

    @Override
    protected String getPageName() {
        return "accounts";
    }

    private class UserAdapter extends PagedAdapter<BaseHolder, SonAccount> {
        public UserAdapter(ArrayList<SonAccount> items) {
            super(items);
        }

        @Override
        public void onBindViewHolder(BaseHolder holder, int position) {
            // Uses the same threshold as ClipFragment's adapter, but goes through loadNextPage,
            // whose flags block duplicate or past-the-end requests.
            if (position == getItemCount() - getPageSize() / getLoadThreshold()) {
                loadNextPage();
            }
            RowViewFactory.bindViewHolder(holder, items.get(position), null);
        }

        @Override
        public int getItemViewType(int position) {
            if (items.get(position).getItemType() == 9) {
                return 9;
            } else {
                return 334;
            }
        }

        @Override
        public BaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            DataHolder<Boolean> isGrid = new DataHolder<>();
            // The flag set to true is passed to the row factory with each user row it creates.
            isGrid.setFlag(true);
            return RowViewFactory.createViewHolder(SearchUserFragment.this, getContext(), parent, viewType, isGrid);
        }
    }

    class FollowMenuHandler implements PopupMenu.OnMenuItemClickListener {

        final SonAccount account;
        private FollowActionTask task;
        /**
         * Holds the code of the chosen item, 1000 for follow and 1001 for unfollow, so
         * handleFollowResult knows how to update the account.
         */
        private int action;
        private final View rowView;
        private final View progressView;

        public FollowMenuHandler(final SonAccount sonAccount, View rowView) {
            this.account = sonAccount;
            this.rowView = rowView;
            progressView = rowView.findViewById(R.id.progressInline);
        }

        private void showMoreButton() {
            rowView.findViewById(R.id.btn_row_more).setVisibility(View.VISIBLE);
        }

        private void handleFollowResult(SonSuccess result) {
            rowView.findViewById(R.id.btn_row_more).setVisibility(View.VISIBLE);
            SonFollow newFollowValue = null;
            switch (action) {
                case 1000: // follow request
                    newFollowValue = new SonFollow();
                    newFollowValue.setState("REQUESTED");
                    try {
                        // The follow response carries the new followship id in its error detail;
                        // if that is not numeric, the error is logged and the id stays unset while
                        // the state is still REQUESTED.
                        newFollowValue.setId(Long.parseLong(result.getErrorDetail()));
                    } catch (NumberFormatException e) {
                        logger.error("sonSuccess errorcode NumberFormatException");
                    }
                    account.setFollowship(newFollowValue);
                    break;

                case 1001: // delete following
                    // newFollowValue is still null here, so the followship is cleared and the row
                    // menu offers follow again.
                    account.setFollowship(newFollowValue);
                    break;

                default:
                    return;
            }
            // Rebinding every row makes each row show the updated followship the next time its
            // menu opens.
            getRecyclerView().getAdapter().notifyDataSetChanged();
        }

        private void setProgressVisible(boolean visible) {
            progressView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // Without a signed-in account the click does nothing.
            if (AccountUtil.getAccount() == null)
                return false;
            // Cancels a task this handler started earlier, so one row runs at most one follow
            // action at a time.
            if (task != null) {
                task.cancel(true);
            }
            switch (item.getItemId()) {
                case R.id.item_follow:
                    action = 1000;
                    task = new FollowActionTask() {
                        @Override
                        protected SonSuccess doInBackground(Void... voids) {
                            // Follow uses the profile id, while unfollow uses the followship id;
                            // the menu offers unfollow only when a followship exists.
                            return ApiService.getInstance().follow(getSearchKind(),
                                    account.getProfileId());
                        }
                    };
                    break;
                case R.id.item_deleteFollower:
                    action = 1001;
                    task = new FollowActionTask() {
                        @Override
                        protected SonSuccess doInBackground(Void... voids) {
                            return ApiService.getInstance().unfollow(getSearchKind(),
                                    account.getFollowship().getId());
                        }
                    };
                    break;
            }

            // Unfollow first asks for confirmation and starts the task from the dialog's dismiss
            // listener; follow starts at once. In both cases the more button is hidden while the
            // task runs.
            if (action == 1001) {
                DialogPal.showAlert(getActivity(), getString(R.string.delete),
                        getString(R.string.ask_delete_following), getString(R.string.delete), getString(R.string.cancel),
                        new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                rowView.findViewById(R.id.btn_row_more).setVisibility(View.INVISIBLE);
                                task.execute();
                            }
                        }, null);
            } else {
                rowView.findViewById(R.id.btn_row_more).setVisibility(View.INVISIBLE);
                task.execute();
            }
            return false;
        }

        abstract class FollowActionTask extends SonSuccessTask<Void, Void, SonSuccess> {

            @Override
            protected void onWarnings(List<String> warnList) {

            }

            @Override
            protected void onFailure(SonSuccess result) {
                if (!isAttached()) {
                    return;
                }
                setProgressVisible(false);
                // Error code 184 shows the server's detail in a dialog and leaves the more button
                // hidden; any other failure just shows the button again.
                if (result.getErrorCode().intValue() == 184) {
                    DialogPal.showAlert(getActivity(), getString(R.string.follow),
                            result.getErrorDetail());
                } else {
                    showMoreButton();
                }
            }

            @Override
            protected void onSuccess(SonSuccess result) {
                // The isAttached check keeps a late result from touching row views after the
                // fragment is detached.
                if (!isAttached()) {
                    return;
                }
                setProgressVisible(false);
                handleFollowResult(result);
            }

            @Override
            protected void onPreExecute() {
                setProgressVisible(true);
            }

        }

    }

    private class SearchUsersTask extends SonSuccessTask<Object, Void, SonAccountList> {

        @Override
        protected void onWarnings(List<String> warnList) {
        }

        @Override
        protected void onFailure(SonAccountList result) {
            // loading is cleared before the attach check so the paging guard is never left locked,
            // even when the fragment is detached.
            loading = false;
            if (!isAttached()) {
                return;
            }
            setLoadingRow(false);

            showRetryStrip(result);
        }

        @Override
        protected void onSuccess(SonAccountList result) {
            loading = false;
            if (!isAttached()) {
                return;
            }
            setLoadingRow(false);
            // The page counter moves forward before the items are added, so the next request asks
            // for the following page.
            getComplexScreen().nextPage();

            if (result.getAccounts().size() == 0) {
                ToastUtils.makeText(getActivity(), getString(R.string.content_not_found),
                        Toast.LENGTH_LONG).show();
            }
            // An empty result both shows the toast and, being shorter than the page size, ends
            // paging; with a page size of 20, a reply of 12 accounts also sets endReached.
            if (result.getAccounts().size() < getComplexScreen().getPageSize()) {
                endReached = true;
            }
            getComplexScreen().addItems(result.getAccounts());
        }

        @Override
        protected SonAccountList doInBackground(Object... objects) {
            // Sends the stored query rather than the current input, along with the adapter's page
            // size and current page.
            return ApiService.getInstance().searchAccounts(getSearchKind(),
                    searchQuery, getComplexScreen().getPageSize(), getComplexScreen().getPage());
        }

        @Override
        protected void onPreExecute() {
            // Appends the placeholder row before the request runs; onSuccess and onFailure remove
            // it.
            setLoadingRow(true);
        }

    }

    public void getContentType() {
        if (!isAttached()) {
            return;
        }
        showRetryStrip(false, null);

        // Cancelling the previous task keeps a single search request in flight, so an older reply
        // cannot append results to a new search.
        if (loadTask != null)
            loadTask.cancel(true);

        loadTask = new SearchUsersTask();
        loadTask.execute();
    }

}
