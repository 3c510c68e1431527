/*
 * Wraps a list of SonBid objects, held and returned by reference.
 */
package net.melsafen.jhub.json;

import java.util.List;

public class SonBidList extends SonSuccess {
	private List<SonBid> bids;

	public List<SonBid> getBids() {
		return bids;
	}

	public void setBids(List<SonBid> bids) {
		this.bids = bids;
	}
}
