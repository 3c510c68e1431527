/*
 * Android fragment that shows a paged wall feed in a grid list. The feed mixes event entries
 * (comments with their reviews, wiki entries, purchases, ad rows and account suggestion rows) and,
 * for a signed-in user, an account header followed by pending follow requests. Loading runs
 * through SonSuccessTask subclasses that share the loadTask field: loadAccount fetches the
 * account, showAccount rebuilds the header and calls loadMore, and LoadEventsTask fetches pages
 * keyed by cursorDate until endReached is set. The loading and endReached flags gate loadMore, and
 * setLoading adds or removes a trailing progress row that DiwalAdapter.addItems also strips. Row
 * callbacks for voting, answering, reporting, following and follow requests start their own tasks,
 * which check isAttached before touching views and then patch or rebind the rows involved.
 */
package net.melsafen.jhub.jstore.fragment;


import net.melsafen.jhub.viewholders.BaseHolder;
import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import app.calendar.SafeDateFormat;
import app.log.LoggerFactory;
import app.log.LoggerFactory.TagLogger;
import app.track.TrackedName;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.R;
import net.melsafen.jhub.adapter.AccountAdapter;
import net.melsafen.jhub.adapter.PagedAdapter;
import net.melsafen.jhub.json.SonAccount;
import net.melsafen.jhub.json.SonAccountRow;
import net.melsafen.jhub.json.SonBought;
import net.melsafen.jhub.json.SonComment;
import net.melsafen.jhub.json.SonComplexRow;
import net.melsafen.jhub.json.SonEventAudit;
import net.melsafen.jhub.json.SonEventAuditList;
import net.melsafen.jhub.json.SonFollow;
import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.json.SonReview;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.json.SonWiki;
import net.melsafen.jhub.jstore.activity.DWallActivity;
import net.melsafen.jhub.jstore.activity.SignInUpActivity;
import net.melsafen.jhub.jstore.service.ContactReader;
import net.melsafen.jhub.service.ApiService;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.ApiResponse;
import net.melsafen.jhub.util.DataHolder;
import net.melsafen.jhub.util.DialogPal;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.util.NotificationUtil;
import net.melsafen.jhub.util.PermissionUtil;
import net.melsafen.jhub.util.PrefsHelper;
import net.melsafen.jhub.util.SonSuccessTask;
import net.melsafen.jhub.viewholders.AccountGridRowHolder;
import net.melsafen.jhub.viewholders.AccountRowViewHolder;
import net.melsafen.jhub.viewholders.AccountViewHolder;
import net.melsafen.jhub.viewholders.RootCommentViewHolder;
import net.melsafen.jhub.viewholders.FollowViewHolder;
import net.melsafen.jhub.viewholders.RowViewFactory;
import net.melsafen.jhub.viewholders.UserFollowViewHolder;
import net.melsafen.jhub.views.AutofitGridRecyclerView;
import net.melsafen.jhub.views.ChoiceDialog;
import net.melsafen.jhub.views.ToastUtils;

/**
 * This fragment is handed to RowViewFactory when view holders are created, and it implements the
 * listener interfaces whose callbacks appear further down.
 */
