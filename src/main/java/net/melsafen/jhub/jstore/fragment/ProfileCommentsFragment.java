/*
 * Shows a user's comments as a paged list and lets the viewer report, vote on or answer them.
 * loadData starts ReviewsLoadTask on pageLoadTask; its processResult flattens each review into
 * rows for showResults, and CommentsAdapter asks for the next page as rows near the end. Row
 * actions arrive through the CommentListener callbacks, which first send signed-out users to
 * SignInUpActivity. Answers and reports run as AnswerTask and ComplaintTask on the shared
 * loadTask, and the requests read the viewer's ticket from the host ProfileSlidingTabsActivity.
 */
package net.melsafen.jhub.jstore.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import app.track.TrackedName;

import net.melsafen.jhub.R;
import net.melsafen.jhub.adapter.PagedAdapter;
import net.melsafen.jhub.json.SonComment;
import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.json.SonReview;
import net.melsafen.jhub.json.SonReviewList;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.jstore.activity.ProfileSlidingTabsActivity;
import net.melsafen.jhub.jstore.activity.SignInUpActivity;
import net.melsafen.jhub.service.ApiService;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.ApiResponse;
import net.melsafen.jhub.util.DialogPal;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.util.SonSuccessTask;
import net.melsafen.jhub.viewholders.BaseHolder;
import net.melsafen.jhub.viewholders.RootCommentViewHolder;
import net.melsafen.jhub.viewholders.RowViewFactory;
import net.melsafen.jhub.views.AutofitGridRecyclerView;
import net.melsafen.jhub.views.ChoiceDialog;
import net.melsafen.jhub.views.ToastUtils;

@TrackedName(value = "CommentsProfile")
public class ProfileCommentsFragment extends PagedListFragment implements RootCommentViewHolder.CommentListener {

    /**
     * Adapter over the flattened rows; view types are picked per item, and RowViewFactory builds
     * and binds the holders.
     */
    protected class CommentsAdapter extends PagedAdapter<BaseHolder, SonSuccess> {

        public CommentsAdapter(ArrayList<SonSuccess> items) {
            super(items);
        }

        /**
         * The load check matches one exact position: with 40 rows, a page size of 20 and a
         * threshold of 4, binding row 35 calls requestLoad. The position is then passed to
         * RowViewFactory as the code of an ApiResponse.
         */
        @Override
        public void onBindViewHolder(BaseHolder holder, int position) {
            // Request the next page when nearing the end of the list.
            if (position == getItemCount() - getPageSize() / getLoadThreshold())
                requestLoad();
            ApiResponse binder = new ApiResponse<>();
            binder.setCode(position);
            RowViewFactory.bindViewHolder(holder, items.get(position), binder);
        }

        /**
         * Items with item type 9 get view type 9, as does anything that is not a SonComment;
         * SonComments get 0xdf at level 0 and 0x70 at deeper levels, so top-level comments and
         * replies use different holders.
         */
        @Override
        public int getItemViewType(int position) {
            SonSuccess son = items.get(position);
            if (son.getItemType() == 9) {
                return 9;
            }
            else if (son instanceof SonComment) {
                if (((SonComment)son).getLevel() == 0) {
                    return 0xdf;
                }
                else
                    return 0x70;
            }
            return 9;
        }

        @Override
        public BaseHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return RowViewFactory.createViewHolder(ProfileCommentsFragment.this, getContext(), viewGroup, viewType, null);
        }

