/*
 * Response holding a name and a title, read through getters only.
 */
package net.melsafen.jhub.json;

public class SonAuthor extends SonSuccess {
    private String name;
    private String title;

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }
}
