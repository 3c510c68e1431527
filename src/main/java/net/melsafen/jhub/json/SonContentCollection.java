/*
 * Response describing a content collection by id, type and title.
 */
package net.melsafen.jhub.json;

public class SonContentCollection extends SonSuccess {
    private Long id;
    private String type;
    private String title;

    public SonContentCollection() {
    }

    /**
     * Sets only id and title; type stays null with this constructor.
     */
    public SonContentCollection(Long id, String title) {
        this.id = id;
        this.title = title;
    }

    public Long getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }
}
