/*
 * Shows a paged list of reviews for one item, whose id comes from the "PARAM_UUID" extra, and lets
 * the user post a new message through a collapsible form. Loading is driven by authentication:
 * onResume calls retry, which starts the token fetch, and onTokenReceived starts the first page
 * only while the list is empty. Later pages are requested from onBindViewHolder as the user
 * scrolls. The loading and reachedEnd flags stop pages from overlapping or going past the end.
 * Every load or submit goes through the single loadTask field, and starting a new task cancels the
 * one held there. A successful submit clears the list and loads it again.
 */
package net.melsafen.jhub.jstore.activity;


import net.melsafen.jhub.viewholders.BaseHolder;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.log.LoggerFactory;
import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonReview;
import net.melsafen.jhub.json.SonReviewList;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.service.ApiService;
import net.melsafen.jhub.adapter.PagedAdapter;
import net.melsafen.jhub.viewholders.RowViewFactory;
import net.melsafen.jhub.util.DialogPal;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.util.SonSuccessTask;
import net.melsafen.jhub.views.AutofitGridRecyclerView;
import net.melsafen.jhub.views.SVFloatingActionButton;
import net.melsafen.jhub.views.ToastUtils;

public class ContactPublisherActivity extends BaseActivity implements ActivityFlag, AuthTokenListener, View.OnClickListener, ConnectionListener {

	// LOCAL VARIABLES /////////////////////////////////////////////
	ConnectivityWatcher connectionMonitor;
	/**
	 * Its receivers are registered in onResume and removed in onPause. The field is set to null in
	 * onDestroy.
	 */
	protected PlayerBarDecorator screenTracker;

	private ThemedActivityHelper titleBar;

	/**
	 * Holds either a LoadCommentsTask or a RegisterCommentTask. loadComments and submitComment
	 * both cancel the task held here before storing a new one.
	 */
	private SonSuccessTask<String, Void, ? extends SonSuccess> loadTask;

	// UI fields
	private EditText commentInput;
	private View firstSection;
	private SVFloatingActionButton addCommentButton;

	/**
	 * Is 0 when the intent carries no "PARAM_UUID" extra.
	 */
	private long itemUuid;
	private String title;
	/**
	 * Set by loadMoreIfNeeded and cleared by showComments or a failed load, so scroll-triggered
	 * loads cannot overlap.
	 */
	private boolean loading = false;
	/**
	 * Becomes true once a page returns fewer rows than the page size. After that, loadMoreIfNeeded
	 * does nothing.
	 */
	boolean reachedEnd = false;
	private AuthTokenFetcher session;

	public ContactPublisherActivity() {
		LoggerFactory.getInstance().getLogger("CommentsActivity");
	}

	// L i f e c y c l e /////////////////////////////////////////////
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The theme helper and session are built, and the theme applied, before super.onCreate and
		// setContentView run.
		titleBar = new ThemedActivityHelper(this);
		session = new AuthTokenFetcher(this);

		itemUuid = getIntent().getLongExtra("PARAM_UUID", 0l);
		title = getIntent().getStringExtra("PARAM_TITLE");
		this.refreshTitleBar();

		super.onCreate(savedInstanceState);
		setContentView(R.layout.comments_activity);

		connectionMonitor = new ConnectivityWatcher(this);
		screenTracker = new PlayerBarDecorator(this);

		// The list starts empty. The first page arrives only after a token is received.
		getRecyclerView().setAdapter(
				new CommentAdapter(new ArrayList<SonReview>()));

		addCommentButton = (SVFloatingActionButton) findViewById(R.id.btnComment);
		addCommentButton.setOnClickListener(this);

		TextView textTitle = (TextView) findViewById(R.id.textTitle);
		textTitle.setText(title);

		firstSection = findViewById(R.id.first_section);

