/*
 * Runs one WebSocket messaging session: MessagingClientBase decodes each incoming frame, and
 * handleMessage reacts to its type by replying over the socket or sending an app broadcast.
 * Connection state and the registration id are static fields shared by all instances, so the
 * constructor resets them and isConnected can be asked from anywhere, including AuthTask. onOpen
 * and onClose switch that state and broadcast CONNECT or DISCONNECT. An ack period from the server
 * leaves as a TIMER broadcast, and the receiver of that broadcast later calls sendAck.
 */
package net.melsafen.cloud;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.util.List;

import net.melsafen.jhub.json.SonMessage;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.service.ApiService;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.BroadcastHandler;
import net.melsafen.jhub.util.CloudMessagingHelper;
import net.melsafen.jhub.util.SonSuccessTask;

public class MessagingClient extends MessagingClientBase {

    /**
     * Static and volatile so socket callbacks, the ack timer and AuthTask on other threads all
     * read the latest value.
     */
    private static volatile ConnectionState state;
    public static String registrationId = null;

    public MessagingClient(URI serverUri, org.java_websocket.drafts.Draft draft) {
        super(serverUri, draft);
        state = ConnectionState.DISCONNECTED;
        registrationId = null;
    }

    public static boolean isConnected() {
        return ConnectionState.CONNECTED.equals(state);
    }

    private void startAuthTask() {
        new AuthTask().execute();
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        // Any close not preceded by shutdownClient, local or remote, drops back to DISCONNECTED
        // and clears the registration id, which only a later AUTH message sets again.
        if (!ConnectionState.SHUTDOWN.equals(state)) {
            state = ConnectionState.DISCONNECTED;
            registrationId = null;

            if (!ConnectionState.SHUTDOWN.equals(state))
                BroadcastHandler.sendBroadcast("net.melsafen.cloud.MessagingClient.DISCONNECT");
        }
    }

    @Override
    public void onOpen(ServerHandshake serverHandshake) {
        state = ConnectionState.CONNECTED;
        BroadcastHandler.sendBroadcast("net.melsafen.cloud.MessagingClient.CONNECT");
    }

    @Override
    public void onError(Exception e) {
        log.warn("Connection got error ", e);
    }

    @Override
    protected void handleMessage(SonMessage message) {
        SonMessage msg;
        // A reply is built per type and sent once at the end; branches that only broadcast, or
        // ignore the type, return early. ACK is answered with ACKB.
        if (SonMessage.Type.ACK.equals(message.getType())) {
            msg = new SonMessage(SonMessage.Type.ACKB);
        } else if (SonMessage.Type.AUTH.equals(message.getType())) {
            // Without a registration id, registration is started asynchronously and nothing is
            // sent for this AUTH, so an answer needs a later AUTH once registration has finished.
            if (CloudMessagingHelper.getRegistrationId() == null) {
                CloudMessagingHelper.registerAsync();
                return;
            }
            msg = new SonMessage();
            msg.setType(SonMessage.Type.AUTH);
            registrationId = CloudMessagingHelper.getRegistrationId();
            msg.setRegId(registrationId);
        } else if (SonMessage.Type.RACK.equals(message.getType())) {
            // A missing period, or one of 1000 ms or less, is ignored; 30000 is passed on, and the
            // service's TimerReceiver then sends an ACK every 30 s.
            if (message.getAckPeriod() != null && message.getAckPeriod() > 1000) {
                Bundle extras = new Bundle();
                extras.putLong("ackPeriod", message.getAckPeriod());
                BroadcastHandler.sendBroadcastWithExtras("net.melsafen.cloud.MessagingClient.TIMER", extras);
            }
            return;
        } else if (SonMessage.Type.CHECK.equals(message.getType())) {
            CloudMessagingHelper.sendRefreshBroadcast();
            return;
        } else if (SonMessage.Type.CHAT.equals(message.getType())) {
            Bundle myExtras = new Bundle();
            myExtras.putSerializable("message", message);
            // Ordered so receivers can mark the message as handled in the shared result extras;
            // this final receiver runs after them and starts AuthTask if none set Received to
            // true.
            BroadcastHandler.sendOrderedBroadcast("net.melsafen.cloud.MessagingClient.EVENT_MESSAGE", myExtras, new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Bundle resultExtras = getResultExtras(true);
                    boolean received = resultExtras.getBoolean("Received", false);
                    if (!received) {
                        log.debug("Chat message not received by any receiver");
                        startAuthTask();
                    }
                }
            });
            return;
        } else
            return;

        sendMessage(msg);
    }

    public void sendAck() {
        // Timer ticks that arrive after a close or a shutdown are dropped here.
        if (ConnectionState.CONNECTED.equals(state)) {
            SonMessage message = new SonMessage();
            message.setType(SonMessage.Type.ACK);
            sendMessage(message);
        }
    }

    public void shutdownClient() {
        // SHUTDOWN is set before super.close(), so the onClose path sees it and skips
        // the DISCONNECT broadcast.
        state = ConnectionState.SHUTDOWN;
        registrationId = null;
        super.close();
    }

    private enum ConnectionState {
        DISCONNECTED,
        CONNECTED,
        SHUTDOWN
    }

    /**
     * Its result callbacks are empty, so only the server call made in doInBackground has an
     * effect.
     */
    private class AuthTask extends SonSuccessTask<Void, Void, SonSuccess> {
        @Override
        protected void onSuccess(SonSuccess result) {
        }

        @Override
        protected void onFailure(SonSuccess result) {
        }

        @Override
        protected void onWarnings(List<String> warnings) {
        }

        @Override
        protected SonSuccess doInBackground(Void... params) {
            String authToken = AccountUtil.getAuthToken();
            // Calls the server only when connected and an AUTH reply has stored a registration id;
            // otherwise it returns a SonSuccess with one error code for not connected and another
            // for connected without an id.
            if (MessagingClient.isConnected() && registrationId != null)
                return ApiService.getInstance().changePassword(authToken, registrationId);
            else if (!MessagingClient.isConnected()) {
                SonSuccess sonSuccess = new SonSuccess();
                sonSuccess.setErrorCode(1234);
                return sonSuccess;
            } else {
                SonSuccess sonSuccess = new SonSuccess();
                sonSuccess.setErrorCode(1235);
                return sonSuccess;
            }
        }
    }
}
