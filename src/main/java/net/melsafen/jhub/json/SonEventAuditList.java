/*
 * Wraps a nullable list of SonEventAudit records on top of SonSuccess; the getter returns the
 * stored list itself, not a copy.
 */
package net.melsafen.jhub.json;

import java.util.List;

public class SonEventAuditList extends SonSuccess {

	private List<SonEventAudit> eventAudits;

	public List<SonEventAudit> getEventAudits() {
		return eventAudits;
	}

	public void setEventAudits(List<SonEventAudit> eventAudits) {
		this.eventAudits = eventAudits;
	}

}
