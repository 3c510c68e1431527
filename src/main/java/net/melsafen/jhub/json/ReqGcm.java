/*
 * Carries a hostId, regId and ticket on top of ReqClientData's fields, each stored and returned as
 * set, with no checks.
 */
package net.melsafen.jhub.json;

public class ReqGcm extends ReqClientData {

	private Long hostId;

	private String regId;

	private String ticket;

	public Long getHostId() {
		return hostId;
	}

	public String getRegId() {
		return regId;
	}

	public String getTicket() {
		return ticket;
	}

	public void setHostId(Long hostId) {
		this.hostId = hostId;
	}

	public void setRegId(String regId) {
		this.regId = regId;
	}

	public void setTicket(String ticket) {
		this.ticket = ticket;
	}

}
