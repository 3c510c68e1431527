/*
 * Wraps a list of SonCampaign objects; the setter keeps the given list itself, not a copy.
 */
package net.melsafen.jhub.json;

import java.util.List;

public class SonCampaignList extends SonSuccess {
	private List<SonCampaign> campaigns;

	public List<SonCampaign> getCampaigns() {
		return campaigns;
	}

	public void setCampaigns(List<SonCampaign> campaigns) {
		this.campaigns = campaigns;
	}
}
