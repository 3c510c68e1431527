/*
 * Response describing a campaign: id, name, message, an asset id and a button's name and intent.
 */
package net.melsafen.jhub.json;

public class SonCampaign extends SonSuccess {
    private Long id;
    private String name;
    private String message;
    private Long assetId;
    private String btnName;
    /**
     * A String, not an Android Intent; this class does not parse it.
     */
    private String btnIntent;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getMessage() {
        return message;
    }

    public Long getAssetId() {
        return assetId;
    }

    public String getBtnName() {
        return btnName;
    }

    public String getBtnIntent() {
        return btnIntent;
    }
}