		// Must run after setContentView, because it looks up views of the comments layout.
		setupCommentForm();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		screenTracker = null;
	}

	@Override
	protected void onPause() {
		super.onPause();
		connectionMonitor.unregister(this);
		screenTracker.unregisterReceivers();
	}

	@Override
	protected void onResume() {
		super.onResume();
		connectionMonitor.register(this);
		screenTracker.registerReceivers();
		// Each resume restarts authentication, and loading continues in onTokenReceived.
		retry();
	}

	/**
	 * Re-posts itself to the same handler as long as recyclerView.isComputingLayout() is true. Only when it is
	 * false does it call adapter.notifyItemInserted with adapter.getItemCount() - 1.
	 */
	private void scrollWhenLaidOut(final Handler handler,
			final RecyclerView recyclerView,
			final RecyclerView.Adapter adapter) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!recyclerView.isComputingLayout()) {
					// The last position is the spinner row that showProgress(true) has just
					// appended to the item list.
					adapter.notifyItemInserted(adapter.getItemCount() - 1);
				} else {
					scrollWhenLaidOut(handler, recyclerView, adapter);
				}
			}
		});
	}

	/**
	 * View.GONE hides the form with an animation. Any other value first clears the input, so an
	 * opened form always starts empty.
	 */
	private void setFirstSectionVisibility(int visibility) {
		if (visibility == View.GONE)
			GeneralUtil.hideWithGrow(firstSection);
		else {
			commentInput.setText("");
			GeneralUtil.showWithGrow(firstSection);
		}
	}

	private void submitComment(String comment) {
		// Hides the retry strip, cancels a running load and removes its spinner, so no spinner row
		// is left behind the submit dialog.
		setRetryState(false, null);

		if (loadTask != null)
			loadTask.cancel(true);
		loading = false;
		showProgress(false);

		loadTask = new RegisterCommentTask();
		loadTask.execute(comment);

	}

	private CommentAdapter getCommentAdapter() {
		return (CommentAdapter) getRecyclerView().getAdapter();
	}

	private class RegisterCommentTask extends SonSuccessTask<String, Void, SonSuccess> {

		@Override
		protected void onPreExecute() {
			// The form collapses before the non-cancellable progress dialog appears.
			setFirstSectionVisibility(View.GONE);
			DialogPal.showProgress(ContactPublisherActivity.this, getString(R.string.register),
							getString(R.string.adding_message), false, false,
							null);
		}

		@Override
		protected SonSuccess doInBackground(String... params) {
			// params[0] is the comment text passed to execute by submitComment. It is sent with
			// the current token and itemUuid.
			return ApiService.getInstance().deleteContentLink(session.getAuthToken(),
							itemUuid,
							params[0]);
		}

		@Override
		protected void onWarnings(List<String> warnings) {

		}

		@Override
		protected void onSuccess(SonSuccess sonSuccess) {

			// Nothing is touched once the activity is finishing.
			if (ContactPublisherActivity.this.isFinishing())
				return;

			DialogPal.dismissProgress();
			ToastUtils
					.makeText(ContactPublisherActivity.this,
							getString(R.string.registered_message),
							android.widget.Toast.LENGTH_SHORT).show();
			// Clears the list and fetches it again so the new message can appear.
			reloadComments();
		}

		@Override
		protected void onFailure(SonSuccess errorMessage) {

			if (ContactPublisherActivity.this.isFinishing())
				return;

			DialogPal.dismissProgress();
			// The error text comes from GeneralUtil.getErrorMessage for the returned SonSuccess.
			ToastUtils.makeText(ContactPublisherActivity.this,
							GeneralUtil.getErrorMessage(
									ContactPublisherActivity.this,
									errorMessage),
							android.widget.Toast.LENGTH_SHORT)
							.show();

		}

	}

	private void toggleFirstSection() {

		// Any state other than VISIBLE counts as hidden, so the form opens.
		boolean visible = (firstSection.getVisibility() == View.VISIBLE);
		setFirstSectionVisibility(visible ? View.GONE : View.VISIBLE);
	}

	private void loadComments() {
		// Unlike submitComment, this leaves loading as set by loadMoreIfNeeded, because the task's
		// completion clears it.
		setRetryState(false, null);

		if (loadTask != null)
			loadTask.cancel(true);

		loadTask = new LoadCommentsTask();
		loadTask.execute();

	}

	private class LoadCommentsTask extends SonSuccessTask<String, Void, SonReviewList> {

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread. It shows a spinner row if rows exist, and the full-screen
			// progress otherwise.
			showProgress(true);
		}

		@Override
		protected SonReviewList doInBackground(String... params) {
			// Page and page size are read from the adapter, so each request asks for the adapter's
			// current page.
			return ApiService.getInstance().getReviewsByContent(session.getAuthToken(), itemUuid,
							getCommentAdapter().getPageSize(),
							getCommentAdapter().getPage());
		}

		@Override
		protected void onWarnings(List<String> warnings) {

		}

		@Override
		protected void onSuccess(SonReviewList sonComments) {

			if (isFinishing())
				return;

			showProgress(false);
			// The page advances before rows are shown. Example: with a page size of 20, a reply of
			// 13 rows sets reachedEnd and stops further paging.
			getCommentAdapter().nextPage();
			if (sonComments.getComments().size() < getCommentAdapter()
					.getPageSize()) {
				reachedEnd = true;
			}
			// showComments also clears the loading flag.
			showComments(sonComments.getComments());
		}

		@Override
		protected void onFailure(SonReviewList errorMessage) {

			if (isFinishing())
				return;

			// Clearing loading lets a retry load again. reachedEnd is left as it was.
			loading = false;
			showProgress(false);
			showRetryStrip(errorMessage);
		}
	}

	private void loadMoreIfNeeded() {
		// Both guards must pass. A load already in flight or an exhausted list makes this a no-op.
		if (!loading && !reachedEnd) {
			loading = true;
			loadComments();
		}

	}

	private void reloadComments() {
		// Items are removed first so the reloaded rows replace the old ones rather than follow
		// them.
		getCommentAdapter().clearItems();
		loadComments();
	}

	// L i s t e n e r s  /////////////////////////////////////////////////////////////
	@Override
	public void onConnectionRestored() {
		// Hides the retry strip and restarts authentication. The reload then goes through
		// onTokenReceived.
		setRetryState(false, null);
		retry();
	}

	@Override
	public void onTokenReceived(String token) {
		// Loads only when the adapter is null or its getItemCount() is 0, so a fresh token after onResume
		// does not request pages already shown.
		if (getCommentAdapter() == null
				|| getCommentAdapter().getItemCount() == 0) {
			loadMoreIfNeeded();
		}
	}

	// M e t h o d s - p u b l i c = = == = = == = = == = = == = = == = = == = =
	// = = = ==
	public void showComments(List<SonReview> sonComments) {

		PagedAdapter t = getCommentAdapter();

		// A null or empty list adds nothing but still clears loading and updates the empty notice.
		if (sonComments != null && sonComments.size() > 0) {
			t.addItems(sonComments);
		}

		loading = false;
		// With no rows at all, the "no messages" notice is shown in place of the list.
		if (t.getItemCount() == 0) {
			findViewById(R.id.notification_relative).setVisibility(View.VISIBLE);

			((TextView) findViewById(R.id.notification))
					.setText(getString(R.string.no_messages_add_here));
		} else
			findViewById(R.id.notification_relative).setVisibility(View.GONE);
	}

	protected void setRetryState(boolean retry, SonSuccess errorMessage) {
		 GeneralUtil.showRetryStrip(this,  findViewById(R.id.linRetryStrip), retry, errorMessage);
	}

	public void showProgress(boolean show) {
		if (show) {
			if (getCommentAdapter().getItemCount() > 0) {
				// add spinner as appended item
				SonReview sonComment = new SonReview();
				// Type 9 marks a temporary spinner row. CommentAdapter.getItemViewType gives it its own
				// view type, and showProgress(false) removes it again.
				sonComment.setItemType(9);
				// The row goes straight into the backing list. scrollWhenLaidOut posts the insert
				// notification so it is not sent while the RecyclerView is computing a layout.
				getCommentAdapter().getItems().add(sonComment);
				scrollWhenLaidOut(
						new Handler(), getRecyclerView(),
						getCommentAdapter());
			} else {
				// With an empty list, a full-screen progress view is used instead of a row.
				findViewById(R.id.progressOnscreen).setVisibility(View.VISIBLE);
			}
		} else {
			// Only a trailing type-9 row is removed, so a real review is never taken out when no
			// spinner was added.
			if (getCommentAdapter().getItemCount() > 0
					&& getCommentAdapter().getItems().get(getCommentAdapter().getItemCount() - 1)
							.getItemType() == 9) {
				// remove temporary appended spinner
				getCommentAdapter().getItems().remove(getCommentAdapter().getItemCount() - 1);
				// After removal, getItemCount equals the removed index. Example: 21 rows with the
				// spinner at 20 leave 20 rows, and 20 is notified.
				getCommentAdapter().notifyItemRemoved(
						getCommentAdapter().getItemCount());
			}

			// The full-screen progress is hidden in both cases.
			findViewById(R.id.progressOnscreen).setVisibility(View.GONE);
		}
	}

	public void showRetryStrip(SonSuccess sonError) {
		setRetryState(true, sonError);

		// The listener is set again on each failure. A click hides the strip and restarts
		// authentication.
		findViewById(R.id.linRetryStrip).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				findViewById(R.id.linRetryStrip).setVisibility(View.GONE);
				retry();
			}
		});

	}
	public void retry() {
		session.startAuthentication();
	}
	public AutofitGridRecyclerView getRecyclerView() {
		// The view is looked up on each call, with no cached field.
		return (AutofitGridRecyclerView) findViewById(R.id.recycler_view);
	}

	// t o o l b a r /////////////////////////////////////////////////////////////

	public void setupCommentForm() {

		findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
		// Binds the title bar buttons after the back button is made visible.
		titleBar.bindButtons();

		commentInput = (EditText) findViewById(R.id.editCommentContent);

		// The rating row is kept hidden for this screen.
		findViewById(R.id.linearRate).setVisibility(View.GONE);
		((TextView) findViewById(R.id.insertTitle))
				.setText(getString(R.string.write_your_message));

		commentInput.setText("");
		findViewById(R.id.btnCancel).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						setFirstSectionVisibility(View.GONE);
					}
				});
		findViewById(R.id.btnOk).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Null, empty or whitespace-only input shows a toast and leaves the form
						// open.
						if (commentInput.getText() == null || commentInput.getText().toString().trim().length() == 0) {
							ToastUtils.makeText(ContactPublisherActivity.this, getString(R.string.message_is_mandatory), android.widget.Toast.LENGTH_SHORT)
									.show();
							return;
						}
						GeneralUtil.hideKeyboard(commentInput);
						// The untrimmed text is submitted.
						submitComment(commentInput.getText().toString());
					}
				});
	}

	public void refreshTitleBar() {
		titleBar.applyTheme();
	}

	// LISTENERS, ETC ////////////////////////////////////////////
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The session sees every result first. A cancelled result for request code 9800 then
		// closes the activity.
		session.onActivityResult(requestCode, resultCode);
		if (requestCode == 9800 && resultCode == Activity.RESULT_CANCELED)
			finish();
	}
	@Override
	public void onBackPressed() {
		// Back first closes an open form and only otherwise leaves the screen.
		if (firstSection.getVisibility() == View.VISIBLE)
			setFirstSectionVisibility(View.GONE);
		else {
			super.onBackPressed();
			// Any running task is cancelled once the screen is being left.
			if (loadTask != null)
				loadTask.cancel(true);
		}
	}

	@Override
	public void onClick(View view) {
		// addCommentButton is the only view wired to this listener.
		if (view.equals(addCommentButton)) {
			toggleFirstSection();
		}
	}

	// A d a p t e r s ///////////////////////////////////////////////////////////
	private class CommentAdapter extends PagedAdapter<BaseHolder, SonReview> {

		public CommentAdapter(ArrayList<SonReview> items) {
			super(items);
		}

		@Override
		public void onBindViewHolder(BaseHolder holder, int position) {

			// Integer division: with getPageSize() 20 and getLoadThreshold() 4, the next load
			// starts when position getItemCount() - 5 is bound. Only that exact position triggers it.
			if (position == getItemCount() - getPageSize()
					/ getLoadThreshold()) {
				loadMoreIfNeeded();
			}
			// The row factory fills the holder from the item at this position.
			RowViewFactory.bindViewHolder(
					holder,
					items.get(position), null);
		}

		@Override
		public int getItemViewType(int position) {
			// Spinner rows keep view type 9. Every other row maps to view type 221, which
			// onCreateViewHolder passes to RowViewFactory.
			int itemType = items.get(position).getItemType();
			if (itemType == 9)
				return 9;
			return 221;
		}

		@Override
		public BaseHolder onCreateViewHolder(ViewGroup parent,
				int viewType) {
			return RowViewFactory.createViewHolder(
					ContactPublisherActivity.this,
					ContactPublisherActivity.this, parent, viewType,
					null);
		}

	}

}
