package net.melsafen.cloud;

import app.log.LoggerFactory;
import app.log.LoggerFactory.TagLogger;

import com.google.gson.Gson;

import java.net.URI;

import net.melsafen.jhub.json.SonMessage;

/**
 * Bridges JSON text and SonMessage on top of the a_2 base class, using one Gson instance per
 * client.
 */
public abstract class MessagingClientBase extends e.h.e.a_2 {
    protected TagLogger log;
    private Gson gson;

    public MessagingClientBase(URI serverUri, e.h.f.a_2 draft) {
        super(serverUri, draft);
        log = LoggerFactory.getInstance().getLogger("MessagingClient");
        gson = new Gson();
    }

    /**
     * final, so subclasses only see parsed messages through handleMessage.
     */
    @Override
    public final void a(String message) {
        handleMessage(gson.fromJson(message, SonMessage.class));
    }

    protected abstract void handleMessage(SonMessage message);

    /**
     * Send errors are logged rather than thrown, so timer tasks and message handlers keep running.
     */
    public void sendMessage(SonMessage message) {
        try {
            super.b(gson.toJson(message));
        } catch (RuntimeException e) {
            log.error("unable to send message", e);
        }
    }
}
