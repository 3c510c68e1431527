/*
 * Shows a paged list of ratings and comments for the item in the uuid extra, and lets a signed-in
 * user add a rated comment, answer, vote on or report a comment. Pages are loaded by LoadTask,
 * which is started through loadNextPageIfIdle; the loading and endReached flags allow one load at
 * a time and none after a short page. Each page is flattened into rows and passed through
 * onItemsLoaded into CommentAdapter. The row list holds an optional summary row first, then a
 * header row, then comments with their nested answers, plus a temporary progress row at the end
 * while a page loads. currentTask holds the latest load or report task and is cancelled when
 * another replaces it, and a sort change clears the list (keeping the summary row) and reloads
 * from the first page.
 */
package net.melsafen.jhub.jstore.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.R;
import net.melsafen.jhub.adapter.PagedAdapter;
import net.melsafen.jhub.database.dao.ContentCatalog;
import net.melsafen.jhub.jstore.service.AppService;
import net.melsafen.jhub.json.SonComment;
import net.melsafen.jhub.json.SonCommentSummary;
import net.melsafen.jhub.json.SonContent;
import net.melsafen.jhub.json.SonReview;
import net.melsafen.jhub.json.SonReviewList;
import net.melsafen.jhub.json.SonReviewSummary;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.service.ApiService;
import net.melsafen.jhub.service.InventoryLoader;
import net.melsafen.jhub.service.JhubApi;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.ApiResponse;
import net.melsafen.jhub.util.DataHolder;
import net.melsafen.jhub.util.DialogPal;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.util.SonSuccessTask;
import net.melsafen.jhub.views.AutofitGridRecyclerView;
import net.melsafen.jhub.views.ChoiceDialog;
import net.melsafen.jhub.views.SVFloatingActionButton;
import net.melsafen.jhub.views.ToastUtils;
import net.melsafen.jhub.viewholders.BaseHolder;
import net.melsafen.jhub.viewholders.RootCommentViewHolder;
import net.melsafen.jhub.viewholders.OrderHolder;
import net.melsafen.jhub.viewholders.RowViewFactory;

import app.calendar.SafeDateFormat;
import app.log.LoggerFactory;

/**
 * Serves as the listener for the comment button, auth tokens, connectivity changes, comment row
 * actions (report, vote, answer, ok) and sort changes; RowViewFactory receives this activity as
 * the listener for every holder it creates.
 */
