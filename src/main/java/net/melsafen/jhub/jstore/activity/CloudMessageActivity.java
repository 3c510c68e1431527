/*
 * Shows the stored cloud messages in a recycler view, where the user can open one, delete one or
 * clear them all, and shows a button that reports the cloud connection state. On each resume the
 * activity registers a receiver for connect, disconnect and update broadcasts, redraws the status
 * button and reloads the list from AppService; on pause it unregisters them. Deletions change
 * AppService and the adapter's list together, and updateEmptyState keeps the empty notice and the
 * delete-all button in step with the item count. PlayerBarDecorator is built in onCreate, and its
 * receivers follow the same resume and pause pairing.
 */
package net.melsafen.jhub.jstore.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.AppCompatImageButton;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.log.LoggerFactory;
import net.melsafen.cloud.MessagingClient;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonGcmData;
import net.melsafen.jhub.jstore.model.CloudMessageData;
import net.melsafen.jhub.jstore.service.AppService;
import net.melsafen.jhub.util.CloudMessagingHelper;
import net.melsafen.jhub.util.DialogPal;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.viewholders.BaseHolder;
import net.melsafen.jhub.viewholders.CloudMessageHolder;
import net.melsafen.jhub.viewholders.RowViewFactory;
import net.melsafen.jhub.views.AutofitGridRecyclerView;
import net.melsafen.jhub.views.SVFloatingActionButton;

public class CloudMessageActivity extends BaseActivity implements CloudMessageHolder.CloudMessageListener {

    private SVFloatingActionButton deleteAllButton;
    protected PlayerBarDecorator cloudHelper;
    /**
     * One receiver instance is registered under three filters in onResume and is unregistered once
     * in onPause.
     */
    private MessageReceiver receiver = new MessageReceiver();

    public CloudMessageActivity() {
        LoggerFactory.getInstance().getLogger("CloudMessageActivity");
    }

