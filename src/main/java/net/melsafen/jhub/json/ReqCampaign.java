/*
 * Names a single campaign by its campId, on top of the market fields set by ReqGeneric.
 */
package net.melsafen.jhub.json;

public class ReqCampaign extends ReqGeneric {

	private Long campId;

	public Long getCampId() {
		return campId;
	}

	public void setCampId(Long campId) {
		this.campId = campId;
	}

}
