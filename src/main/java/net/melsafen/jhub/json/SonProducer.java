/*
 * Response describing a producer: id, type, title, short and full descriptions, a site string and
 * lastPublish.
 */
package net.melsafen.jhub.json;

public class SonProducer extends SonSuccess {
    private Long id;
    private String type;
    private String title;
    private String shortDesc;
    private String description;
    private String site;
    /**
     * A Long with no unit given here; like every field it is null until filled from outside this
     * class.
     */
    private Long lastPublish;

    public Long getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getShortDesc() {
        return shortDesc;
    }

    public String getDescription() {
        return description;
    }

    public String getSite() {
        return site;
    }

    public Long getLastPublish() {
        return lastPublish;
    }
}