        /**
         * Read from the comment_page_size resource, so the end-of-list check and the last-page
         * test both follow that value.
         */
        @Override
        public Integer getPageSize() {
            return getResources().getInteger(R.integer.comment_page_size);
        }
    }

    /**
     * Signed-out users are sent to sign in and no dialog is shown. Labels and codes are added in
     * the same order, so the label at each index pairs with the code at that index, and the chosen
     * code goes to submitReport with the comment.
     */
    @Override
    public void onReport(final SonComment comment) {
        if (checkLoggedIn()) {
            List<String> values = new ArrayList<>();
            List<String> naming = new ArrayList<>();
            naming.add(getString(R.string.complain_content_insult));
            naming.add(getString(R.string.complain_comment_porn));
            naming.add(getString(R.string.complain_comment_violence));
            naming.add(getString(R.string.complain_comment_theft));
            values.add("INSULT");
            values.add("PORN");
            values.add("VIOLENCE");
            values.add("SECURITY");

            new ChoiceDialog(getActivity(),
                    getString(R.string.register_report), naming, values, new ChoiceDialog.OnItemChosenListener() {
                @Override
                public void onItemChosen(int position, String value) {
                    submitReport(value, comment);
                }
            }).show();
        }
    }

    /**
     * Votes only when signed in; the request runs in the background in VoteTask.
     */
    @Override
    public void onVote(SonComment comment, int position, int vote) {
        if (checkLoggedIn() && AccountUtil.getAccount() != null) {
            new VoteTask(comment, position, vote).execute();
        }
    }

    /**
     * Blank or whitespace-only text only shows a toast. Otherwise the keyboard is hidden and this
     * row's answer box is closed and redrawn before the answer is posted, with this comment as
     * parent and its item as the target.
     */
    @Override
    public void onOk(SonComment comment, int position, EditText editText) {
        if (editText.getText() != null && editText.getText().toString().trim().length() != 0) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            comment.setAnswerAble(false);
            getRecyclerView().getAdapter().notifyItemChanged(position);
            submitAnswer(comment.getItem(), editText.getText().toString(), comment);
        } else {
            ToastUtils.makeText(getActivity(), getString(R.string.answer_is_mandaory), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Row whose answer box was last toggled, kept so that opening another row can close this one
     * first.
     */
    private int selectedPosition;
    private SonComment selectedComment;

    /**
     * Keeps at most one answer box open: a different previously selected comment is closed and its
     * row redrawn, then this comment's flag flips, with null treated as closed so the first tap
     * opens it, and the list scrolls to the row.
     */
    @Override
    public void onAnswer(SonComment comment, int position, EditText editText) {
        if (checkLoggedIn()) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            RecyclerView recyclerView = getRecyclerView();
            if (selectedComment != null && !selectedComment.equals(comment)) {
                selectedComment.setAnswerAble(false);
                recyclerView.getAdapter().notifyItemChanged(selectedPosition);
            }
            selectedComment = comment;
            selectedPosition = position;
            comment.setAnswerAble(comment.getAnswerAble() != null ? !comment.getAnswerAble() : true);
            recyclerView.getAdapter().notifyItemChanged(position);
            recyclerView.scrollToPosition(position);
        }
    }

    /**
     * Sends a vote on one comment in the background and, when it succeeds, changes the counts on
     * the in-memory comment instead of reloading the page.
     */
    private class VoteTask extends SonSuccessTask<String, Void, SonSuccess> {

        private SonComment comment;
        private int position;
        private int vote;

        public VoteTask(SonComment comment, int position, int vote) {
            this.comment = comment;
            this.position = position;
            this.vote = vote;
        }

        @Override
        protected SonSuccess doInBackground(String... params) {
            return ApiService.getInstance().setSettingValue(comment.getId(), getProfileId(), position);
        }

        @Override
        protected void onWarnings(List<String> warnings) {

        }

        @Override
        protected void onFailure(SonSuccess result) {
            if (!isAttached())
                return;
        }

        @Override
        protected void onSuccess(SonSuccess result) {
            if (!isAttached())
                return;
            if (position == 1) {
                comment.setUps(comment.getUps() + 1);
            } else {
                comment.setDowns(comment.getDowns() + 1);
            }
            getRecyclerView().getAdapter().notifyItemChanged(vote);
        }
    }

    /**
     * Posts one answer; text, parent id and item are fixed at construction, and parentId is null
     * when submitAnswer got no parent comment.
     */
    private class AnswerTask extends SonSuccessTask<Object, Void, SonSuccess> {
        String text;
        Long parentId;
        SonItem item;

        public AnswerTask(String text, Long parentId, SonItem item) {
            this.text = text;
            this.parentId = parentId;
            this.item = item;
        }

        @Override
        protected void onWarnings(List<String> warnings) {

        }

        @Override
        protected void onFailure(SonSuccess result) {
            if (!isAttached()) {
                return;
            }
            // Both outcomes close the progress dialog opened in onPreExecute and then report with
            // a toast.
            DialogPal.dismissProgress();
            ToastUtils.makeText(getActivity(), GeneralUtil.getErrorMessage(getActivity(), result),
                    Toast.LENGTH_SHORT).show();
        }

        @Override
        protected void onSuccess(SonSuccess son) {
            if (!isAttached()) {
                return;
            }
            DialogPal.dismissProgress();
            // The toast shows the detail text carried in the response; nothing here inserts the
            // new answer into the list.
            ToastUtils.makeText(getActivity(), son.getErrorDetail(),
                    Toast.LENGTH_SHORT).show();
        }

        @Override
        protected SonSuccess doInBackground(Object... params) {
            // Sends the item's uuid, the viewer's ticket, the answer text, the fixed "0" argument
            // and the parent comment id.
            return ApiService.getInstance().postAnswer(item.getUuid(), getProfileId(), text, "0", parentId);
        }

        @Override
        protected void onPreExecute() {
            if (!isAttached()) {
                return;
            }
            DialogPal.showProgress(getActivity(), getString(R.string.register),
                    getString(R.string.adding_answer), false, false, null);
        }
    }

    private void submitAnswer(SonItem item, String string, SonComment parent) {
        if (!isAttached())
            return;
        // Answers and reports share loadTask, so starting one cancels any other still running.
        // Paging uses pageLoadTask and is not affected.
        if (loadTask != null)
            loadTask.cancel(true);
        loadTask = new AnswerTask(string, parent == null ? null : parent.getId(), item);
        loadTask.execute();
    }


    /**
     * Files a complaint against a comment with the code chosen in onReport, showing the on-screen
     * progress view while it runs and a toast for either outcome.
     */
    private class ComplaintTask extends SonSuccessTask<Object, Void, SonSuccess> {

        private String profileId;
        private SonComment comment;
        private String text;

        public ComplaintTask(String text, SonComment comment, String profileId) {
            this.text = text;
            this.comment = comment;
            this.profileId = profileId;
        }

        @Override
        protected void onWarnings(List<String> warnings) {
        }

        @Override
        protected void onFailure(SonSuccess result) {
            if (!isAttached())
                return;
            setLoading(false);
            ToastUtils.makeText(getActivity(), R.string.failed_complaint_register, Toast.LENGTH_SHORT).show();
        }

        @Override
        protected void onSuccess(SonSuccess result) {
            if (!isAttached())
                return;
            setLoading(false);
            ToastUtils.makeText(getActivity(), R.string.report_registered, Toast.LENGTH_SHORT).show();
        }

        @Override
        protected SonSuccess doInBackground(Object... params) {
            // The profile id is sent only while an account exists, otherwise null, together with
            // the comment id and the complaint code.
            return ApiService.getInstance().redeemCode(AccountUtil.getAccount() != null ? profileId : null, comment.getId(), text);
        }

        @Override
        protected void onPreExecute() {
            if (!isAttached())
                return;
            setLoading(true);
        }
    }

    /**
     * values holds the single code chosen in the dialog.
     */
    private void submitReport(String values, SonComment comment) {
        if (!isAttached())
            return;
        if (loadTask != null)
            loadTask.cancel(true);
        loadTask = new ComplaintTask(values, comment, getProfileId());
        loadTask.execute();
    }


    /**
     * Needs the fragment's view; the ComplaintTask callbacks check isAttached before calling it.
     */
    public void setLoading(boolean isLoading) {
        getView().findViewById(R.id.progressOnscreen).setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds the fragment for the viewer's own comments; no profile id is stored, so requests rely
     * on the host's ticket alone.
     */
    public static Fragment newInstance(int sectionNumber) {
        Fragment fragment = new ProfileCommentsFragment();
        Bundle args = BaseFragment.createArguments(sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.my_comments_fragment, container, false);
    }

    /**
     * The adapter starts empty and is filled by the page task; loadContent runs here only when the
     * arguments carry FRAGMENT_LOAD_ON_CREATION as true.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        AutofitGridRecyclerView recyclerView = getRecyclerView();

        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(new CommentsAdapter(new ArrayList<SonSuccess>()));
        recyclerView.getManager().setSpanSizeLookup(spanSizeLookup);

        if (getArguments() != null) {
            if (getArguments().getBoolean("FRAGMENT_LOAD_ON_CREATION"))
                loadContent();
        }

    }

    /**
     * Returns null when detached; otherwise the host must be a ProfileSlidingTabsActivity, or the
     * cast throws ClassCastException.
     */
    protected String getProfileId() {
        if (!isAttached())
            return null;
        return ((ProfileSlidingTabsActivity) getActivity()).getTicket();
    }

    /**
     * Starts SignInUpActivity with request code 9800 and returns false so the caller stops; the
     * interrupted action is not repeated here after sign-in.
     */
    protected boolean checkLoggedIn() {
        if (AccountUtil.getAccount() == null) {
            startActivityForResult(new Intent(getActivity(), SignInUpActivity.class), 9800);
            return false;
        } else
            return true;
    }

    @Override
    protected String getEmptyMessage() {
        return getString(R.string.no_comments_by_you);
    }

    /**
     * Fetches one page of the viewer's reviews; OtherProfileCommentsFragment replaces only
     * doInBackground and keeps processResult.
     */
    protected class ReviewsLoadTask extends PageLoadTask<Void, Void, SonReviewList> {

        @Override
        protected SonReviewList doInBackground(Void... params) {
            return ApiService.getInstance().getReviewPage(getProfileId(), getPageAdapter().getPageSize(), getPageAdapter().getPage());
        }

        @Override
        protected void processResult(SonReviewList result) {
            // The last page is detected by counting reviews, not rows: with a page size of 20, a
            // reply of 12 reviews sets allLoaded even if they expand to more than 20 rows.
            if (result.getComments().size() < getPageAdapter().getPageSize())
                allLoaded = true;
            List sorted = new ArrayList<>();
            for (SonReview review : result.getComments()) {
                ArrayList<SonSuccess> sons = new ArrayList<>();
                // Each review is expanded by GeneralUtil.collectReviews into its own list,
                // starting from level 0, and the lists are appended in review order, so one review
                // can yield several rows.
                GeneralUtil.collectReviews(sons, review, review.getItem(), 0);
                sorted.addAll(sons);
            }
            showResults(sorted, null);
        }
    }

    /**
     * Hides the retry strip and cancels any page request still running before starting a new
     * ReviewsLoadTask, so at most one page request is in flight.
     */
    @Override
    public void loadData() {
        if (!isAttached())
            return;
        showRetryStrip(false, null);
        if (pageLoadTask != null)
            pageLoadTask.cancel(true);
        pageLoadTask = new ReviewsLoadTask();
        pageLoadTask.execute(new Void[0]);
    }

}