    /**
     * With no adapter, empty is false, so the notice is hidden and delete-all stays active. With 0
     * items the notice shows the empty text and the button is inactive; with 3 items the notice is
     * gone and the button is active.
     */
    private void updateEmptyState() {
        boolean empty = getMessageAdapter() != null && getMessageAdapter().getItemCount() == 0;
        if (empty) {
            ((TextView) findViewById(R.id.notification)).setText(getString(R.string.empty_message_box));
            findViewById(R.id.notification_relative).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.notification_relative).setVisibility(View.GONE);
        }
        deleteAllButton.setActive(!empty);
    }

    private Activity getActivity() {
        return this;
    }

    /**
     * Returns null until initViews has attached the adapter.
     */
    private MessageAdapter getMessageAdapter() {
        return (MessageAdapter) getRecyclerView().getAdapter();
    }

    private void initViews() {
        // The layout must be set before any findViewById call below. The adapter starts empty and
        // reloadMessages fills it on resume.
        setContentView(R.layout.mark_activity);
        ((TextView) findViewById(R.id.textTitle)).setText(R.string.cloud_message);

        findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        RecyclerView recyclerView = getRecyclerView();
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(new MessageAdapter(new ArrayList<CloudMessageData>()));
        deleteAllButton = (SVFloatingActionButton) findViewById(R.id.btnDeleteAll);
        deleteAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The store is cleared first, so reloadMessages reads it back empty and updates
                // the empty state.
                AppService.getInstance().clearCloudMessages();
                reloadMessages();
            }
        });
        // Starts active; the first updateEmptyState call after reloading sets the real state.
        deleteAllButton.setActive(true);
        setLoading(false);
    }

    /**
     * Icon and dialog are chosen from MessagingClient.isConnected at call time, and the click
     * listener is replaced on every call. Connected shows MessagingClient.registrationId;
     * otherwise it shows CloudMessagingHelper.getRegistrationId().
     */
    private void updateProposeButton() {
        AppCompatImageButton button = (AppCompatImageButton) findViewById(R.id.btnPropose);
        button.setVisibility(View.VISIBLE);
        if (MessagingClient.isConnected()) {
            button.setImageResource(R.drawable.ic_cloud_queue_black);
            findViewById(R.id.btnPropose).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogPal.showAlert(getActivity(), getString(R.string.cloud_message_reg_id_connected),
                            MessagingClient.registrationId);
                }
            });
        } else {
            button.setImageResource(R.drawable.ic_cloud_off_black);
            findViewById(R.id.btnPropose).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogPal.showAlert(getActivity(), getString(R.string.cloud_message_reg_id),
                            CloudMessagingHelper.getRegistrationId());
                }
            });
        }
    }

    /**
     * The read from AppService is synchronous, so the spinner is shown only for its duration. A
     * null or empty result leaves the adapter empty.
     */
    private void reloadMessages() {
        setLoading(true);
        getMessageAdapter().clearItems();
        List<CloudMessageData> cloudMessageDatas = AppService.getInstance().getCloudMessages();
        if (cloudMessageDatas != null && cloudMessageDatas.size() > 0) {
            getMessageAdapter().addItems(cloudMessageDatas);
        }
        updateEmptyState();
        setLoading(false);
    }

    @Override
    public void onItemClick(View view, final CloudMessageData message) {
        GeneralUtil.showPopupMenu(getActivity(), view, R.menu.menu_cloud, new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                int id = menuItem.getItemId();
                if (id == R.id.item_delete) {
                    // The index is looked up before the row is removed, so notifyItemRemoved
                    // targets the row the message occupied.
                    int index = getMessageAdapter().getItems().indexOf(message);
                    AppService.getInstance().deleteCloudMessage(message);
                    getMessageAdapter().getItems().remove(index);
                    getMessageAdapter().notifyItemRemoved(index);
                    updateEmptyState();
                }
                // Returning false reports the click as not consumed by this listener.
                return false;
            }
        });
    }

    @Override
    public void onItemAction(View view, final CloudMessageData message, SonGcmData sonGcmData) {
        int index = getMessageAdapter().getItems().indexOf(message);
        // The message object is the one held in the adapter's list, so marking it read changes
        // that row, and notifyItemChanged redraws it.
        message.setRead(true);
        getMessageAdapter().notifyItemChanged(index);

        Intent intent = new Intent(CloudMessageActivity.this, PushedViewActivity.class);
        // The holder's SonGcmData, not the CloudMessageData, is what the pushed view receives.
        intent.putExtra("PARAM_MESSAGE", sonGcmData);
        GeneralUtil.startActivityWithTransition(getActivity(), intent, view);
    }

    public void setLoading(boolean isLoading) {
        // The view update is skipped while the activity is finishing.
        if (!isFinishing())
            findViewById(R.id.progressOnscreen).setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }

    protected AutofitGridRecyclerView getRecyclerView() {
        return (AutofitGridRecyclerView) findViewById(R.id.recycler_view);
    }

    private class MessageAdapter extends RecyclerView.Adapter<BaseHolder> {
        /**
         * The initial list is replaced by the constructor argument, so the adapter works directly
         * on the caller's list.
         */
        protected List<CloudMessageData> items = new ArrayList<CloudMessageData>();

        public MessageAdapter(List<CloudMessageData> items) {
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public void addItems(List<CloudMessageData> items) {
            this.items.addAll(items);
            // Notifies through the adapter attached to the recycler view, which is this instance.
            getMessageAdapter().notifyDataSetChanged();
        }

        // every row is a cloud message row
        @Override
        public int getItemViewType(int position) {
            // A single constant type for every position means all holders come from the same
            // RowViewFactory path, so any holder can be rebound at any position.
            return 441;
        }

        @Override
        public void onBindViewHolder(BaseHolder holder, int position) {
            RowViewFactory.bindViewHolder(holder, items.get(position), null);
        }

        @Override
        public BaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Passing the activity as the listener routes holder clicks to onItemClick and
            // onItemAction.
            return RowViewFactory.createViewHolder(CloudMessageActivity.this, getActivity(), parent, viewType, null);
        }

        public void clearItems() {
            // Notifies only when something was actually removed.
            if (items.size() > 0) {
                items.clear();
                notifyDataSetChanged();
            }
        }

        public List<CloudMessageData> getItems() {
            return items;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Theme and status bar are set before super.onCreate and the layout inflation, so both
        // apply to the inflated views.
        setTheme(R.style.global);
        ThemedActivityHelper.setTranslucentStatus(this);
        super.onCreate(savedInstanceState);
        initViews();
        // Built after the views exist; onResume and onPause depend on it being non-null.
        cloudHelper = new PlayerBarDecorator(this);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        cloudHelper = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Broadcasts are handled only while the activity is resumed.
        GeneralUtil.unregisterSafely(this, receiver);
        cloudHelper.unregisterReceivers();
    }

    @Override
    public void onResume() {
        super.onResume();
        cloudHelper.registerReceivers();
        CloudMessagingHelper.sendRefreshBroadcast();
        // Draws the current state directly rather than waiting for a connect or disconnect
        // broadcast.
        updateProposeButton();
        // Only senders holding the app's receiver permission can reach this receiver.
        registerReceiver(receiver, new IntentFilter("net.melsafen.cloud.MessagingClient.CONNECT"),
                JHubApp.me.getReceiverPermission(),
                null);
        registerReceiver(receiver, new IntentFilter("net.melsafen.cloud.MessagingClient.DISCONNECT"),
                JHubApp.me.getReceiverPermission(),
                null);
        registerReceiver(receiver, new IntentFilter("net.melsafen.jhub.jstore.activity.CloudMessageActivity.UPDATE"),
                JHubApp.me.getReceiverPermission(),
                null);
        // Reloading on every resume picks up messages stored while the activity was paused.
        reloadMessages();
    }

    public class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Connect and disconnect only redraw the button, which reads isConnected itself;
            // update reloads the list. Any other action is ignored.
            switch (intent.getAction()) {
                case "net.melsafen.cloud.MessagingClient.CONNECT":
                case "net.melsafen.cloud.MessagingClient.DISCONNECT":
                    updateProposeButton();
                    break;
                case "net.melsafen.jhub.jstore.activity.CloudMessageActivity.UPDATE":
                    reloadMessages();
                    break;
            }
        }
    }
}
