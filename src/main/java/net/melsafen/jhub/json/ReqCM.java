/*
 * Pairs a list of cmIds with a regId string, both stored as given. ReqGeneric's constructor
 * supplies the market version and port.
 */
package net.melsafen.jhub.json;

import java.util.List;

public class ReqCM extends ReqGeneric {

	private List<Long> cmIds;

	private String regId;

	public List<Long> getCmIds() {
		return cmIds;
	}

	public String getRegId() {
		return regId;
	}

	public void setCmIds(List<Long> cmIds) {
		this.cmIds = cmIds;
	}

	public void setRegId(String regId) {
		this.regId = regId;
	}

}
