package net.melsafen.jhub.json;

import java.util.List;

/**
 * A page of items as the server sends it for a list, a search or a collection, with the list's own header.
 */
public class SonList extends SonSuccess {
    private List<SonItem> items;
    private List<SonItem> extBtns;
    private String listName;
    private Long descAssetId;
    private String descText;
    private Integer textColor;
    private Integer backColor;
    private SonCampaignList campaignList;

    public List<SonItem> getItems() {
        return items;
    }

    public List<SonItem> getExtBtns() {
        return extBtns;
    }

    public String getListName() {
        return listName;
    }

    public Long getDescAssetId() {
        return descAssetId;
    }

    public String getDescText() {
        return descText;
    }

    public Integer getTextColor() {
        return textColor;
    }

    public Integer getBackColor() {
        return backColor;
    }

    public SonCampaignList getCampaignList() {
        return campaignList;
    }
}
