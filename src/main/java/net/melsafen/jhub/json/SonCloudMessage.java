/*
 * Response holding an id, a type and a message text, read through getters only.
 */
package net.melsafen.jhub.json;

public class SonCloudMessage extends SonSuccess {
    private Long id;
    private String type;
    private String message;

    public Long getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }
}
