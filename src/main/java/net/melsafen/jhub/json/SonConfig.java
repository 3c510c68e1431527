/*
 * Response holding one named setting with a caption and a value.
 */
package net.melsafen.jhub.json;

public class SonConfig extends SonSuccess {
    private String name;
    private String caption;
    private String value;

    public String getName() {
        return name;
    }

    public String getCaption() {
        return caption;
    }

    public String getValue() {
        return value;
    }

    /**
     * The only setter here, so a caller can replace the value while name and caption stay as
     * filled.
     */
    public void setValue(String value) {
        this.value = value;
    }
}
