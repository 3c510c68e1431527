/*
 * Subclasses implement only handleMessage; onMessage is final, so every text frame passes through
 * the same Gson decoding first.
 */
package net.melsafen.cloud;

import app.log.LoggerFactory;
import app.log.LoggerFactory.TagLogger;

import com.google.gson.Gson;

import java.net.URI;

import net.melsafen.jhub.json.SonMessage;

/**
 * Bridges JSON text and SonMessage on top of WebSocketClient, using one Gson instance per
 * client.
 */
public abstract class MessagingClientBase extends org.java_websocket.client.WebSocketClient {
    protected TagLogger log;
    private Gson gson;

    public MessagingClientBase(URI serverUri, org.java_websocket.drafts.Draft draft) {
        super(serverUri, draft);
        log = LoggerFactory.getInstance().getLogger("MessagingClient");
        gson = new Gson();
    }

    @Override
    public final void onMessage(String message) {
        handleMessage(gson.fromJson(message, SonMessage.class));
    }

    protected abstract void handleMessage(SonMessage message);

    public void sendMessage(SonMessage message) {
        try {
            // Send failures that surface as a RuntimeException, such as sending before the socket
            // is open, are logged and not rethrown, so callers get no error signal.
            super.send(gson.toJson(message));
        } catch (RuntimeException e) {
            log.error("unable to send message", e);
        }
    }
}
