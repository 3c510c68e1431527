/*
 * Runs a chat room screen: it joins a room with a background task on resume and leaves it on
 * pause, listens for connect, disconnect and message broadcasts, and shows system notes, own
 * messages and other users' messages in one RecyclerView list. An outgoing message is added to the
 * list at once in the SEND state and moved to SENT or ERROR when its send task ends; the matching
 * row is found by comparing body registration tokens. When the server echo of an own message
 * arrives, it takes the place of that row. The same input field switches between typing messages
 * and a debounced content search, and tapping a result sends it as an item. The joined flag, the
 * message list, the unread counter and the remembered first unread row are shared by the tasks,
 * the receiver and the UI callbacks.
 */
package net.melsafen.jhub.jstore.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import app.log.LoggerFactory;
import app.util.DeviceUtils;
import net.melsafen.cloud.MessagingClient;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.R;
import net.melsafen.jhub.adapter.ItemAdapter;
import net.melsafen.jhub.json.SonCloudMessage;
import net.melsafen.jhub.json.SonItem;
import net.melsafen.jhub.json.SonList;
import net.melsafen.jhub.json.SonMessage;
import net.melsafen.jhub.json.SonMessageBody;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.jstore.fragment.ChatDrawerFragment;
import net.melsafen.jhub.service.ApiService;
import net.melsafen.jhub.service.JSonService;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.CloudMessagingHelper;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.util.PendingMessage;
import net.melsafen.jhub.util.SonSuccessTask;
import net.melsafen.jhub.viewholders.BaseHolder;
import net.melsafen.jhub.viewholders.ChatMessageViewHolder;
import net.melsafen.jhub.viewholders.IncomingChatMessageViewHolder;
import net.melsafen.jhub.viewholders.ItemThumbViewHolder;
import net.melsafen.jhub.viewholders.RowViewFactory;
import net.melsafen.jhub.views.AutofitGridRecyclerView;
import net.melsafen.jhub.views.SVFloatingActionButton;
import net.melsafen.jhub.views.SmoothScrollerLayoutManager;
import net.melsafen.jhub.views.ToastUtils;

/**
 * Implements four listener interfaces, so auth tokens, report taps, retry taps on failed rows and
 * taps on search items all come back to this activity.
 */
