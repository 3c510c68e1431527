/*
 * Holds one API reply: a status code, a list of items of type G, a message, a more-pages flag, a
 * cancellation flag and an account object. hasMore and cancelled are boxed Booleans that stay null
 * until set, so callers must check for null before unboxing them. Every field is set separately
 * after the no-argument constructor.
 */
package net.melsafen.jhub.util;

import java.util.List;

import net.melsafen.jhub.json.SonAccount;

public class ApiResponse<G> {
    private int code;
    private List<G> items;
    private String message;
    private Boolean hasMore;
    private Boolean cancelled;
    private SonAccount account;

    public ApiResponse() {}

    public Boolean getCancelled() {
        return cancelled;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setCancelled(Boolean cancelled) {
        this.cancelled = cancelled;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setItems(List<G> items) {
        this.items = items;
    }

    public void setAccount(SonAccount account) {
        this.account = account;
    }

    public int getCode() {
        return code;
    }

    public void setHasMore(Boolean hasMore) {
        this.hasMore = hasMore;
    }

    public List<G> getItems() {
        return this.items;
    }

    public Boolean getHasMore() {
        return hasMore;
    }

    public String getMessage() {
        return message;
    }

    public SonAccount getAccount() {
        return account;
    }
}