public class CommentsActivity extends BaseActivity implements ActivityFlag,
        AuthTokenListener, View.OnClickListener, ConnectionListener, RootCommentViewHolder.CommentListener, OrderHolder.OrderListener {

    /**
     * Supplies the auth token that every API call in this class reads through getAuthToken; it is
     * created in onCreate before the theme is applied.
     */
    protected AuthTokenFetcher tokenFetcher;
    /**
     * Its theme name drives the content-type checks in onClick and LoadTask and is passed to each
     * bound row.
     */
    protected ThemedActivityHelper themedHelper;
    protected String packageName;
    protected SVFloatingActionButton commentFab;
    /**
     * Id of the item whose comments are listed, read from PARAM_UUID and 0 when that extra is
     * missing; it is also compared with the market id to decide whether the propose button shows.
     */
    protected Long uuid;
    /**
     * Sort key sent with each page request and given to new view holders as their label; it is
     * "date" unless PARAM_SORT is set, and onOrderChanged replaces it.
     */
    protected String sort;
    protected PlayerBarDecorator playerBar;
    private ConnectivityWatcher connectivityWatcher;
    private String title;
    private EditText commentInput;
    private RatingBar ratingBar;
    /**
     * Taken from the commentable flag of the last loaded page; it lets onClick open the form and
     * picks the empty-list message.
     */
    protected boolean commentable;
    /**
     * The comment whose answer box was last toggled and its adapter position, kept so that opening
     * another answer box can close this one first.
     */
    private SonComment answerComment;
    private int answerPosition;

    public CommentsActivity() {
        LoggerFactory.getInstance().getLogger(CommentsActivity.class.getSimpleName());
        new SafeDateFormat("yyyy/MM/dd");
        // Both paging flags start cleared, so the first loadNextPageIfIdle call starts a load.
        loading = false;
        endReached = false;
    }

    /**
     * An open comment form takes the back press and is closed instead; otherwise the activity
     * finishes and any running load or report task is cancelled.
     */
    @Override
    public void onBackPressed() {
        View commentForm = findViewById(R.id.first_section);
        if (commentForm.getVisibility() == View.VISIBLE) {
            setCommentForm(View.GONE);
        } else {
            super.onBackPressed();
            if (currentTask != null) {
                currentTask.cancel(true);
            }
        }
    }

    /**
     * Only the comment button is handled, and only for a signed-in user, because ensureSignedIn
     * opens the sign-in screen otherwise. The form opens when the server marked the item
     * commentable, the content is held locally for this theme, an app named packageName is
     * installed, or the theme's content type has its subscription enabled and purchased; any other
     * case shows an alert.
     */
    @Override
    public void onClick(View v) {
        if (v.equals(commentFab) && ensureSignedIn()) {
            boolean hasContent = AppService.getInstance().hasContent(uuid, themedHelper.getThemeName());
            PackageInfo packageInfo = null;
            // does sent uuid refer to a content or an application
            try {
                // A package that is not installed throws NameNotFoundException; the empty catch
                // leaves packageInfo null, so that case alone does not allow commenting.
                packageInfo = getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
            } catch (Exception e) {
            }
            // Clips and audiobooks share the ugc subscription flag and sku, while movies and music
            // each check their own flag and sku.
            if (commentable || hasContent || packageInfo != null ||
                    (ContentCatalog.isClipType(themedHelper.getThemeName()) && getResources().getBoolean(R.bool.ugc_subscribe)
                            && InventoryLoader.isPurchased(getString(R.string.ugc_subscriber_sku))) ||
                    (ContentCatalog.isAudioBookType(themedHelper.getThemeName()) && getResources().getBoolean(R.bool.ugc_subscribe)
                            && InventoryLoader.isPurchased(getString(R.string.ugc_subscriber_sku))) ||
                    (ContentCatalog.isMovieType(themedHelper.getThemeName()) && getResources().getBoolean(R.bool.movie_subscribe)
                            && InventoryLoader.isPurchased(getString(R.string.movie_subscriber_sku))) ||
                    (ContentCatalog.isMusicType(themedHelper.getThemeName()) && getResources().getBoolean(R.bool.music_subscribe)
                            && InventoryLoader.isPurchased(getString(R.string.music_subscriber_sku)))) {
                toggleCommentForm();
            } else {
                DialogPal.showAlert(this, getString(R.string.register_comment),
                        getString(R.string.error_limited_add_comment));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // applyTheme runs before super.onCreate and setContentView, because an activity theme must
        // be set before views are inflated.
        themedHelper = new ThemedActivityHelper(this);
        tokenFetcher = new AuthTokenFetcher(this);
        applyTheme();
        uuid = getIntent().getLongExtra("PARAM_UUID", 0);
        this.title = getIntent().getStringExtra("PARAM_TITLE");
        packageName = getIntent().getStringExtra("PARAM_PACKAGE_NAME");
        commentable = false;
        // extraSummary may come from the launching intent; onResume shows it as the first row
        // before any page arrives.
        readSummaryFromIntent();
        super.onCreate(savedInstanceState);

        setContentView(R.layout.comments_activity);

        connectivityWatcher = new ConnectivityWatcher(this);
        playerBar = new PlayerBarDecorator(this);

        // The adapter starts empty. getCommentAdapter reads it back from the recycler view, so the
        // adapter is the only store of rows.
        getRecyclerView().setAdapter(new CommentAdapter(new ArrayList<SonSuccess>()));

        commentFab = (SVFloatingActionButton) findViewById(R.id.btnComment);
        commentFab.setOnClickListener(this);

        TextView titleView = (TextView) findViewById(R.id.textTitle);
        titleView.setText(title);

        setupCommentForm();

        sort = getIntent().getStringExtra("PARAM_SORT");
        if (sort == null)
            sort = "date";
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        playerBar = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregisters what onResume registered, keeping connectivity and player receivers paired
        // with the visible lifecycle.
        connectivityWatcher.unregister(this);
        playerBar.unregisterReceivers();
    }

    @Override
    protected void onResume() {
        super.onResume();
        connectivityWatcher.register(this);
        playerBar.registerReceivers();
        // Only an empty list is filled here, so returning to the activity keeps rows already
        // shown. A summary with ratings is shown at once as the first row, and then a page load
        // starts if none is running.
        if (getCommentAdapter() == null || getCommentAdapter().getItemCount() == 0) {
            if (extraSummary != null && extraSummary.getRateCount() > 0) {
                List<SonSuccess> list = new ArrayList<SonSuccess>();
                list.add(extraSummary);
                onItemsLoaded(list);
            }
            if (reviewSummary != null && reviewSummary.getRateCount() > 0) {
                List<SonSuccess> list = new ArrayList<SonSuccess>();
                list.add(reviewSummary);
                onItemsLoaded(list);
            }
            loadNextPageIfIdle();
        }
        // With an account present, tokenFetcher starts authentication on every resume;
        // onTokenReceived ignores the result and tasks read the token on demand.
        if (AccountUtil.getAccount() != null) {
            startSignIn();
        }
    }

    /**
     * Notifies the adapter about the row that showProgress appended. Notifying while the recycler
     * is computing layout is not allowed, so the runnable reposts itself on the same handler until
     * layout is finished.
     */
    private void postWhenIdle(final Handler handler, final RecyclerView pListView, final RecyclerView.Adapter pAdapter) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!pListView.isComputingLayout()) {
                    pAdapter.notifyItemInserted(pAdapter.getItemCount());
                } else {
                    postWhenIdle(handler, pListView, pAdapter);
                }
            }
        });
    }

    protected void readSummaryFromIntent() {
        // extraSummary is null when the extra is absent; LoadTask.onSuccess writes the newest
        // summary back into this same extra.
        extraSummary = (SonCommentSummary) getIntent().getSerializableExtra("PARAM_SUMMARY");
    }

    public void applyTheme() {
        themedHelper.applyTheme();
    }

    private void showSignInDialog(String title, String desc) {
        // The dismiss listener starts authentication through tokenFetcher.
        DialogPal.showAlert(this, title, desc, getString(R.string.sign_in), getString(R.string.cancel),
                new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        startSignIn();
                    }
                }, null);
    }

    public void startSignIn() {
        tokenFetcher.startAuthentication();
    }

    @Override
    public void onTokenReceived(String token) {
    }

    protected void showRetry(boolean retry, SonSuccess success) {
        GeneralUtil.showRetryStrip(this, findViewById(R.id.linRetryStrip), retry, success);

    }

    /**
     * Fetches one page of reviews for uuid using the current sort, the adapter's page size and
     * page index, and the auth token; on the UI thread it turns the page into rows.
     */
    protected class LoadTask extends SonSuccessTask<Void, Void, SonReviewList> {

        @Override
        protected SonReviewList doInBackground(Void... params) {
            JhubApi proxy = ApiService.getInstance();
            SonReviewList result = proxy.getReviewsByUser(uuid, sort,
                    getCommentAdapter().getPageSize(), getCommentAdapter().getPage(),
                    tokenFetcher.getAuthToken());
            // For clip content only, a false commentable flag becomes true when the content page
            // reports the item as paid; this costs one extra request per page.
            if (ContentCatalog.isClipType(themedHelper.getThemeName()) && result.getCommentable() != null &&
                    !result.getCommentable()) {
                SonContent sonContent = ApiService.getInstance().getContentPage(tokenFetcher.getAuthToken(), uuid, null);
                if (sonContent.getPaid() != null && sonContent.getPaid())
                    result.setCommentable(true);
            }
            return result;
        }

        @Override
        protected void onWarnings(List<String> pWarnings) {
        }

        @Override
        protected void onFailure(SonReviewList pF) {
            if (isFinishing())
                return;
            loading = false;
            showProgress(false);
            onLoadError(pF);
        }

        @Override
        protected void onSuccess(SonReviewList pS) {
            if (isFinishing())
                return;
            showProgress(false);
            getCommentAdapter().nextPage();
            if (pS.getComments().size() < getCommentAdapter().getPageSize())
                endReached = true;
            if (pS.getSummary() != null)
                getIntent().putExtra("PARAM_SUMMARY", pS.getSummary());
            if (pS.getCommentable() != null)
                commentable = pS.getCommentable();

            List<SonSuccess> addingItems = new ArrayList<SonSuccess>();
            // The summary row goes only into an empty list, and only when it has a rating count
            // above zero and this page has comments.
            if (getCommentAdapter().getItemCount() == 0 && pS.getSummary() != null &&
                    pS.getSummary().getRateCount() != null && pS.getSummary().getRateCount() > 0
                    && pS.getComments() != null && pS.getComments().size() > 0) {
                addingItems.add(pS.getSummary());
            }
            // The header row is added once, when the list is empty or holds just the summary row,
            // and only if this page has comments; later pages skip it.
            if ((getCommentAdapter().getItemCount() == 0 || (getCommentAdapter().getItemCount() == 1 && getCommentAdapter().getItems().get(0) instanceof SonCommentSummary)) && pS.getComments() != null && pS.getComments().size() > 0) {
                SonComment comment = new SonComment();
                comment.setItemType(getListHeaderType());
                addingItems.add(comment);
            }

            // GeneralUtil.collectReviews expands each review and its item into rows in a fresh
            // list, and the rows are appended in page order.
            for (SonReview review : pS.getComments()) {
                ArrayList<SonSuccess> list = new ArrayList<>();
                GeneralUtil.collectReviews(list, review, review.getItem(), 0);
                addingItems.addAll(list);
            }

            // Adds the rows and clears loading, so scrolling can trigger the next page.
            onItemsLoaded(addingItems);

        }

        @Override
        protected void onPreExecute() {
            showProgress(true);
        }
    }

    /**
     * Opening resets the text and the rating, so an earlier draft never reappears; closing leaves
     * them as they are.
     */
    private void setCommentForm(int visibility) {
        if (visibility == View.GONE) {
            GeneralUtil.hideWithGrow(findViewById(R.id.first_section));
        } else {
            commentInput.setText("");
            ratingBar.setRating(0f);
            GeneralUtil.showWithGrow(findViewById(R.id.first_section));
        }
    }

    private void setProgressVisible(boolean visible) {
        findViewById(R.id.progressOnscreen).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns true only when an account exists. Otherwise it launches the sign-in screen for a
     * result with request code 9800 and returns false, and each caller returns without acting.
     */
    protected boolean ensureSignedIn() {
        if (AccountUtil.getAccount() != null) {
            return true;
        } else {
            Intent signIn = new Intent(this, SignInUpActivity.class);
            startActivityForResult(signIn, 9800);
            return false;
        }
    }

    /**
     * A parent comment makes the post an answer by sending its id, and null makes it a top-level
     * comment. Without an account, a sign-in dialog is shown instead.
     */
    private void submitComment(String comment, String score, SonComment parentComment) {
        if (AccountUtil.getAccount() == null) {
            showSignInDialog(getString(R.string.add_comment), getString(R.string.sign_in_to_add_comment));
            return;
        }
        // This task is not stored in currentTask, so posting never cancels a running page load.
        new AddCommentTask(comment, score, parentComment != null ? parentComment.getId() : null).execute();
    }

    /**
     * Only one task is held in currentTask, so starting a report cancels whatever it held. A page
     * load cancelled so no longer counts as loading, so the next one can start.
     */
    private void reportComment(String reason, SonComment comment) {
        if (currentTask != null) {
            currentTask.cancel(true);
        }
        loading = false;

        // The token is captured now on the UI thread and passed to the task.
        currentTask = new ReportTask(reason, comment, tokenFetcher.getAuthToken());
        currentTask.execute();
    }

    /**
     * Sends the chosen reason code with the comment's id, shows the on-screen progress indicator
     * meanwhile and a toast for either result.
     */
    public class ReportTask extends SonSuccessTask<Void, Void, SonSuccess> {
        private SonComment comment;
        private String reason;
        private String token;

        public ReportTask(String reason, SonComment comment, String token) {
            this.reason = reason;
            this.comment = comment;
            this.token = token;
        }

        @Override
        protected SonSuccess doInBackground(Void... params) {
            JhubApi proxy = ApiService.getInstance();
            String token = this.token;
            // If the account is gone by the time the task runs, the captured token is dropped and
            // null is sent.
            if (AccountUtil.getAccount() == null) {
                token = null;
            }
            return proxy.redeemCode(token, comment.getId(), reason);
        }

        @Override
        protected void onWarnings(List<String> pWarnings) {
        }

        @Override
        protected void onFailure(SonSuccess pF) {
            if (isFinishing())
                return;
            setProgressVisible(false);
            ToastUtils.makeText(getBaseContext(), R.string.failed_complaint_register, Toast.LENGTH_SHORT).show();
        }

        @Override
        protected void onSuccess(SonSuccess pS) {
            if (isFinishing())
                return;
            setProgressVisible(false);
            ToastUtils.makeText(getBaseContext(), R.string.report_registered, Toast.LENGTH_SHORT).show();
        }

        @Override
        protected void onPreExecute() {
            setProgressVisible(true);
        }

    }

    /**
     * Posts the text, the rating string and an optional parent id for uuid. The form closes and a
     * progress dialog shows before the request; the list is not reloaded afterwards, so a new
     * comment appears only after a later load.
     */
    private class AddCommentTask extends SonSuccessTask<Void, Void, SonSuccess> {

        String text;
        String rating;
        Long parentId;

        public AddCommentTask(String text, String rating, Long parentId) {
            this.text = text;
            this.rating = rating;
            this.parentId = parentId;
        }

        @Override
        protected SonSuccess doInBackground(Void... params) {
            JhubApi proxy = ApiService.getInstance();
            return proxy.postAnswer(uuid, tokenFetcher.getAuthToken(), text, rating, parentId);
        }

        @Override
        protected void onWarnings(List<String> pWarnings) {
        }

        @Override
        protected void onFailure(SonSuccess pF) {
            if (isFinishing())
                return;
            DialogPal.dismissProgress();
            ToastUtils.makeText(CommentsActivity.this, GeneralUtil.getErrorMessage(CommentsActivity.this, pF), Toast.LENGTH_SHORT).show();
        }

        @Override
        protected void onSuccess(SonSuccess pS) {
            if (isFinishing())
                return;
            DialogPal.dismissProgress();
            // On success, the toast text is the errorDetail field of the response.
            ToastUtils.makeText(CommentsActivity.this, pS.getErrorDetail(), Toast.LENGTH_SHORT).show();
        }

        @Override
        protected void onPreExecute() {
            setCommentForm(View.GONE);
            // The dialog message tells answers from comments by whether parentId is set.
            DialogPal.showProgress(CommentsActivity.this, getString(R.string.register),
                    parentId == null ? getString(R.string.adding_comment) : getString(R.string.adding_answer), false, false, null);
        }
    }

    /**
     * Wires the comment form and the top-bar buttons, and is called from onCreate. The propose
     * button shows only on the market's own item and opens ShareContentActivity with content built
     * for this app: the market id, the installed version code, the app name and type "APP".
     */
    public void setupCommentForm() {
        findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
        themedHelper.bindButtons();

        findViewById(R.id.btnPropose).setVisibility(
                JHubApp.getMarketId() == uuid ? View.VISIBLE : View.GONE);

        findViewById(R.id.btnPropose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SonContent sonContent = new SonContent();
                sonContent.setUuid(JHubApp.getMarketId());
                sonContent.setVersionCode((long) GeneralUtil.getVersionCode(JHubApp.me));
                sonContent.setTitle(getString(R.string.app_name));

                Intent initIntent = new Intent(CommentsActivity.this, ShareContentActivity.class);

                initIntent.putExtra("PARAM_CONTENT", sonContent);
                initIntent.putExtra("PARAM_CONTENT_TYPE", "APP");

                startActivity(initIntent);

            }
        });

        commentInput = (EditText) findViewById(R.id.editCommentContent);
        ratingBar = (RatingBar) findViewById(R.id.rate);
        commentInput.setText("");
        ratingBar.setRating(0f);

        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setCommentForm(View.GONE);
            }
        });
        findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Text that is empty or only whitespace blocks submission with a toast.
                if (commentInput.getText() == null || commentInput.getText().toString().trim().length() == 0) {
                    ToastUtils.makeText(CommentsActivity.this, getString(R.string.comment_is_mandatory), Toast.LENGTH_SHORT).show();
                    return;
                }
                InputMethodManager imm = (InputMethodManager) getSystemService(
                        Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(commentInput.getWindowToken(), 0);
                // The star rating is doubled and truncated to an integer string, so 3.5 stars is
                // sent as "7" and no rating as "0".
                submitComment(commentInput.getText().toString(), String.valueOf((int) (ratingBar.getRating() * 2)), null);
            }
        });
    }

    /**
     * True from the start of loadNextPageIfIdle until onItemsLoaded, LoadTask.onFailure or
     * reportComment clears it.
     */
    private boolean loading;
    /**
     * Set by a page shorter than the page size, and cleared only by reloadItems.
     */
    private boolean endReached;
    /**
     * The latest load or report task; it is cancelled whenever a new one replaces it and on back
     * navigation.
     */
    protected SonSuccessTask<Void, Void, ? extends SonSuccess> currentTask;
    private SonCommentSummary extraSummary;
    protected SonReviewSummary reviewSummary;

    /**
     * PagedAdapter keeps the items and the page index (nextPage, resetPage). This subclass drops
     * the progress row before appending, starts loads near the end of the list and maps rows to
     * view types.
     */
    protected class CommentAdapter extends PagedAdapter<BaseHolder, SonSuccess> {

        public CommentAdapter(ArrayList<SonSuccess> items) {
            super(items);
        }

        /**
         * Keeps the summary row if it is first, clears everything else, clears endReached, resets
         * the page and starts loading the first page. Re-adding the summary through onItemsLoaded
         * also clears loading.
         */
        private void reloadItems() {
            List<SonSuccess> summaryList = new ArrayList<>();
            if (getItemCount() > 0 && items.get(0) instanceof SonCommentSummary) {
                summaryList.addAll(items.subList(0, 1));
            }
            items.clear();
            if (summaryList.size() > 0) {
                onItemsLoaded(summaryList);
            }
            notifyDataSetChanged();
            endReached = false;
            resetPage();
            loadNextPageIfIdle();
        }

        @Override
        public void addItems(List<SonSuccess> newItems) {
            // A trailing progress row (item type 9) is removed first, so new rows follow the last
            // real row.
            if (items.size() > 0 && items.get(items.size() - 1) instanceof SonComment &&
                    ((SonComment) items.get(items.size() - 1)).getItemType() == 9) {
                items.remove(items.size() - 1);
                notifyItemRemoved(items.size());
            }
            int startPos = items.size();
            items.addAll(newItems);
            // An empty list gets a full refresh; otherwise only the appended range is announced,
            // so 21 rows plus 20 new ones inserts positions 21 to 40.
            if (startPos == 0) {
                notifyDataSetChanged();
            } else {
                notifyItemRangeInserted(startPos, newItems.size());
            }
        }

        @Override
        public void onBindViewHolder(BaseHolder holder, int position) {
            // Paging starts before the end is reached. With a page size of 20 and a threshold of
            // 4, it fires at getItemCount() minus 5, using integer division.
            if (position == getItemCount() - getPageSize() / getLoadThreshold()) {
                loadNextPageIfIdle();
            }
            // ApiResponse carries the theme name as its message and the row position as its code
            // to RowViewFactory.
            ApiResponse extra = new ApiResponse();
            extra.setMessage(themedHelper.getThemeName());
            extra.setCode(position);
            RowViewFactory.bindViewHolder(holder, items.get(position), extra);
        }

        /**
         * Comments with item type 9 (the progress row), 13 or 15 keep that as their view type;
         * other level-0 comments use getRootCommentType (222) and deeper ones 111. Every
         * non-comment row, such as the summary, uses getSummaryType (7).
         */
        @Override
        public int getItemViewType(int position) {
            if (items.get(position) instanceof SonComment) {
                SonComment comment = (SonComment) items.get(position);
                if (comment.getItemType() == 9)
                    return 9;
                if (comment.getItemType() == 13) {
                    return 13;
                }
                if (comment.getItemType() == 15) {
                    return 15;
                }
                if (comment.getLevel() == 0) {
                    return getRootCommentType();
                }
                return 111;
            }
            return getSummaryType();
        }

        @Override
        public BaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            DataHolder data = new DataHolder();
            data.setInflater(getLayoutInflater());
            // Each new holder receives the current sort as its label.
            data.setLabel(sort);
            return RowViewFactory.createViewHolder(CommentsActivity.this, CommentsActivity.this, parent, viewType, data);
        }

        @Override
        public Integer getPageSize() {
            return CommentsActivity.this.getPageSize();
        }
    }

    protected int getPageSize() {
        // The page size comes from the comment_page_size integer resource, which also sets the
        // paging threshold in onBindViewHolder.
        return JHubApp.me.getResources().getInteger(R.integer.comment_page_size);
    }

    /**
     * These type ids are used by both getItemViewType and LoadTask, so overriding one in a
     * subclass changes what is stored and how it is shown.
     */
    protected int getRootCommentType() {
        return 222;
    }

    protected int getListHeaderType() {
        return 13;
    }

    protected int getSummaryType() {
        return 7;
    }

    public AutofitGridRecyclerView getRecyclerView() {
        return (AutofitGridRecyclerView) findViewById(R.id.recycler_view);
    }

    protected CommentAdapter getCommentAdapter() {
        // Casts the recycler's adapter, which exists only after onCreate has set it.
        return (CommentAdapter) getRecyclerView().getAdapter();
    }

    /**
     * Hides the retry strip, cancels any current task and starts a new LoadTask. It does not set
     * loading, which loadNextPageIfIdle does before calling it.
     */
    protected void loadComments() {
        showRetry(false, null);
        if (currentTask != null) {
            currentTask.cancel(true);
        }
        currentTask = new LoadTask();
        currentTask.execute();
    }

    protected void showNoComments() {
        findViewById(R.id.notification_relative).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.notification)).setText(getString(commentable ? R.string.no_comments_do_add_here : R.string.no_comments));
    }

    /**
     * One load at a time, and none after the last page. loading is cleared by onItemsLoaded, by
     * LoadTask.onFailure or by reportComment.
     */
    private void loadNextPageIfIdle() {
        if (!loading && !endReached) {
            loading = true;
            loadComments();
        }
    }

    private void toggleCommentForm() {
        View commentForm = findViewById(R.id.first_section);
        // Flips the form between shown and hidden based on its current visibility.
        int visibility = commentForm.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
        setCommentForm(visibility);
    }

    @Override
    public void onConnectionRestored() {
        showRetry(false, null);
        if (getCommentAdapter() == null || getCommentAdapter().getItemCount() == 0) {
            loadNextPageIfIdle();
        }
    }

    /**
     * Null or empty input adds nothing, but it still clears loading and can show the empty notice.
     * The notice is shown whenever the list stays empty and is never hidden here.
     */
    public void onItemsLoaded(List<SonSuccess> items) {
        CommentAdapter adapter = getCommentAdapter();
        if (items != null && items.size() > 0) {
            adapter.addItems(items);
        }
        loading = false;
        if (adapter.getItemCount() == 0) {
            showNoComments();
        }
    }

    @Override
    public void onReport(final SonComment comment) {
        if (!ensureSignedIn())
            return;

        // prepare report reasons dialog
        final List<String> lstReasons = new ArrayList<>();
        List<String> reasonsCode = new ArrayList<>();
        lstReasons.add(getString(R.string.complain_content_insult));
        lstReasons.add(getString(R.string.complain_comment_porn));
        lstReasons.add(getString(R.string.complain_comment_violence));
        lstReasons.add(getString(R.string.complain_comment_theft));

        reasonsCode.add("INSULT");
        reasonsCode.add("PORN");
        reasonsCode.add("VIOLENCE");
        reasonsCode.add("SECURITY");

        new ChoiceDialog(this, getString(R.string.register_report), lstReasons, reasonsCode, new ChoiceDialog.OnItemChosenListener() {
            @Override
            public void onItemChosen(int selectedIndex, String selectedCode) {
                reportComment(selectedCode, comment);
            }
        }).show();
    }

    /**
     * Starts a vote task for a signed-in user; the row is updated only after the server succeeds.
     */
    @Override
    public void onVote(final SonComment comment, final int type, final int position) {
        if (!ensureSignedIn())
            return;

        new VoteTask(comment, type, position).execute();
    }

    /**
     * Closes the answer box on that row, refreshes it, and posts the text as an answer with rating
     * "0".
     */
    @Override
    public void onOk(SonComment comment, int index, EditText text) {
        if (text.getText() == null || text.getText().toString().trim().length() == 0) {
            ToastUtils.makeText(CommentsActivity.this, getString(R.string.answer_is_mandaory), Toast.LENGTH_SHORT).show();
        } else {
            InputMethodManager imm = (InputMethodManager) getSystemService(
                    Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(text.getWindowToken(), 0);
            comment.setAnswerAble(false);
            getRecyclerView().getAdapter().notifyItemChanged(index);
            submitComment(text.getText().toString(), "0", comment);
        }
    }

    /**
     * Shows the retry strip for the failure; clicking it hides the strip and asks for the next
     * page again.
     */
    public void onLoadError(SonSuccess pF) {
        showRetry(true, pF);
        findViewById(R.id.linRetryStrip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.linRetryStrip).setVisibility(View.GONE);
                loadNextPageIfIdle();
            }
        });
    }

    /**
     * With rows present, a type-9 row is appended so progress shows at the bottom, and it is
     * announced once layout allows; with no rows, the full-screen indicator is used. Hiding
     * removes a trailing type-9 row and also hides the full-screen indicator.
     */
    public void showProgress(boolean visible) {
        if (visible) {
            if (getCommentAdapter().getItemCount() > 0) {
                SonComment comment = new SonComment();
                comment.setItemType(9);
                getCommentAdapter().getItems().add(comment);
                postWhenIdle(new Handler(), getRecyclerView(), getCommentAdapter());
            } else
                findViewById(R.id.progressOnscreen).setVisibility(View.VISIBLE);
        } else {
            if (getCommentAdapter().getItemCount() > 0 && getCommentAdapter().getItems().get(getCommentAdapter().getItemCount() - 1) instanceof SonComment &&
                    ((SonComment) getCommentAdapter().getItems().get(getCommentAdapter().getItemCount() - 1)).getItemType() == 9) {
                getCommentAdapter().getItems().remove(getCommentAdapter().getItemCount() - 1);
                // After removal the count equals the removed row's old index: with 21 rows, index
                // 20 is removed and position 20 is announced.
                getCommentAdapter().notifyItemRemoved(getCommentAdapter().getItemCount());
            }
            findViewById(R.id.progressOnscreen).setVisibility(View.GONE);
        }
    }

    /**
     * Sends the vote type for the comment's id. On success type 1 adds one to the up count and any
     * other type adds one to the down count, locally, before the row is redrawn; a failure is
     * ignored.
     */
    private class VoteTask extends SonSuccessTask<String, Void, SonSuccess> {

        private SonComment comment;
        private int type;
        private int position;

        public VoteTask(SonComment comment, int type, int position) {
            this.comment = comment;
            this.type = type;
            this.position = position;
        }

        @Override
        protected SonSuccess doInBackground(String... params) {
            return ApiService.getInstance().setSettingValue(
                    comment.getId(), tokenFetcher.getAuthToken(), type);
        }

        @Override
        protected void onWarnings(List<String> pWarnings) {
        }

        @Override
        protected void onFailure(SonSuccess pF) {
        }

        @Override
        protected void onSuccess(SonSuccess pS) {
            if (isFinishing())
                return;
            if (type == 1) {
                comment.setUps(comment.getUps() + 1);
            }
            else {
                comment.setDowns(comment.getDowns() + 1);
            }
            getRecyclerView().getAdapter().notifyItemChanged(position);

        }

    }

    /**
     * Stores the new sort before reloading, so LoadTask and new holders use it.
     */
    @Override
    public void onOrderChanged(String selectedItem) {
        sort = selectedItem;
        getCommentAdapter().reloadItems();
    }

    /**
     * Toggles the answer box on the tapped comment, and a null flag counts as closed, so the first
     * tap opens it. A different comment's open box is closed first, so only one stays open; the
     * top comment form is closed and the list scrolls to the row.
     */
    @Override
    public void onAnswer(SonComment comment, int position, EditText ansEdit) {
        if (!ensureSignedIn()) {
            return;
        }
        InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
        // hide the keyboard.
        inputMethodManager.hideSoftInputFromWindow(ansEdit.getWindowToken(), 0);
        if (answerComment != null && !answerComment.equals(comment)) {
            answerComment.setAnswerAble(false);
            getRecyclerView().getAdapter().notifyItemChanged(answerPosition);
        }
        answerComment = comment;
        answerPosition = position;
        comment.setAnswerAble(comment.getAnswerAble() != null ? !comment.getAnswerAble() : true);
        setCommentForm(View.GONE);
        getRecyclerView().getAdapter().notifyItemChanged(position);
        getRecyclerView().scrollToPosition(position);
    }

}