public class ChatRoomActivity extends BaseFragmentActivity
		implements AuthTokenListener, IncomingChatMessageViewHolder.ReportListener,
		ChatMessageViewHolder.MessageClickListener, BaseHolder.ItemListener {

	/**
	 * Leaves the room on a background thread. The server is called only when the messaging client
	 * is connected and a registration id exists. Otherwise a local result is built with code 1234
	 * when not connected or 1235 when the id is missing, and showResultError maps these codes to
	 * the disconnected and missing-registration-id texts.
	 */
	private class ExitTask extends SonSuccessTask<Void, Void, SonSuccess> {

		@Override
		protected SonSuccess doInBackground(Void... args) {
			if (MessagingClient.isConnected()
					&& CloudMessagingHelper.getRegistrationId() != null) {
				// The auth token is sent only when a signed-in account exists; otherwise null is
				// passed.
				return ApiService.getInstance().changePassword(
						AccountUtil.getAccount() != null ? session
								.getAuthToken() : null,
						CloudMessagingHelper.getRegistrationId());
			} else {
				SonSuccess sonSuccess = new SonSuccess();
				if (!MessagingClient.isConnected()) {
					sonSuccess.setErrorCode(1234);
				} else {
					sonSuccess.setErrorCode(1235);
				}
				return sonSuccess;
			}
		}

		@Override
		protected void onWarnings(List<String> warnings) {
		}

		@Override
		protected void onFailure(SonSuccess result) {
			// The task can finish after the activity has started closing, so the callback returns
			// without touching any views.
			if (isFinishing())
				return;
			// No retry callback is given, so the error row added for a failed exit has no retry
			// action.
			showResultError(result, getString(R.string.exit_from_chat_error),
					null);
			setProgressVisible(false);

		}

		@Override
		protected void onSuccess(SonSuccess result) {
			if (isFinishing())
				return;
			// With joined false, sendMessage, sendItem and onMessageClick refuse to send, and a
			// later CONNECT broadcast goes through rejoinChat.
			joined = false;
			addSystemMessage(getString(R.string.exit_from_chat));
			setProgressVisible(false);
		}

		/**
		 * Runs on the UI thread before the background work and shows the small title-bar progress
		 * indicator.
		 */
		protected void onPreExecute() {
			setProgressVisible(true);
		}
	}

	/**
	 * Handles the three messaging actions registered in onResume, and only while registered, which
	 * is between onResume and onPause.
	 */
	public class MessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// On connect, a room that was left is joined again; if the screen is still joined,
			// only a note is added.
			if (action.equals("net.melsafen.cloud.MessagingClient.CONNECT")) {
				if (!joined) {
					rejoinChat();
				} else {
					addSystemMessage(getString(R.string.cloud_connection_connect));
				}
			} else if (action.equals("net.melsafen.cloud.MessagingClient.DISCONNECT")) {
				if (joined) {
					addSystemMessage(getString(R.string.cloud_connection_lost));
				}
			} else if (action.equals("net.melsafen.cloud.MessagingClient.EVENT_MESSAGE")) {
				// getResultExtras(true) creates the extras bundle if needed, and the Received flag
				// placed in it stays in the ordered broadcast's result for later receivers.
				getResultExtras(true).putBoolean("Received", true);
				handleIncoming((SonMessage) intent
						.getSerializableExtra("message"));
				// Message events return here, so updateDrawerLock runs only for connect and
				// disconnect events.
				return;
			} else {
				return;
			}

			updateDrawerLock();
		}
	}

	/**
	 * Joins the room on a background thread with the same connection and registration id checks,
	 * and the same local codes 1234 and 1235, as ExitTask.
	 */
	private class JoinTask extends SonSuccessTask<Void, Void, SonSuccess> {

		@Override
		protected SonSuccess doInBackground(Void... args) {
			if (MessagingClient.isConnected()
					&& CloudMessagingHelper.getRegistrationId() != null) {
				return ApiService.getInstance().removeSign(
						AccountUtil.getAccount() != null ? session
								.getAuthToken() : null,
						CloudMessagingHelper.getRegistrationId());
			} else {
				SonSuccess sonSuccess = new SonSuccess();
				if (!MessagingClient.isConnected()) {
					sonSuccess.setErrorCode(1234);
				} else {
					sonSuccess.setErrorCode(1235);
				}
				return sonSuccess;
			}
		}

		@Override
		protected void onWarnings(List<String> warnings) {
		}

		@Override
		protected void onFailure(SonSuccess result) {
			if (isFinishing())
				return;
			// The retry callback runs joinChat again. showResultError drops it for code 1234, so
			// after a lost connection the row has no retry, and the join waits for the CONNECT
			// broadcast.
			showResultError(result, getString(R.string.join_to_chat_error),
					new Runnable() {
						@Override
						public void run() {
							joinChat();
						}
					});
			joined = false;
			setProgressVisible(false);
		}

		@Override
		protected void onSuccess(SonSuccess result) {
			if (isFinishing())
				return;
			joined = true;
			addSystemMessage(getString(R.string.join_to_chat));
			setProgressVisible(false);

			// An item from the launching intent can only be sent after a join, because sendItem
			// refuses while joined is false. It is cleared after sending, so a later rejoin does
			// not send it again.
			if (pendingItem != null) {
				sendItem(pendingItem);
				pendingItem = null;
			}
		}

		protected void onPreExecute() {
			setProgressVisible(true);
		}
	}

	/**
	 * Backs the chat list with PendingMessage rows. Each row's response code is also its view
	 * type, and RowViewFactory creates and binds holders from that type.
	 */
	private class MessageAdapter extends RecyclerView.Adapter<BaseHolder> {
		protected List<PendingMessage> messages = new ArrayList<PendingMessage>();

		public MessageAdapter(List<PendingMessage> messages) {
			// Replaces the default list with the one passed in; setupViews passes a new empty
			// ArrayList.
			this.messages = messages;
		}

		@Override
		public int getItemCount() {
			return messages.size();
		}

		@Override
		public void onBindViewHolder(BaseHolder holder, int position) {
			PendingMessage object = messages.get(position);
			// Once the row remembered by the unread counter has been bound, pendingMessage is
			// cleared, and scrollToNewMessage then falls back to scrolling to the last row.
			if (object != null && object.equals(pendingMessage)) {
				pendingMessage = null;
			}
			RowViewFactory.bindViewHolder(holder, messages.get(position),
					null);
		}

		public void addMessage(PendingMessage message, boolean isOutgoing,
				boolean isIncoming) {
			// Locks the same list object that handleIncoming, updateMessageState and
			// onMessageClick synchronize on.
			synchronized (messages) {
				// Clears the callback of the current last row before appending, so each add leaves
				// at most the newest row with a retry action. On an empty list, get(-1) throws,
				// and that exception is ignored.
				try {
					messages.get(getItemCount() - 1).setCallback(null);
				} catch (IndexOutOfBoundsException e) {
					// the list is still empty
				}
				messages.add(message);

				// Signals a full data change instead of a single insert; getMessageAdapter()
				// returns this same adapter.
				getMessageAdapter().notifyDataSetChanged();

				updateUnread(isOutgoing, isIncoming, message);
			}
		}

		public void clearMessages() {
			// Does nothing on an empty list. Otherwise the chat warning row is added again, so
			// after a clear the list holds just that one row.
			if (messages.size() > 0) {
				messages.clear();
				addChatWarning();
				notifyDataSetChanged();
			}
		}

		@Override
		public int getItemViewType(int position) {
			// The response codes set in this class are 66 for system and error notes, 67 and 69
			// for own text and item messages, 68 and 70 for other users' text and item messages,
			// and 71 for the chat warning.
			return messages.get(position).getResponseCode();
		}

		@Override
		public BaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return RowViewFactory.createViewHolder(ChatRoomActivity.this,
					ChatRoomActivity.this, parent, viewType, null);
		}

		public List<PendingMessage> getMessages() {
			return messages;
		}
	}

	/**
	 * Reports one message id with the auth token. Failure is silent, and success shows a toast.
	 */
	private class ReportTask extends SonSuccessTask<Void, Void, SonSuccess> {

		private Long msgId;

		public ReportTask(Long msgId) {
			this.msgId = msgId;
		}

		@Override
		protected SonSuccess doInBackground(Void... args) {
			return ApiService.getInstance().setSetting(msgId,
					session.getAuthToken());
		}

		@Override
		protected void onWarnings(List<String> warnings) {
		}

		@Override
		protected void onFailure(SonSuccess result) {
		}

		@Override
		protected void onSuccess(SonSuccess result) {
			if (isFinishing())
				return;

			ToastUtils.makeText(ChatRoomActivity.this,
					R.string.report_registered, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Grid adapter for search results. View type 550 gets a clip thumbnail row inflated here, and
	 * other types come from ItemAdapter. Every holder sends its taps to onItemClick.
	 */
	private class SearchAdapter extends ItemAdapter {

		public SearchAdapter(Object holder, Context context,
				String contentType, List<SonItem> items) {
			super(holder, context, contentType, items, null);
		}

		@Override
		public BaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			BaseHolder holder;
			switch (viewType) {
			case 550: {
				View mView = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.row_content_clip, parent, false);
				holder = new ItemThumbViewHolder(mView);
				break;
			}
			default:
				holder = super.onCreateViewHolder(parent, viewType);
			}

			holder.setItemListener(ChatRoomActivity.this);
			return holder;
		}
	}

	/**
	 * Searches for whatever value the searchQuery field holds when the background work runs,
	 * always within the GLOBAL scope.
	 */
	private class SearchTask extends SonSuccessTask<Void, Void, SonList> {
		@Override
		protected SonList doInBackground(Void... args) {
			return ApiService.getInstance().getListByCode(searchQuery,
					"GLOBAL");
		}

		@Override
		protected void onWarnings(List<String> warnings) {
		}

		@Override
		protected void onFailure(SonList result) {
			if (isFinishing())
				return;
			setProgressVisible(false);
			// Hiding the panel also clears the search adapter's items.
			setSearchVisible(false);
			ToastUtils.makeText(ChatRoomActivity.this, R.string.chat_search_error, Toast.LENGTH_SHORT).show();
		}

		@Override
		protected void onSuccess(SonList result) {
			if (isFinishing())
				return;
			setProgressVisible(false);
			// Old results are cleared before the new ones are added, so the empty check below sees
			// only this result set.
			getSearchAdapter().clearItems();
			getSearchAdapter().addItems(result.getItems());
			if (getSearchAdapter().getItemCount() == 0) {
				setSearchVisible(false);
				ToastUtils.makeText(ChatRoomActivity.this, R.string.chat_search_empty, Toast.LENGTH_SHORT).show();
			} else {
				setSearchVisible(true);
			}
		}

		protected void onPreExecute() {
			setProgressVisible(true);
		}
	}

	/**
	 * Sends one message body. The constructor already adds the SEND row on the thread that creates
	 * the task, so the row shows before the network call starts.
	 */
	private class SendTask extends
			SonSuccessTask<Void, Void, SonCloudMessage> {

		private SonMessageBody body;

		public SendTask(SonMessageBody body) {
			this.body = body;
			addOutgoing(body);
		}

		@Override
		protected SonCloudMessage doInBackground(Void... args) {
			// Only the connection is checked here. When disconnected, a local result with code
			// 1234 turns the row to ERROR.
			if (MessagingClient.isConnected()) {
				return ApiService.getInstance().sendCloudMessage(
						session.getAuthToken(), body,
						CloudMessagingHelper.getRegistrationId());
			} else {
				SonCloudMessage cloudMessage = new SonCloudMessage();
				cloudMessage.setErrorCode(1234);
				return cloudMessage;
			}
		}

		@Override
		protected void onWarnings(List<String> warnings) {
		}

		@Override
		protected void onFailure(SonCloudMessage result) {
			if (isFinishing())
				return;
			// The row is found by the body's registration token, not by position, so rows added in
			// the meantime do not affect the match.
			updateMessageState(body, PendingMessage.MessageState.ERROR, result.getId());
		}

		@Override
		protected void onSuccess(SonCloudMessage result) {
			if (isFinishing())
				return;
			updateMessageState(body, PendingMessage.MessageState.SENT, result.getId());
		}
	}

	/**
	 * Values of mode. STATE_KEYBOARD sends typed text as a message; STATE_SEARCH sends it to the
	 * debounced search.
	 */
	private static final int STATE_KEYBOARD = 0;
	private static final int STATE_SEARCH = 1;

	{
		LoggerFactory.getInstance().getLogger("ChatRoomActivity");
	}

	private EditText messageInput;
	private ImageButton sendButton;
	private ImageButton stateButton;
	private View searchResultView;
    /**
     * Item from the launching intent that waits for a successful join; null when nothing is
     * waiting.
     */
    private SonItem pendingItem;
    /**
     * First incoming row that arrived while the list was scrolled away from the bottom; it is the
     * target of the new-message button.
     */
    private PendingMessage pendingMessage;
	/**
	 * Holds either a JoinTask or an ExitTask, so starting one cancels whichever was running.
	 */
	private SonSuccessTask<Void, Void, ? extends SonSuccess> joinTask;
	private SonSuccessTask<Void, Void, ? extends SonSuccess> searchTask;

	private AuthTokenFetcher session;
	private ChatDrawerFragment drawerFragment;
	private SVFloatingActionButton newMessageButton;

	/**
	 * Last query passed to the search. It starts empty, so the first non-empty text counts as a
	 * change.
	 */
	private String searchQuery = "";

	/**
	 * True when the list cannot scroll further down. New rows then scroll into view, and the
	 * unread counter is not raised.
	 */
	private boolean atBottom = true;
	private int unreadCount = 0;
	/**
	 * Set only by the join and exit task callbacks. It is true from a successful join until an
	 * exit or a failed join.
	 */
	private volatile boolean joined = false;
	private int mode;

	private Handler handler = new Handler();
	private MessageReceiver receiver = new MessageReceiver();
	private DrawerLayout.DrawerListener drawerListener =
			new DrawerLayout.DrawerListener() {
				@Override
				public void onDrawerSlide(View drawerView, float slideOffset) {
				}

				@Override
				public void onDrawerOpened(View drawerView) {
					// Opening the drawer reloads the drawer fragment, and closing it clears the
					// fragment's search.
					drawerFragment.reload();
				}

				@Override
				public void onDrawerClosed(View drawerView) {
					drawerFragment.onSearchCleared();
				}

				@Override
				public void onDrawerStateChanged(int newState) {
				}
			};
	private RecyclerView.OnScrollListener
			scrollListener = new RecyclerView.OnScrollListener() {
		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			super.onScrolled(recyclerView, dx, dy);

			// canScrollVertically(1) is false at the end of the list. Reaching the end hides the
			// new-message button and resets the unread state.
			atBottom = !recyclerView.canScrollVertically(1);

			if (atBottom) {
				hideNewMessageButton();
			}
		}
	};

	/**
	 * Checks run in a fixed order: connection, then membership, then account. A missing account
	 * starts authentication and returns, and the item is not kept for later.
	 */
	private void sendItem(SonItem item) {
		if (!MessagingClient.isConnected()) {
			ToastUtils.makeText(this, R.string.cloud_connection_disconnected,
					Toast.LENGTH_SHORT).show();
			return;
		}
		if (!joined) {
			ToastUtils.makeText(this, R.string.exit_from_chat,
					Toast.LENGTH_SHORT).show();
			return;
		}

		if (AccountUtil.getAccount() == null) {
			session.startAuthentication();
			return;
		}

		// Each body gets a fresh random id, and rows are later found again by comparing body
		// registration tokens.
		SonMessageBody body = new SonMessageBody(item, GeneralUtil.generateRandomId());
		new SendTask(body).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		// Clearing the input also fires the text watcher, which hides the send button again.
		messageInput.setText("");
	}

	/**
	 * Routes a broadcast message by its id. A positive id is a chat message. Ids -1 and -2 give
	 * join and leave notes and refresh the drawer. Any other id is ignored.
	 */
	private void handleIncoming(SonMessage msg) {
        PendingMessage message = new PendingMessage(msg);

		if (message.getMsgId() > 0) {
            // A message whose user name equals the signed-in account name, trimmed and compared
            // ignoring case, is treated as the echo of this user's own message.
            if (AccountUtil.getAccount() != null && AccountUtil.getAccount()
                    .name.trim().equalsIgnoreCase(msg.getUserName())) {
                // outgoing
                if (message.getBody().getSonItem() != null) {
                    message.setResponseCode(69);
                } else if (message.getBody().getText() != null) {
                    message.setResponseCode(67);
                } else {
                    // A body with neither an item nor text is not shown.
                    return;
                }

                message.setState(PendingMessage.MessageState.RECEIVED);

				// Searches for the local SEND or SENT row with the same token. The first match is
				// removed so that the echo is appended at the end. A match at index 0 is instead
				// replaced in place, and the method returns without appending.
				synchronized (getMessageAdapter().getMessages()) {
					for (PendingMessage item : getMessageAdapter().getMessages()) {
                        // reloadBody is called on each row before its body is read;
                        // updateMessageState and onMessageClick do the same.
                        item.reloadBody();
						if (item.getBody().getRegToken() != null && item.getBody().getRegToken()
								.equals(message.getBody().getRegToken())
                                && (item.getState().equals(PendingMessage.MessageState.SEND) ||
                                item.getState().equals(PendingMessage.MessageState.SENT))) {
							int index = getMessageAdapter().getMessages().indexOf(item);
							if (index == 0) {
								getMessageAdapter().getMessages().set(index, message);
								getMessageAdapter().notifyItemChanged(index);
								return;
							}
							getMessageAdapter().getMessages().remove(index);
							getMessageAdapter().notifyItemRemoved(index);
							break;
						}
					}
                }
                // Own echoes are added with both flags false, so they scroll into view only when
                // the list is already at the bottom.
                getMessageAdapter().addMessage(message, false, false);
			} else if (drawerFragment.getCheckedStates().get(msg.getUserName()) == null
                    || drawerFragment.getCheckedStates().get(msg.getUserName())) {
                // incoming
                if (message.getBody().getSonItem() != null) {
                    // Reached only for other users whose entry in the drawer's checked-state map
                    // is missing or true, so users unchecked in the drawer are filtered out.
                    message.setResponseCode(70);
                } else if (message.getBody().getText() != null) {
                    message.setResponseCode(68);
                } else {
                    return;
                }
                message.setState(PendingMessage.MessageState.RECEIVED);
                // Incoming rows raise the unread count when the list is not at the bottom.
                getMessageAdapter().addMessage(message, false, true);
            }
		} else if (message.getMsgId() == -1) {
            // The note is skipped for a null user name and for this user's own join, but the
            // drawer is refreshed in either case.
            if (msg.getUserName() != null && (AccountUtil.getAccount() == null ||
                    (AccountUtil.getAccount() != null && !AccountUtil.getAccount().name
                            .trim().equalsIgnoreCase(msg.getUserName()))))
                addSystemMessage(getString(R.string.user)
						+ " " + msg.getUserName() + " " + getString(R.string.new_user_join_to_chat));
            drawerFragment.refresh();
        } else if (message.getMsgId() == -2) {
            if (msg.getUserName() != null && (AccountUtil.getAccount() == null ||
                    (AccountUtil.getAccount() != null && !AccountUtil.getAccount().name
                            .trim().equalsIgnoreCase(msg.getUserName()))))
                addSystemMessage(getString(R.string.user)
						+ " " + msg.getUserName() + " " + getString(R.string.user_exit_from_chat));
            drawerFragment.refresh();
        }
    }

	/**
	 * Only a row still in the SEND state with a matching token is updated. A row that was already
	 * removed for the server echo, or already marked ERROR, is not matched.
	 */
	private void updateMessageState(SonMessageBody body, PendingMessage.MessageState state, Long msgid) {
		synchronized (getMessageAdapter().getMessages()) {
			for (PendingMessage item : getMessageAdapter().getMessages()) {
                item.reloadBody();
				if (item.getBody().getRegToken() != null && item.getBody()
						.getRegToken().equals(body.getRegToken()) && item.getState().equals(PendingMessage.MessageState.SEND)) {
					int index = getMessageAdapter().getMessages().indexOf(item);
                    // Stores the id from the result together with the current time. On failure,
                    // the id is whatever the error result holds.
                    item.setMsgId(msgid);
					item.setState(state);
                    item.setTime(System.currentTimeMillis());
					getMessageAdapter().notifyItemChanged(index);
					break;
				}
			}
        }
    }

	/**
	 * Builds an error note row with code 66. Known codes use a fixed string, with the server
	 * detail appended when present; other codes use the caller's message plus GeneralUtil's text
	 * for the result. Example: code 191 with a null detail gives only the cloud_no_room string.
	 */
	private void showResultError(SonSuccess result, String errorMessage,
			Runnable callback) {

		PendingMessage message = new PendingMessage();
		message.setResponseCode(66);

		String text = result.getErrorDetail();
		int errorCode = result.getErrorCode();

		switch (errorCode) {
		case 1234: {
			message.setMessage(
					getString(R.string.cloud_connection_disconnected)
							+ (text != null ? " - " + text : ""));
			break;
		}
		case 1235: {
			message.setMessage(
					getString(R.string.cloud_connection_regid_null)
							+ (text != null ? " - " + text : ""));
			break;
		}
		case 190: {
			message.setMessage(
					getString(R.string.cloud_no_service)
							+ (text != null ? " - " + text : ""));
			break;
		}
		case 191: {
			message.setMessage(
					getString(R.string.cloud_no_room)
							+ (text != null ? " - " + text : ""));
			break;
		}
		case 192: {
			message.setMessage(
					getString(R.string.cloud_not_member)
							+ (text != null ? " - " + text : ""));
			break;
		}
		// The detail is not appended directly here; GeneralUtil.getErrorMessage builds its text
		// from the whole result.
		default: {
			message.setMessage(
					errorMessage
							+ " - " + GeneralUtil.getErrorMessage(this, result));
		}
		}

		// a lost connection offers no retry
		if (errorCode != 1234) {
			message.setCallback(callback);
		}
		// addMessage clears the callback of the previous last row, so only the newest error row
		// keeps its retry.
		getMessageAdapter().addMessage(message, false, false);
	}

	/**
	 * Outgoing rows, and any row added while at the bottom, scroll the list to the end. Otherwise
	 * only incoming rows raise the count shown on the button. Example: after 120 unread rows the
	 * button shows 99, and the first of them stays remembered for scrollToNewMessage.
	 */
	private void updateUnread(boolean isOutgoing, boolean isIncoming, PendingMessage message) {
		if (atBottom || isOutgoing) {
			getMessageList().smoothScrollToPosition(getMessageAdapter().getItemCount() - 1);
		} else if (isIncoming) {
			if (unreadCount == 0) {
				pendingMessage = message;
			}
			++unreadCount;
			// The count is capped only for display: 100 or more renders as 99, while unreadCount
			// keeps counting.
			newMessageButton.setImageBitmap(GeneralUtil.renderTextBitmap(this, 
					unreadCount > 99 ? "99" : String.valueOf(unreadCount), 40, R.color.global_second_color, 17));
			newMessageButton.setColorFilter(ContextCompat.getColor(this, R.color.global_second_color));
			newMessageButton.setActive(true);
		}
	}

	private void addSystemMessage(String msg) {
		PendingMessage message = new PendingMessage();
		message.setResponseCode(66);
		message.setMessage(msg);
		getMessageAdapter().addMessage(message, false, false);
	}

    /**
     * Runs from the SendTask constructor. The new SEND row carries a local time, and isOutgoing
     * true makes the list scroll to it.
     */
    private void addOutgoing(SonMessageBody body) {
        PendingMessage message = new PendingMessage();
        message.setResponseCode(body.getSonItem() != null ? 69 : 67);
        message.setBody(body);
        message.setState(PendingMessage.MessageState.SEND);
        message.setTime(System.currentTimeMillis());
        getMessageAdapter().addMessage(message, true, false);
	}

	/**
	 * Hiding also empties the search adapter, so reopening shows nothing until a new search
	 * succeeds.
	 */
	private void setSearchVisible(boolean visible) {

		if (visible) {
			searchResultView.setVisibility(View.VISIBLE);
		} else {
			searchResultView.setVisibility(View.GONE);
			getSearchAdapter().clearItems();
		}
	}

	/**
	 * Example: typing "ab" cancels a running search but schedules none. Typing "abc" records the
	 * query and schedules a search 600 ms later. Each further query of three or more characters
	 * within that time reschedules it.
	 */
	private void onSearchTextChanged(String query) {
		if (searchQuery.equals(query)) {
			// no need to reload; will get same results again.
			return;
		}
		// Empty text resets the query, drops the scheduled search, cancels a running one and hides
		// the panel.
		if (TextUtils.isEmpty(query)) {
			searchQuery = query;
			handler.removeCallbacks(searchRunnable);
			if (searchTask != null) {
				searchTask.cancel(true);
			}
			setSearchVisible(false);
			return;
		}
		if (searchTask != null) {
			searchTask.cancel(true);
		}
		if (query.length() < 3) {
			// don't search for 1 or 2 chars;
			return;
		}
		searchQuery = query;
		handler.removeCallbacks(searchRunnable);
		handler.postDelayed(searchRunnable, 600);
	}

	/**
	 * Posted to handler by onSearchTextChanged. It starts a new SearchTask, which reads
	 * searchQuery when its background work runs.
	 */
	private Runnable searchRunnable = new Runnable() {
		@Override
		public void run() {
			searchTask = new SearchTask();
			searchTask.execute();
		}
	};

	/**
	 * Adds the warning row with code 71. The null check covers calls made while the list has no
	 * adapter yet.
	 */
	private void addChatWarning() {
        if (getMessageAdapter() != null) {
            PendingMessage message = new PendingMessage();
            message.setMessage(getString(R.string.chat_warning));
            message.setResponseCode(71);
            getMessageAdapter().addMessage(message, false, false);
        }
	}

	/**
	 * Looks the list up by id on each call instead of caching it.
	 */
	private MessageAdapter getMessageAdapter() {
		return ((MessageAdapter) getMessageList().getAdapter());
	}

	private RecyclerView getMessageList() {
		return (RecyclerView) findViewById(R.id.recycler_view);
	}

	private SearchAdapter getSearchAdapter() {
		return ((SearchAdapter) getSearchList().getAdapter());
	}

	private AutofitGridRecyclerView getSearchList() {
		return (AutofitGridRecyclerView) findViewById(R.id.recycler_view_search);
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
	}

	/**
	 * Must run after setupViews, because both the drawer and the fragment are looked up in the
	 * layout that setupViews sets.
	 */
	private void setupDrawer() {
		getDrawer().addDrawerListener(drawerListener);
		drawerFragment = (ChatDrawerFragment) getSupportFragmentManager()
				.findFragmentById(R.id.myHub);
	}

	/**
	 * Sets the layout and wires the views. The message list gets its adapter before
	 * addChatWarning, which does nothing while getMessageAdapter() is null.
	 */
	private void setupViews() {
		setContentView(R.layout.chat_room_activity);

		mode = STATE_KEYBOARD;

		findViewById(R.id.linUpdateButton).setVisibility(View.VISIBLE);

		((TextView) findViewById(R.id.textTitle)).setText(R.string.chat_room);
		findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						hideKeyboard();
						finish();
					}
				});

		newMessageButton = (SVFloatingActionButton) findViewById(R.id.btnNewMessage);
		newMessageButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				scrollToNewMessage();
			}
		});
		newMessageButton.setActive(true);

		searchResultView = findViewById(R.id.searchResult);
		stateButton = (ImageButton) findViewById(R.id.btnChangeState);
		sendButton = (ImageButton) findViewById(R.id.btnSendMessage);
		sendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendMessage();
			}
		});
		messageInput = (EditText) findViewById(R.id.message_input);
		messageInput.requestFocus();
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                updateSendButton();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // In search mode, each edit goes to the debounced search as trimmed text.
                if (mode == STATE_SEARCH) {
                    onSearchTextChanged(messageInput.getText().toString().trim());
                }
                // Text over 300 characters is cut to 300, the cursor is moved to the end, and a
                // toast is shown. setText runs this watcher again with the shortened text, which
                // then passes the check.
                if (s.toString().length() > 300) {
					messageInput.setText(s.toString().substring(0, 300));
					messageInput.setSelection(messageInput.getText().length());
                    ToastUtils.makeText(ChatRoomActivity.this, DeviceUtils.toPersianDigits(getString(R.string.max_msg_reached)), Toast.LENGTH_SHORT).show();
                }
            }
        });

		RecyclerView view = getMessageList();
		view.setHasFixedSize(true);
		view.setLayoutManager(new SmoothScrollerLayoutManager(this,
				LinearLayoutManager.VERTICAL, false));
		// The list passed here is the object that the synchronized blocks in this class lock.
		view.setAdapter(new MessageAdapter(new ArrayList<PendingMessage>()));
		view.addOnScrollListener(scrollListener);
		addChatWarning();

		RecyclerView searchResultView = getSearchList();
		searchResultView.setHasFixedSize(true);
		searchResultView.setAdapter(new SearchAdapter(this, this, "GLOBAL",
				new ArrayList<SonItem>()));

		findViewById(R.id.btnClear).setVisibility(View.VISIBLE);
		findViewById(R.id.btnClear).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Clearing leaves only the chat warning row; an empty list stays untouched.
				getMessageAdapter().clearMessages();
			}
		});

		setProgressVisible(false);
	}

	private void showRefreshing() {
		findViewById(R.id.btnRefresh).setVisibility(View.INVISIBLE);
		findViewById(R.id.progressTitleTiny).setVisibility(View.VISIBLE);
	}

	private void hideRefreshing() {
		findViewById(R.id.btnRefresh).setVisibility(View.VISIBLE);
		findViewById(R.id.progressTitleTiny).setVisibility(View.GONE);
	}

	/**
	 * Does nothing when already joined. Otherwise it cancels the stored join or exit task and
	 * starts a new JoinTask.
	 */
	private void joinChat() {
		if (!joined) {
			if (joinTask != null) {
				joinTask.cancel(true);
			}
			joinTask = new JoinTask();
			joinTask.execute();
		}
	}

	/**
	 * Unlike joinChat, it does not check joined; onPause makes that check before calling it.
	 */
	private void exitChat() {
		if (joinTask != null) {
			joinTask.cancel(true);
		}
		joinTask = new ExitTask();
		joinTask.execute();
	}

	/**
	 * Resets the button to the arrow icon and gray tint, and forgets the unread count and the
	 * first unread row.
	 */
	private void hideNewMessageButton() {
		newMessageButton.hide();
		newMessageButton.setImageResource(R.drawable.ic_arrow_down_black);
		newMessageButton.setColorFilter(ContextCompat.getColor(this, R.color.gray_500));
		unreadCount = 0;
		pendingMessage = null;
	}

	/**
	 * If the first unread row is still in the list, it is jumped to the top. If that row is gone
	 * or unknown, the list smoothly scrolls to the last row.
	 */
	private void scrollToNewMessage() {
		if (pendingMessage != null) {
			int position = getMessageAdapter().getMessages().indexOf(pendingMessage);
			if (position >= 0) {
				LinearLayoutManager layoutManager = (LinearLayoutManager) getMessageList()
						.getLayoutManager();
				layoutManager.scrollToPositionWithOffset(position, 0);
			} else {
				getMessageList().smoothScrollToPosition(getMessageAdapter().getItemCount() - 1);
			}
			pendingMessage = null;
		} else {
            getMessageList().smoothScrollToPosition(getMessageAdapter().getItemCount() - 1);
        }
	}

	/**
	 * Input that is only whitespace is ignored, and the trimmed text is what gets sent.
	 */
	private void sendMessage() {
		if (messageInput.getText().toString().trim().length() == 0) {
			return;
		}
		if (!MessagingClient.isConnected()) {
			ToastUtils.makeText(this, R.string.cloud_connection_disconnected,
					Toast.LENGTH_SHORT).show();
			return;
		}
		if (!joined) {
			ToastUtils.makeText(this, R.string.exit_from_chat,
					Toast.LENGTH_SHORT).show();
			return;
		}

		if (AccountUtil.getAccount() == null) {
			session.startAuthentication();
			return;
		}

		SonMessageBody body = new SonMessageBody(messageInput.getText()
				.toString().trim(), GeneralUtil.generateRandomId());
		new SendTask(body).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		messageInput.setText("");
	}

	/**
	 * When connected, the title button opens the left drawer and the drawer is unlocked. When
	 * disconnected, the button is disabled and the drawer is locked closed.
	 */
	private void updateDrawerLock() {
		AppCompatImageButton btnRefresh = (AppCompatImageButton) findViewById(R.id.btnRefresh);
		btnRefresh.setVisibility(View.VISIBLE);
		if (MessagingClient.isConnected()) {
			btnRefresh.setImageResource(R.drawable.ic_speaker_notes_black);
			btnRefresh.setEnabled(true);
			btnRefresh.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getDrawer().openDrawer(Gravity.LEFT);
				}
			});
			getDrawer().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		} else {
			btnRefresh.setImageResource(R.drawable.ic_speaker_notes_off_black);
			btnRefresh.setEnabled(false);
			getDrawer().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		}
	}

	/**
	 * The send button shows only in keyboard mode with non-blank text. The state button takes the
	 * opposite of the send button's visibility as read after the fade call.
	 */
	private void updateSendButton() {
		int sendButtonVisibility = mode == STATE_KEYBOARD &&
                messageInput.getText().toString().trim().length() > 0 ?
                View.VISIBLE : View.INVISIBLE;
		GeneralUtil.setVisibilityFade(sendButton, sendButtonVisibility);
		GeneralUtil.setVisibilityFade(stateButton, sendButton.getVisibility() == View.VISIBLE ?
                View.INVISIBLE : View.VISIBLE);
	}

	/**
	 * Installs the click listener for the current mode. Each click clears the input, swaps the
	 * hint and the mode, then calls this method again to install the listener for the new mode.
	 */
	private void updateSearchToggle() {
		if (mode == STATE_KEYBOARD) {
			stateButton.setImageResource(R.drawable.ic_search_black);
			stateButton
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							messageInput.setText("");
							messageInput.setHint(R.string.search_content);
							mode = STATE_SEARCH;
							updateSearchToggle();
							updateSendButton();
						}
					});
		} else {
			stateButton.setImageResource(R.drawable.ic_keyboard_black);
			stateButton
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							messageInput.setText("");
							messageInput.setHint(R.string.message);
							mode = STATE_KEYBOARD;
							updateSearchToggle();
							updateSendButton();
						}
					});
		}
	}

	/**
	 * Joins the room and passes the received token to the drawer fragment's search query.
	 */
	@Override
	public void onTokenReceived(String token) {
		joinChat();
		drawerFragment.setSearchQuery(token);
	}

	/**
	 * Retry path for a failed row. After the same checks as sendMessage, the ERROR row with the
	 * same token is removed and the body is sent again, which appends a new SEND row at the end.
	 */
	@Override
	public void onMessageClick(SonMessageBody body) {
		if (!MessagingClient.isConnected()) {
			ToastUtils.makeText(this, R.string.cloud_connection_disconnected,
					Toast.LENGTH_SHORT).show();
			return;
		}
		if (!joined) {
			ToastUtils.makeText(this, R.string.exit_from_chat,
					Toast.LENGTH_SHORT).show();
			return;
		}

		if (AccountUtil.getAccount() == null) {
			session.startAuthentication();
			return;
		}

		synchronized (getMessageAdapter().getMessages()) {
			for (PendingMessage item : getMessageAdapter().getMessages()) {
                item.reloadBody();
				if (item.getBody().getRegToken() != null && item.getBody().getRegToken()
						.equals(body.getRegToken()) && item.getState().equals(PendingMessage.MessageState.ERROR)) {
					int index = getMessageAdapter().getMessages().indexOf(item);
					getMessageAdapter().getMessages().remove(index);
					getMessageAdapter().notifyItemRemoved(index);
					break;
				}
			}
		}
		new SendTask(body).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void onItemClick(SonSuccess sonSuccess) {
		// SearchAdapter holders report taps here, and the result is cast to SonItem before
		// sending.
		SonItem item = (SonItem) sonSuccess;
		sendItem(item);
	}

	@Override
	public void onReport(PendingMessage message) {
		// Reporting needs an account; without one, only authentication is started.
		if (AccountUtil.getAccount() == null) {
			session.startAuthentication();
			return;
		}
		// The row is removed from the list at once, before the report task runs and whatever its
		// outcome.
		int index = getMessageAdapter().getMessages().indexOf(message);
		getMessageAdapter().getMessages().remove(index);
		getMessageAdapter().notifyItemRemoved(index);
		new ReportTask(message.getMsgId()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void setProgressVisible(boolean flag) {
		// Skips view changes once the activity is finishing, because task callbacks can still
		// arrive then.
		if (isFinishing())
			return;
		if (flag) {
			showRefreshing();
		} else {
			hideRefreshing();
		}
	}

	/**
	 * With a signed-in account, it starts authentication, and joining happens through
	 * onTokenReceived when a token arrives. Without an account, it joins directly.
	 */
	public void rejoinChat() {
		if (AccountUtil.getAccount() != null) {
			session.startAuthentication();
		} else {
			joinChat();
		}
	}

	public DrawerLayout getDrawer() {
		return (DrawerLayout) findViewById(R.id.drawer);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		session.onActivityResult(requestCode, Activity.RESULT_OK);
	}

	@Override
	public void onBackPressed() {

		// Back closes the drawer first, then leaves search mode, and only after that finishes the
		// screen.
		if (getDrawer().isDrawerOpen(Gravity.LEFT)) {
			getDrawer().closeDrawer(Gravity.LEFT);
			return;
		}
		if (searchResultView.getVisibility() == View.VISIBLE) {
			mode = STATE_KEYBOARD;
			setSearchVisible(false);
			messageInput.setText("");
			messageInput.setHint(R.string.message);
			updateSearchToggle();
			updateSendButton();
			return;
		}

		super.onBackPressed();
		hideKeyboard();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		session = new AuthTokenFetcher(this);
		ThemedActivityHelper.setTranslucentStatus(this);
		super.onCreate(savedInstanceState);

		// An item given as JSON in PARAM_CONTENT, with its content type in PARAM_THEME, is parsed
		// and kept in pendingItem until a join succeeds. If either extra is null, nothing is kept.
		if (getIntent().hasExtra("PARAM_CONTENT")) {
			String content = getIntent().getStringExtra("PARAM_CONTENT");
			String contentType = getIntent().getStringExtra("PARAM_THEME");
			if (content != null && contentType != null) {
				pendingItem = JSonService.getGson().fromJson(content, SonItem.class);
				pendingItem.setContentType(contentType);
			}
		}

		setupViews();
		setupDrawer();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Pausing leaves the room and unregisters the receiver, so no broadcasts are handled while
		// paused.
		if (joined)
			exitChat();

		if (searchTask != null) {
			searchTask.cancel(true);
		}

		GeneralUtil.unregisterSafely(this, receiver);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Refreshes the connection-dependent button and the mode-dependent buttons before any
		// broadcast can arrive.
		updateDrawerLock();
		updateSearchToggle();
		updateSendButton();

		// Each action is registered with the app's receiver permission, so only broadcasters
		// holding that permission reach this receiver.
		registerReceiver(receiver, new IntentFilter(
						"net.melsafen.cloud.MessagingClient.CONNECT"),
				JHubApp.me.getReceiverPermission(), null);
		registerReceiver(receiver,
				new IntentFilter("net.melsafen.cloud.MessagingClient.DISCONNECT"),
				JHubApp.me.getReceiverPermission(), null);
		registerReceiver(receiver,
				new IntentFilter("net.melsafen.cloud.MessagingClient.EVENT_MESSAGE"),
				JHubApp.me.getReceiverPermission(), null);

		// Joins again on each resume, after onPause left the room if it was joined.
		rejoinChat();
	}
}