@TrackedName("Diwal")
public class DiwalFragment extends BaseFragment
    implements UserFollowViewHolder.AccountListener, FollowViewHolder.FollowActionListener,
        RootCommentViewHolder.CommentListener
{
    private TagLogger logger = LoggerFactory.getInstance().getLogger("DiwalFragment");
    private SafeDateFormat sdf = new SafeDateFormat("yyyy/MM/dd");
    /**
     * Set by handleEventAudits once a page comes back short or without dates; loadMore then
     * refuses to fetch until resetFlags clears it.
     */
    private boolean endReached = false;
    /**
     * Date of the last event received, sent as the paging cursor for the next page. Null means the
     * first page, which LoadEventsTask turns into Long.MAX_VALUE and which is the only page that
     * sends contact phone numbers.
     */
    private Long cursorDate;
    /**
     * True while a page request is in flight. loadMore sets it; showItems, a failed load,
     * resetFlags and the answer and complaint submitters clear it.
     */
    private boolean loading = false;
    /**
     * Adapter position and comment of the answer box opened last, so onAnswer can close it when
     * another comment's box is opened.
     */
    private int answerPosition;
    private SonComment answerComment;
    /**
     * Account shown in the header; non-null means the wall is in account mode, which refreshAll
     * uses to pick between reloading the account and a plain refresh. Each view holder bind
     * receives it through ApiResponse.
     */
    private SonAccount account;
    /**
     * Follows whose request is in flight: FollowTask adds an entry before the call and removes it
     * after either outcome, rebinding the row each time. The same list is given to view holders
     * through DataHolder in onCreateViewHolder.
     */
    private List<SonFollow> followList = new ArrayList<>();

    /**
     * Returns the full span count for every position, so each row takes the whole width of the
     * grid whatever span count the layout manager has chosen.
     */
    private GridLayoutManager.SpanSizeLookup spanSizeLookup =
            new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return getRecyclerView().getManager().getSpanCount();
                }
            };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.diwal_fragment, container, false);
    }

    /**
     * Handles only request code 1246, the contacts request. A grant turns on contact friends and
     * reloads; an empty result array does nothing.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode == 1246) {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                enableContactsAndReload();
            } else {
                // A denial for which shouldShowRequestPermissionRationale is false is, on Android,
                // one where the system will no longer show its own prompt, so PermissionUtil is
                // asked again with the explanatory text instead.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED && !shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)) {
                    PermissionUtil.requestPermission(this,
                            getString(R.string.contacts_permission),
                            1246);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result under the contacts request code restarts the permission check, which either
        // prompts again or, if the permission is now held, enables contacts and reloads.
        if(requestCode == 1246) {
            requestContactsPermission();
        }
    }

    @Override
    public void onViewCreated(final View contentView, Bundle savedInstanceState) {
        AutofitGridRecyclerView recyclerView = getRecyclerView();

        // Starts with an empty adapter; every later method reaches it through getAdapter, so it
        // must be in place before any load starts.
        recyclerView.setAdapter(new DiwalAdapter(new ArrayList<SonSuccess>()));

        recyclerView.getManager().setSpanSizeLookup(spanSizeLookup);

        SwipeRefreshLayout swipeRefresh =
                (SwipeRefreshLayout) getView().findViewById(R.id.swipeContainer);

        // The pull distance is given in pixels, so the gesture needs a longer drag than the
        // default before refreshAll runs.
        swipeRefresh.setDistanceToTriggerSync(400);

        swipeRefresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        refreshAll();
                    }
                });
        swipeRefresh.setColorSchemeColors(ContextCompat.getColor(getActivity(), R.color.global_second_color));

        // Loads at once only when the arguments carry FRAGMENT_LOAD_ON_CREATION set to true;
        // otherwise the host has to call onRefresh or loadWall.
        if(getArguments() != null && getArguments().getBoolean("FRAGMENT_LOAD_ON_CREATION"))
            onRefresh();
    }

    /**
     * One request about a follow row. action is -1 for block, 0 for reject, 1 for accept and 1000
     * for follow back, as set by the listener callbacks near the end of this class; applyState
     * later maps the action to a row change.
     */
    private class FollowAction {
        private int action;
        private SonFollow follow;

        private FollowTask task;

        public FollowAction(int action, SonFollow follow) {
            this.action = action;
            this.follow = follow;
        }

        public void execute() {
            // Does nothing when signed out, unlike FollowAccount, which reloads the wall in that
            // case.
            if (AccountUtil.getAccount() == null)
                return;

            // Each callback creates a new FollowAction, so this cancel only matters when execute
            // runs twice on one instance.
            if (task != null) task.cancel(true);

            // Action 1000 calls the follow endpoint with the follower's profile id; -1, 0 and 1 go
            // to updateRating with the action value itself. Any other value starts no task.
            switch (action) {
                case 1000:
                    task = new ProfileFollowTask();
                    task.execute();
                    break;
                case 1:
                case 0:
                case -1:
                    task = new FollowTask();
                    task.execute();
                    break;
                default:
                    break;
            }
        }

        private void removeRow() {
            int index = indexOfFollow(follow);

            if (index != -1)
                getAdapter().removeItem(index);
        }

        /**
         * Finds the row by follow id, not by the position at tap time, because rows can be removed
         * or appended while the request runs. It scans every item linearly and returns -1 when the
         * follow is gone.
         */
        private int indexOfFollow(SonFollow sonFollow) {
            int i = 0;
            for (Object item : getAdapter().getItems()) {
                if (item instanceof SonFollow &&
                        ((SonFollow) item).getId().equals(sonFollow.getId()))
                    return i;

                i++;
            }

            return -1;
        }

        /**
         * After a successful call: block, reject and follow back remove the row, while accept
         * keeps it, marks it ACCEPTED and rebinds it so it shows the new state.
         */
        private void applyState() {
            if(!isAttached())
                return;

            switch (action) {
                case -1:
                case 0:
                case 1000:
                    removeRow();
                    break;
                case 1:
                    follow.setState("ACCEPTED");
                    int index = indexOfFollow(follow);

                    if (index != -1)
                        getAdapter().notifyItemChanged(index);
                    break;
            }
        }

        private void refreshRow() {
            if(!isAttached())
                return;

            int index = indexOfFollow(follow);

            if (index != -1)
                getAdapter().notifyItemChanged(index);
        }

        /**
         * Adding or removing the follow from followList matters only once the row is rebound, so
         * the row is notified after each change; an absent row is skipped.
         */
        private void updateFollowList(boolean add) {
            if (add)
                followList.add(follow);
            else
                followList.remove(follow);

            int index = indexOfFollow(follow);
            if(index >= 0)
                getAdapter().notifyItemChanged(index);
        }

        /**
         * Error code 184 also shows the server's detail text as a toast. Every failure that
         * reaches here removes the row.
         */
        private void handleResult(SonSuccess s) {
            if(!isAttached())
                return;

            if(s.getErrorCode() == 184)
                ToastUtils.makeText(getActivity(), s.getErrorDetail(), Toast.LENGTH_SHORT).show();

            removeRow();
        }

        /**
         * Differs from FollowTask only in the request it sends, so it shares the pre-execute
         * marking, the failure handling and applyState with action 1000.
         */
        private class ProfileFollowTask extends FollowTask {
            @Override
            protected SonSuccess doInBackground(Void... params) {
                return ApiService.getInstance()
                        .follow(getWallUuid(), follow.getFlwrProfileId());
            }
        }

        private class FollowTask extends SonSuccessTask<Void, Void, SonSuccess> {
            @Override
            protected SonSuccess doInBackground(Void... params) {
                return ApiService.getInstance()
                        .updateRating(getWallUuid(), follow.getId(), action);
            }

            /**
             * Marks the follow as in flight and rebinds its row before the request leaves.
             */
            @Override
            protected void onPreExecute() {
                updateFollowList(true);
            }

            @Override
            protected void onWarnings(List<String> warningCodes) {

            }

            /**
             * Every failure first drops the in-flight mark. Codes 98, 500 and 503 keep the row and
             * only rebind it so it leaves the in-flight look; any other code is logged and removes
             * the row through handleResult.
             */
            @Override
            protected void onFailure(SonSuccess s) {
                if(!isAttached())
                    return;

                updateFollowList(false);

                int errCode = s.getErrorCode();

                if (errCode == 98 ||
                        errCode == 500 ||
                        errCode == 503)
                    refreshRow();
                else {
                    logger.info("failed with err code " + (s != null ? s.getErrorCode() : "null"));
                    handleResult(s);
                }
            }

            /**
             * Drops the in-flight mark, then applies the action to the row; both steps return
             * early if the fragment has been detached.
             */
            @Override
            protected void onSuccess(SonSuccess s) {
                if(!isAttached())
                    return;

                updateFollowList(false);
                applyState();
            }
        }
    }

    /**
     * Posts an answer on this wall for the given item, with parentId as the comment answered. A
     * progress dialog shows while it runs, and both outcomes dismiss it and show a toast; the
     * success toast uses the server's detail text.
     */
    private class AnswerTask extends SonSuccessTask<Object, Void, SonSuccess> {
        private SonItem item;
        private String text;
        private Long parentId;

        public AnswerTask(String text, Long parentId, SonItem item) {
            this.text = text;
            this.parentId = parentId;
            this.item = item;
        }

        @Override
        protected SonSuccess doInBackground(Object... params) {
            return ApiService.getInstance()
                    .postAnswer(item.getUuid(), getWallUuid(), text, "0", parentId);
        }

        @Override
        protected void onPreExecute() {
            DialogPal.showProgress(getActivity(), getString(R.string.register),
                    getString(R.string.adding_answer), false, false, null);
        }

        @Override
        protected void onWarnings(List<String> warningCodes) {

        }

        @Override
        protected void onFailure(SonSuccess s) {
            if(!isAttached())
                return;

            DialogPal.dismissProgress();
            ToastUtils
                    .makeText(getActivity(), GeneralUtil.getErrorMessage(getActivity(), s),
                            Toast.LENGTH_SHORT).show();
        }

        @Override
        protected void onSuccess(SonSuccess s) {
            if(!isAttached())
                return;

            DialogPal.dismissProgress();
            ToastUtils.makeText(getActivity(), s.getErrorDetail(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fetches the signed-in user's account for this wall. Success hands it to showAccount, which
     * replaces the list and starts the event feed; failure shows the retry strip, whose tap runs
     * refreshAccountState.
     */
    private class LoadAccountTask extends SonSuccessTask<Object, Void, SonAccount> {
        @Override
        protected SonAccount doInBackground(Object... params) {
            return ApiService.getInstance().getAccountById(getWallUuid(), null);
        }

        @Override
        protected void onPreExecute() {
            setLoading(true);
        }

        @Override
        protected void onWarnings(List<String> warningCodes) {

        }

        /**
         * The error is shown before the progress row is removed; both steps need the fragment
         * attached.
         */
        @Override
        protected void onFailure(SonAccount sonAccount) {
            if(!isAttached())
                return;

            showAccountError(sonAccount);
            setLoading(false);
        }

        @Override
        protected void onSuccess(SonAccount sonAccount) {
            if(!isAttached())
                return;

            setLoading(false);
            showAccount(sonAccount);
        }
    }

    /**
     * Returns true when an account exists; otherwise it opens the sign-in screen under request
     * code 9800 and returns false, so callers stop.
     */
    private boolean ensureSignedIn() {
        if (AccountUtil.getAccount() == null) {
            startActivityForResult(
                    new Intent(getActivity(), SignInUpActivity.class), 9800);
            return false;
        }
        return true;
    }

    /**
     * Signed in with no account loaded yet: clears the list and loads the account. Signed in with
     * an account already shown: only hides the retry strip. Signed out: clears and loads the
     * public event feed.
     */
    private void refreshAccountState() {
        showRetryStrip(false, null);

        if (AccountUtil.getAccount() != null) {
            if (account == null) {
                clearList();
                account = null;
                loadAccount();
            }
        }
        else
            resetAndLoadEvents();
    }

    /**
     * Cancels whatever loadTask is running, which may be an account load, an answer or a
     * complaint, before starting the page load.
     */
    private void loadEvents() {
        if (loadTask != null) loadTask.cancel(true);

        loadTask = new LoadEventsTask();
        loadTask.execute();
    }

    /**
     * Entry point for paging, called from the adapter's bind threshold, retry taps and
     * showAccount. The loading and endReached guards make repeated calls harmless; the flag is set
     * here so a second call before the task starts is also refused.
     */
    private void loadMore() {
        showRetryStrip(false, null);

        if (loading || endReached) {
            return;
        }

        loading = true;

        loadEvents();
    }

    /**
     * Follows a suggested account shown in an account row, updating its card in that row rather
     * than the main list.
     */
    private class FollowAccount {
        private SonAccount account;
        private AccountFollowTask task;

        public FollowAccount(SonAccount account) {
            this.account = account;
        }

        public void execute() {
            // When signed out it asks the host activity to reload the session instead of
            // following.
            if (AccountUtil.getAccount() == null) {
                refreshWall();
                return;
            }

            if(task != null)
                task.cancel(true);

            task = new AccountFollowTask();
            task.execute();
        }

        private class AccountFollowTask extends SonSuccessTask<Void, Void, SonSuccess> {
            @Override
            protected SonSuccess doInBackground(Void... params) {
                return ApiService.getInstance()
                        .follow(getWallUuid(), account.getProfileId());
            }

            /**
             * Swaps the card's follow and close buttons for a progress view while the request
             * runs.
             */
            @Override
            protected void onPreExecute() {
                setAccountRowState(account, true);
            }

            @Override
            protected void onWarnings(List<String> warningCodes) {

            }

            @Override
            protected void onFailure(SonSuccess s) {
                if(!isAttached())
                    return;

                // Code 184 shows the server's detail in an alert and restores the card's buttons;
                // any other failure, like success, removes the account from the suggestion rows.
                if (s.getErrorCode() == 184) {
                    DialogPal.showAlert(getActivity(), getString(R.string.follow), s.getErrorDetail());
                    setAccountRowState(account, false);
                } else
                    removeAccountFromAdapters(account);
            }

            @Override
            protected void onSuccess(SonSuccess s) {
                if(!isAttached())
                    return;

                removeAccountFromAdapters(account);
            }
        }
    }

    /**
     * Sends a vote on a comment and, on success, updates the local counts and rebinds the row at
     * the given position. The position is the one from the tap, so it must still point at this
     * comment when the reply arrives.
     */
    private class CommentVoteTask extends SonSuccessTask<String, Void, SonSuccess> {
        private SonComment comment;
        private int vote;
        private int position;

        public CommentVoteTask(SonComment comment, int vote, int position) {
            this.comment = comment;
            this.vote = vote;
            this.position = position;
        }

        @Override
        protected SonSuccess doInBackground(String... params) {
            return ApiService.getInstance()
                    .setSettingValue(comment.getId(), getWallUuid(), vote);
        }

        @Override
        protected void onWarnings(List<String> warningCodes) {

        }

        @Override
        protected void onFailure(SonSuccess s) {
            isAttached();
        }

        @Override
        protected void onSuccess(SonSuccess s) {
            if(!isAttached())
                return;

            // A vote of 1 counts as up and any other value as down, so a comment with 4 ups voted
            // 1 shows 5; the count is only raised locally, not read back from the server.
            if (vote == 1) {
                comment.setUps(comment.getUps() + 1);
            }
            else
                comment.setDowns(comment.getDowns() + 1);

            getRecyclerView().getAdapter().notifyItemChanged(position);
        }
    }

    /**
     * Stops and opens sign-in when signed out; the vote task starts only with an account present.
     */
    @Override
    public void onVote(final SonComment comment, final int vote, final int position) {
        if(!ensureSignedIn())
            return;

        if (AccountUtil.getAccount() == null)
            return;

        new CommentVoteTask(comment, vote, position).execute();
    }

    /**
     * This shares the loadTask field with the feed loaders, so sending an answer cancels whatever
     * page or account load is running at that moment; a page load so cancelled no longer counts
     * as loading, so the next one can start.
     */
    private void submitAnswer(final SonItem item, final String text, SonComment comment) {
        if (loadTask != null) loadTask.cancel(true);
        loading = false;

        if (AccountUtil.getAccount() != null) {
            loadTask = new AnswerTask(text, comment != null ? comment.getId() : null, item);
            loadTask.execute();
        }
        else
            resetAndLoadEvents();
    }

    /**
     * Same loadTask sharing as submitAnswer: sending a report cancels any running load and clears
     * the loading flag. Signed out, it reloads the public feed instead.
     */
    private void submitComplaint(String reason, SonComment comment) {
        if (loadTask != null) loadTask.cancel(true);
        loading = false;

        if (AccountUtil.getAccount() != null) {
            loadTask = new ComplaintTask(reason, comment, getWallUuid());
            loadTask.execute();
        }
        else
            resetAndLoadEvents();
    }

    /**
     * Resets all paging and account state so the next load starts from the first page. Flags,
     * cursor, account and followList are cleared and loadTask cancelled even when the view is
     * gone; the progress reset and item clearing need the view.
     */
    private void clearList() {
        showRetryStrip(false, null);

        resetFlags();
        cursorDate = null;
        account = null;
        followList.clear();

        if (loadTask != null)
            loadTask.cancel(true);

        if (this.getView() == null) {
            return;
        }

        setLoading(false);

        getAdapter().clearItems();
    }

    private void resetFlags() {
        endReached = false;
        loading = false;
    }

    /**
     * Starting with rows already listed appends a placeholder comment of item type 9 as a footer;
     * with an empty list the full-screen progress view shows instead. Stopping removes that footer
     * if it is still last, hides the full-screen view and, in a DWallActivity host, its refresh
     * progress.
     */
    private void setLoading(boolean start) {
        if(getView() == null)
            return;

        if (start) {
            if (getAdapter().getItemCount() > 0) {
                SonComment comment = new SonComment();
                comment.setItemType(9);
                getAdapter().getItems().add(comment);

                // The insert notification is posted through postWhenNotComputing rather than sent
                // directly, since setLoading can run while the list is being laid out or bound.
                postWhenNotComputing(new Handler(), getRecyclerView(), getAdapter());
            }
            else
                getView().findViewById(R.id.progressOnscreen).setVisibility(View.VISIBLE);

            if (getActivity() instanceof DWallActivity)
                ((DWallActivity) getActivity()).showRefreshProgress();
        }
        else {
            // Only a type 9 SonComment in last place is treated as the footer, so a trailing real
            // comment is left alone. addItems may already have removed the footer, in which case
            // nothing is removed here.
            if (getAdapter().getItemCount() > 0 &&
                    getAdapter().getItems().get(getAdapter().getItemCount() - 1) instanceof SonComment &&
                    ((SonComment) getAdapter().getItems().get(getAdapter().getItemCount() - 1)).getItemType() == 9) {
                getAdapter().getItems().remove(getAdapter().getItemCount() - 1);
                // After the removal getItemCount equals the old last index: with 5 rows including
                // the footer, index 4 is removed and position 4 is reported.
                getAdapter().notifyItemRemoved(getAdapter().getItemCount());
            }

            getView().findViewById(R.id.progressOnscreen).setVisibility(View.GONE);

            if (getActivity() instanceof DWallActivity)
                ((DWallActivity) getActivity()).hideRefreshProgress();
        }
    }

    // Retries on the next loop until the recycler view is no longer computing its layout.
    private void postWhenNotComputing(final Handler handler, final RecyclerView recyclerView,
                                      final RecyclerView.Adapter adapter) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!recyclerView.isComputingLayout()) {
                    adapter.notifyItemInserted(adapter.getItemCount());
                } else {
                    postWhenNotComputing(handler, recyclerView, adapter);
                }
            }
        });
    }

    /**
     * Reports a comment with the chosen reason for the given wall and shows a toast with the
     * outcome. The wall id is taken when the task is built, not when it runs.
     */
    private class ComplaintTask extends SonSuccessTask<Object, Void, SonSuccess> {
        private String reason;
        private SonComment comment;
        private String wallId;

        public ComplaintTask(String reason, SonComment comment, String wallId) {
            this.reason = reason;
            this.comment = comment;
            this.wallId = wallId;
        }

        @Override
        protected SonSuccess doInBackground(Object... params) {
            return ApiService.getInstance().redeemCode(wallId, comment.getId(), reason);
        }

        @Override
        protected void onPreExecute() {
            setProgressVisible(true);
        }

        @Override
        protected void onWarnings(List<String> warningCodes) {

        }

        @Override
        protected void onFailure(SonSuccess sonSuccess) {
            if(!isAttached())
                return;

            setProgressVisible(false);
            ToastUtils.makeText(getContext(), R.string.failed_complaint_register, Toast.LENGTH_SHORT).show();
        }

        @Override
        protected void onSuccess(SonSuccess sonSuccess) {
            if(!isAttached())
                return;

            setProgressVisible(false);
            ToastUtils.makeText(getContext(), R.string.report_registered, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Needs the view, so it must only run while the fragment is attached, as ComplaintTask checks
     * before hiding it.
     */
    private void setProgressVisible(boolean visible) {
        getView().findViewById(R.id.progressOnscreen).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Asks for contacts access with an explanation when it is missing; when access is already held
     * it goes straight to enabling contact friends.
     */
    private void requestContactsPermission() {
        if (!PermissionUtil.hasPermission(Manifest.permission.READ_CONTACTS)) {
            PermissionUtil
                    .requestPermissionWithRationale(this, Manifest.permission.READ_CONTACTS,
                            getString(R.string.contacts_permission),
                            1246);
        } else {
            enableContactsAndReload();
        }
    }

    /**
     * The stored preference is what LoadEventsTask and handleEventAudits read, so it has to be
     * written before refreshAll starts the reload.
     */
    private void enableContactsAndReload() {
        PrefsHelper.putBooleanPref(JHubApp.me, "PREFS_SHOW_CONTACT_FRIENDS", true);
        refreshAll();
    }

    /**
     * Loads one page of wall events after the current cursor. Page size comes from the adapter,
     * and the cursor is read when the request is built, so it must not change while the task runs.
     */
    private class LoadEventsTask extends SonSuccessTask<Object, Void, SonEventAuditList> {
        @Override
        protected SonEventAuditList doInBackground(Object... params) {
            List<String> phoneValues = new ArrayList<>();
            // Phone numbers go only with the first page (cursorDate null) and only when contact
            // friends are enabled and permission is held. A failure reading contacts is logged and
            // the request goes out with an empty list.
            if (PrefsHelper
                    .getBooleanPref(JHubApp.me, "PREFS_SHOW_CONTACT_FRIENDS",
                            false) && PermissionUtil.hasPermission(Manifest.permission.READ_CONTACTS)) {
                if(cursorDate == null) {
                    try {
                        phoneValues = ContactReader.getInstance()
                                .getPhoneNumbers(getActivity());
                    } catch (Exception e) {
                        logger.error("unable to get contacts", e);
                    }
                }
            }

            SonEventAuditList list =
                    ApiService.getInstance().getEventAudits(getWallUuid(),
                            getAdapter().getPageSize(),
                            cursorDate != null ? cursorDate : Long.MAX_VALUE,
                            phoneValues);

            return list;
        }

        @Override
        protected void onPreExecute() {
            setLoading(true);
        }

        @Override
        protected void onWarnings(List<String> warningCodes) {
        }

        /**
         * Removes the footer, clears loading by hand because showItems is not reached on this
         * path, then shows the retry strip, whose tap calls loadMore for the same cursor.
         */
        @Override
        protected void onFailure(SonEventAuditList item) {
            if(!isAttached())
                return;

            setLoading(false);
            loading = false;
            showLoadError(item);
        }

        /**
         * Items are added before setLoading(false); addItems already strips the footer, so
         * setLoading then only hides the progress views.
         */
        @Override
        protected void onSuccess(SonEventAuditList item) {
            if(!isAttached())
                return;

            handleEventAudits(item);
            setLoading(false);
        }
    }

    /**
     * Account rows are nested lists, so the account is removed from the inner adapter of the row
     * holder found for view type 114 and for 115. findViewHolderForAdapterPosition returns null
     * when the row has no holder on screen; the resulting exception, like any other here, is
     * logged and swallowed.
     */
    private void removeAccountFromAdapters(SonAccount sonAccount) {
        try {
            Integer position = getAdapter().indexOfViewType(114);
            if (position != null) {
                AccountRowViewHolder accountRowViewHolder =
                        (AccountRowViewHolder) getRecyclerView().findViewHolderForAdapterPosition(position);
                AccountAdapter accountAdapter =
                        (AccountAdapter) accountRowViewHolder.recyclerView.getAdapter();
                accountAdapter.removeAccount(sonAccount);
                getAdapter().removeEmptyAccountRow(114);
            }

            position = getAdapter().indexOfViewType(115);
            if (position != null) {
                AccountGridRowHolder accountGridRowViewHolder =
                        (AccountGridRowHolder) getRecyclerView().findViewHolderForAdapterPosition(position);
                AccountAdapter accountAdapter =
                        (AccountAdapter) accountGridRowViewHolder.recyclerView.getAdapter();
                accountAdapter.removeAccount(sonAccount);
                getAdapter().removeEmptyAccountRow(115);
            }
        } catch (Exception e) {
            logger.error("unable to remove accounts", e);
        }
    }

    /**
     * Toggles the follow, close and progress views of one account card in each suggestion row. The
     * card is found by indexOf on the inner adapter's accounts and by its on-screen holder; any
     * lookup that fails is caught and logged.
     */
    private void setAccountRowState(SonAccount sonAccount, boolean loading) {
        try {
            Integer position = getAdapter().indexOfViewType(114);
            if (position != null) {
                AccountRowViewHolder accountRowViewHolder =
                        (AccountRowViewHolder) getRecyclerView().findViewHolderForAdapterPosition(position);
                AccountAdapter accountAdapter =
                        (AccountAdapter) accountRowViewHolder.recyclerView.getAdapter();

                int index = accountAdapter.getAccounts().indexOf(sonAccount);

                AccountViewHolder accountViewHolder =
                        (AccountViewHolder)
                                accountRowViewHolder.recyclerView.findViewHolderForAdapterPosition(index);

                accountViewHolder.followButton.setVisibility(loading ? View.GONE : View.VISIBLE);
                accountViewHolder.closeButton.setVisibility(loading ? View.GONE : View.VISIBLE);
                accountViewHolder.progressView.setVisibility(loading ? View.VISIBLE : View.GONE);
            }

            position = getAdapter().indexOfViewType(115);
            if (position != null) {
                AccountGridRowHolder accountGridRowViewHolder =
                        (AccountGridRowHolder) getRecyclerView().findViewHolderForAdapterPosition(position);
                AccountAdapter accountAdapter =
                        (AccountAdapter) accountGridRowViewHolder.recyclerView.getAdapter();

                int index = accountAdapter.getAccounts().indexOf(sonAccount);

                AccountViewHolder accountViewHolder =
                        (AccountViewHolder)
                                accountGridRowViewHolder.recyclerView.findViewHolderForAdapterPosition(index);

                accountViewHolder.followButton.setVisibility(loading ? View.GONE : View.VISIBLE);
                accountViewHolder.closeButton.setVisibility(loading ? View.GONE : View.VISIBLE);
                accountViewHolder.progressView.setVisibility(loading ? View.VISIBLE : View.GONE);
            }
        } catch (Exception e) {
            logger.error("unable to remove accounts", e);
        }
    }

    /**
     * Turns a page of events into list rows and appends them. Each event is checked in this order
     * and only the first non-null part is used: comment, wiki, purchase, ads, account row.
     */
    private void handleEventAudits(SonEventAuditList item) {
        List<SonSuccess> comments = new ArrayList<>();

        // Signed out, rows of item types 16 and 9990 go in front of each page, not only the first.
        if(AccountUtil.getAccount() == null) {
            SonComment rowItem = new SonComment();
            rowItem.setItemType(16);
            comments.add(rowItem);

            rowItem = new SonComment();
            rowItem.setItemType(9990);
            comments.add(rowItem);
        }

        for (SonEventAudit e : item.getEventAudits()) {
            if (e.getComment() != null) {
                // A comment expands into several rows through GeneralUtil.collectReviews, starting
                // at level 0 for the comment's item.
                GeneralUtil.collectReviews(comments, e.getComment(), e.getComment().getItem(), 0);
            } else if (e.getWiki() != null) {
                comments.add(e.getWiki());
            } else if (e.getBought() != null) {
                comments.add(e.getBought());
            } else if(e.getAds() != null) {
                // Ads are prepared with the list's measured width, which is 0 if the list has not
                // been measured yet.
                e.getAds().prepareAds(getContext(), getRecyclerView().getMeasuredWidth());
                SonComplexRow row = new SonComplexRow();
                row.setAdsRow(e.getAds());
                comments.add(row);
            } else if(e.getAccountRow() != null) {
                // Without contact friends enabled, or without contacts permission, a blank
                // SonAccount goes first in the row's accounts.
                if(!PrefsHelper.getBooleanPref(JHubApp.me, "PREFS_SHOW_CONTACT_FRIENDS", false) || !PermissionUtil.hasPermission(Manifest.permission.READ_CONTACTS))
                    e.getAccountRow().getAccounts().add(0, new SonAccount());
                comments.add(e.getAccountRow());
            }
            // Every event moves the cursor, whichever part it carried, so the last event's date is
            // the cursor for the next page.
            cursorDate = e.getDate();
        }

        // A short page ends paging: with a page size of 20, a reply of 12 events sets endReached.
        // An empty reply leaves cursorDate as it was, which is null only on a first page.
        if (item.getEventAudits().size() < getAdapter().getPageSize() || cursorDate == null)
            endReached = true;
        showItems(comments);
    }

    /**
     * Each call replaces the strip's click listener, so a tap retries whichever load failed last.
     */
    private void showLoadError(final SonSuccess errorResponse) {
        showRetryStrip(true, errorResponse);
        getView().findViewById(R.id.linRetryStrip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRetryStrip(false, null);
                loadMore();
            }
        });
    }

    private void showAccountError(final SonSuccess errorResponse) {
        showRetryStrip(true, errorResponse);
        getView().findViewById(R.id.linRetryStrip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRetryStrip(false, null);
                refreshAccountState();
            }
        });
    }

    /**
     * Clears the loading flag even when the list or adapter is missing, so a failed page can be
     * retried; when detached it returns before clearing it.
     */
    private void showItems(List<SonSuccess> list) {
        if(!isAttached())
            return;

        if (list != null) {
            DiwalAdapter adapter = getAdapter();
            if (adapter != null) {
                adapter.addItems(list);
            }
        }
        loading = false;
    }

    /**
     * Builds the header: the account, a row of item type 16 when its following count is null or
     * zero, a row of type 9990, then each pending follow request. The paging cursor and flags are
     * reset first, and the header replaces everything listed.
     */
    private void showAccount(SonAccount sonAccount) {
        cursorDate = null;

        account = sonAccount;

        resetFlags();

        getRecyclerView().setVisibility(View.VISIBLE);

        List<SonSuccess> list = new ArrayList<>();
        list.add(sonAccount);

        if(sonAccount.getFlngCount() == null || sonAccount.getFlngCount() == 0) {
            SonComment rowItem = new SonComment();
            rowItem.setItemType(16);
            list.add(rowItem);
        }

        SonComment rowItem = new SonComment();
        rowItem.setItemType(9990);
        list.add(rowItem);

        if (sonAccount.getFollowRequests() != null && sonAccount.getFollowRequests().size() > 0) {
            for (SonFollow f : sonAccount.getFollowRequests()) {
                list.add(f);
            }
        }

        if (loadTask != null) loadTask.cancel(true);

        getAdapter().clearItems();
        getAdapter().addItems(list);

        // Starts the first event page below the header, which is how events reach a signed-in
        // user.
        loadMore();
    }

    /**
     * Arguments come from createArguments(position); onViewCreated reads FRAGMENT_LOAD_ON_CREATION
     * from them.
     */
    public static DiwalFragment newInstance(final int position) {
        DiwalFragment fragment = new DiwalFragment();
        fragment.setArguments(createArguments(position));
        return fragment;
    }

    /**
     * Only runs with an activity attached; the cast requires the host to be a DWallActivity.
     */
    public void refreshWall() {
        if(getActivity()!= null)
            ((DWallActivity) getActivity()).reloadSession();
    }

    /**
     * Returns null when detached. The background tasks call it when they run, not when they are
     * created.
     */
    public String getWallUuid() {
        return getActivity() != null ? ((DWallActivity) getActivity()).getSessionUuid() : null;
    }

    public void loadWall() {
        refreshAccountState();
    }

    /**
     * With an account loaded it clears the list and reloads the account; otherwise it behaves as
     * onRefresh. The swipe spinner is stopped at once, since setLoading shows progress from here
     * on.
     */
    public void refreshAll() {
        if (account != null) {
            getAdapter().clearItems();
            loadAccount();
        } else {
            onRefresh();
        }
        ((SwipeRefreshLayout) getView().findViewById(R.id.swipeContainer)).setRefreshing(false);
    }

    /**
     * Signed in, it hands over to the host's reloadSession; signed out, it loads the public feed
     * through loadWall. The cast requires a DWallActivity host.
     */
    public void onRefresh() {
        if (AccountUtil.getAccount() != null) {
            ((DWallActivity) getActivity()).reloadSession();
        } else {
            loadWall();
        }
    }

    /**
     * The contacts permission check starts when the dialog is dismissed, whichever button closed
     * it.
     */
    @Override
    public void onMoreSuggestions() {
        DialogPal.showAsk(getActivity(), getString(R.string.more_suggestions),
                getString(R.string.more_suggestions_contact), getString(R.string.ok), getString(R.string.cancel),
                true, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        requestContactsPermission();
                    }
                }, null);
    }

    /**
     * Tapping an account card removes it from both suggestion rows.
     */
    @Override
    public void onAccountClick(SonAccount account) {
        removeAccountFromAdapters(account);
    }

    @Override
    public void onReport(final SonComment thatComment) {
        if(!ensureSignedIn())
            return;

        List<String> captions = new ArrayList<>(), values = new ArrayList<>();

        captions.add(getString(R.string.complain_content_insult));
        captions.add(getString(R.string.complain_comment_porn));
        captions.add(getString(R.string.complain_comment_violence));
        captions.add(getString(R.string.complain_comment_theft));

        // values must stay in the same order as captions so each caption lines up with the reason
        // code at the same index; the chosen value goes to submitComplaint.
        values.add("INSULT");
        values.add("PORN");
        values.add("VIOLENCE");
        values.add("SECURITY");

        new ChoiceDialog(getActivity(), getString(R.string.register_report), captions, values,
                new ChoiceDialog.OnItemChosenListener() {
                    @Override
                    public void onItemChosen(int index, String value) {
                        submitComplaint(value, thatComment);
                    }
                }).show();
    }

    @Override
    public void onOk(final SonComment thatComment, final int position, final EditText editText) {
        // Text that is null, empty or only whitespace is refused with a toast before anything is
        // sent.
        if (editText.getText() == null || editText.getText().toString().trim().length() == 0) {
            ToastUtils.makeText(getActivity(), getString(R.string.answer_is_mandaory),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        InputMethodManager imm =
                (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        // Closes the answer box and rebinds its row before sending; the answered comment's id
        // becomes the answer's parent.
        thatComment.setAnswerAble(false);
        getRecyclerView().getAdapter().notifyItemChanged(position);
        submitAnswer(thatComment.getItem(), editText.getText().toString(), thatComment);
    }

    /**
     * Blocking uses action -1, which sends -1 to updateRating and removes the row on success.
     */
    @Override
    public void onBlock(SonFollow follow) {
        new FollowAction(-1, follow).execute();
    }

    @Override
    public void onFollowClick(SonAccount account) {
        new FollowAccount(account).execute();
    }

    @Override
    public void onAnswer(SonComment thatComment, final int position, EditText editText) {
        if(!ensureSignedIn())
            return;

        InputMethodManager imm =
                (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

        // Only one answer box is open at a time: a box open on another comment is closed and its
        // row rebound first.
        if (answerComment != null && !answerComment.equals(thatComment)) {
            //hide answer box
            answerComment.setAnswerAble(false);
            getRecyclerView().getAdapter().notifyItemChanged(answerPosition);
        }
        this.answerComment = thatComment;
        this.answerPosition = position;
        // A null answerAble counts as closed, so the first tap opens the box and each later tap on
        // the same comment toggles it.
        thatComment.setAnswerAble(
                thatComment.getAnswerAble() != null ? !thatComment.getAnswerAble() : true);
        getRecyclerView().getAdapter().notifyItemChanged(position);

        getRecyclerView().scrollToPosition(position);
    }

    @Override
    public void onFollowBack(SonFollow follow) {
        new FollowAction(1000, follow).execute();
    }

    @Override
    public void onReject(SonFollow follow) {
        new FollowAction(0, follow).execute();
    }

    @Override
    public void onAccept(SonFollow follow) {
        new FollowAction(1, follow).execute();
    }

    /**
     * Looked up on every call, so it, getAdapter and everything built on them need the fragment's
     * view to exist.
     */
    private AutofitGridRecyclerView getRecyclerView() {
        return (AutofitGridRecyclerView) getView().findViewById(R.id.recycler_view);
    }

    private DiwalAdapter getAdapter() {
        return (DiwalAdapter) getRecyclerView().getAdapter();
    }

    /**
     * Signed in, it replaces loadTask with an account load; signed out, it falls back to the
     * public event feed.
     */
    private void loadAccount() {
        NotificationUtil.clearAll();
        if (loadTask != null) loadTask.cancel(true);

        if (AccountUtil.getAccount() != null) {
            loadTask = new LoadAccountTask();
            loadTask.execute();
        }
        else
            resetAndLoadEvents();
    }

    /**
     * Clears everything, then starts the first page; clearList has reset the flags, so loadMore is
     * not blocked.
     */
    private void resetAndLoadEvents() {
        clearList();
        loadMore();
    }

    /**
     * List adapter holding a mixed list of SonSuccess subclasses. It maps each item to a view
     * type, lets RowViewFactory build and bind the holders, and asks for the next page while
     * binding near the end.
     */
    private class DiwalAdapter extends PagedAdapter<BaseHolder, SonSuccess> {
        public DiwalAdapter(List<SonSuccess> items) {
            super(items);
        }

        /**
         * Returns the first position whose view type matches, or null when none does. It is used
         * to find the account suggestion row.
         */
        private Integer indexOfViewType(int viewType) {
            for (int i = 0; i < items.size(); i++) {
                if (getItemViewType(i) == viewType)
                    return i;
            }

            return null;
        }

        /**
         * Only rebinds the row, and only once its accounts list is empty; the row itself stays in
         * the list.
         */
        private void removeEmptyAccountRow(int viewType) {
            Integer position = indexOfViewType(viewType);
            if (position != null && ((SonAccountRow) items.get(position)).getAccounts().size() == 0)
                notifyItemChanged(position);
        }

        @Override
        public void addItems(List<SonSuccess> addItems) {
            // The trailing type 9 footer from setLoading is removed before appending, so new rows
            // never land after it.
            if(items.size() > 0 && items.get(items.size() - 1) instanceof SonComment && ((SonComment) items.get(items.size() - 1)).getItemType() == 9) {
                items.remove(items.size() - 1);
                notifyItemRemoved(items.size());
            }

            int insertPos = items.size();
            items.addAll(addItems);

            // A first fill redraws the whole list; later pages report only the inserted range.
            // With 10 rows plus a footer and 20 new items, the footer is removed and 10 to 29 are
            // reported.
            if (insertPos == 0)
                notifyDataSetChanged();
            else
                notifyItemRangeInserted(insertPos, addItems.size());
        }

        @Override
        public void onBindViewHolder(BaseHolder holder, int position) {
            // Each bind gets a new ApiResponse carrying the marker GLOBAL, the position as its
            // code and the account shown in the header.
            ApiResponse apiResponse = new ApiResponse();
            apiResponse.setMessage("GLOBAL");
            apiResponse.setCode(position);
            apiResponse.setAccount(account);
            RowViewFactory.bindViewHolder(holder, items.get(position), apiResponse);

            // Fires loadMore only when the bound position equals exactly getItemCount() - pageSize /
            // loadThreshold, using integer division; with a page size of 20 and a threshold of 3
            // the offset is 6. A position skipped during a fast fling triggers nothing, and
            // repeated binds are absorbed by the loading and endReached guards.
            if (position == getItemCount() - getPageSize() / getLoadThreshold())
                loadMore();
        }

        /**
         * Tests run in order and the first match wins. A SonReview at level 0 maps to 551 with a
         * template and 224 without, and any other level to 113; SonComment item types 9, 16, 9990
         * and 666 map to themselves and any other type to 16; unknown classes also get 16.
         */
        @Override
        public int getItemViewType(int position) {
            if (items.get(position) instanceof SonReview) {
                SonReview review = (SonReview) items.get(position);
                if (review.getLevel() == 0)
                    if (review.getTemplate() != null)
                        return 551;
                    else
                        return 224;
                else
                    return 113;
            } else if (items.get(position) instanceof SonComment) {
                SonComment comment = (SonComment) items.get(position);
                if(comment.getItemType() == 9)
                    return 9;
                else if(comment.getItemType() == 16)
                    return 16;
                else if(comment.getItemType() == 9990)
                    return 9990;
                else if(comment.getItemType() == 666)
                    return 666;
                else
                    return 16;
            } else if (items.get(position) instanceof SonWiki) {
                return 888;
            } else if (items.get(position) instanceof SonBought) {
                return 1000;
            } else if (items.get(position) instanceof SonAccount) {
                return 14;
            } else if (items.get(position) instanceof SonFollow) {
                return 555;
            } else if (items.get(position) instanceof SonComplexRow) {
                return ((SonComplexRow) items.get(position)).getAdsRow().getItemViewType();
            } else if (items.get(position) instanceof SonAccountRow) {
                // The account row layout depends on the marketId string resource: "1" gives 114,
                // anything else 115, which is why the account row helpers look up both.
                if(getString(R.string.marketId).equals("1"))
                    return 114;
                else
                    return 115;
            }
            return 16;
        }

        /**
         * Each holder gets its own DataHolder carrying the inflater and followList, and the
         * fragment is passed along with the view type.
         */
        @Override
        public BaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            DataHolder dataHolder = new DataHolder();
            dataHolder.setInflater(getLayoutInflater());
            dataHolder.setItems(followList);
            return RowViewFactory.createViewHolder(DiwalFragment.this, getContext(), parent,
                    viewType, dataHolder);
        }

        /**
         * Removes by position and reports that single removal; FollowAction finds the position by
         * id first.
         */
        public void removeItem(int position) {
            items.remove(position);
            notifyItemRemoved(position);
        }

        /**
         * Read from an integer resource on each call; it sets both the request size and the
         * short-page test in handleEventAudits.
         */
        @Override
        public Integer getPageSize() {
            return JHubApp.me.getResources().getInteger(R.integer.comment_page_size);
        }
    }
}
