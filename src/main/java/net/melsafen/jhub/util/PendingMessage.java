/*
 * Wraps a received SonMessage for local handling by copying its fields and parsing its JSON
 * message text into a SonMessageBody. Body and text are kept in step: setBody writes the body back
 * as JSON into the message, and reloadBody parses the message again. Added fields carry a delivery
 * state, a response code and a completion callback.
 */
package net.melsafen.jhub.util;

import com.google.gson.JsonSyntaxException;

import net.melsafen.jhub.json.SonMessage;
import net.melsafen.jhub.json.SonMessageBody;
import net.melsafen.jhub.service.JSonService;

public class PendingMessage extends SonMessage {

    public PendingMessage() {

    }

    /**
     * Malformed JSON gives an empty body instead of an exception; only JsonSyntaxException is
     * caught.
     */
    public PendingMessage(SonMessage sonMessage) {
        setType(sonMessage.getType());
        setRegId(sonMessage.getRegId());
        setAckPeriod(sonMessage.getAckPeriod());
        setMsgId(sonMessage.getMsgId());
        setUspId(sonMessage.getUspId());
        setUserName(sonMessage.getUserName());
        setXp(sonMessage.getXp());
        setMessage(sonMessage.getMessage());
        setTime(sonMessage.getTime());

        try {
            this.body = JSonService.getGson().fromJson(sonMessage.getMessage(), SonMessageBody.class);
        } catch (JsonSyntaxException e) {
            body = new SonMessageBody();
        }
    }

    private Runnable callback;
    private MessageState state;
    private Integer responseCode;

    private SonMessageBody body;

    public enum MessageState {
        SEND, SENT, RECEIVED, ERROR
    }

    public SonMessageBody getBody() {
        return body;
    }

    public void setResponseCode(Integer responseCode) {
        this.responseCode = responseCode;
    }

    public void setCallback(Runnable callback) {
        this.callback = callback;
    }

    /**
     * Rewrites the message text from the body, so getMessage and getBody stay in agreement.
     */
    public void setBody(SonMessageBody body) {
        this.body = body;
        setMessage(JSonService.getGson().toJson(body));
    }

    public void setState(MessageState state) {
        this.state = state;
    }

    public Integer getResponseCode() {
        return responseCode;
    }

    public Runnable getCallback() {
        return callback;
    }

    /**
     * Reverse of setBody, for use after the message text has changed; it has the same empty-body
     * fallback.
     */
    public void reloadBody() {
        try {
            this.body = JSonService.getGson().fromJson(getMessage(), SonMessageBody.class);
        } catch (JsonSyntaxException e) {
            body = new SonMessageBody();
        }

    }

    public MessageState getState() {
        return state;
    }

}
