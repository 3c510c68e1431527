/*
 * Serializable value object carrying one download or install state change: the kind of event plus
 * optional position, speed, percent and size figures. Every field is a nullable wrapper, so a
 * sender can leave figures that do not apply to the event unset.
 */
package net.melsafen.jhub.jstore.service;

import net.melsafen.jhub.util.KeepSerializable;

public class InstallStateEvent implements KeepSerializable {

	static final long serialVersionUID = 6564285075129792343L;

	/**
	 * Lifecycle steps a download can report, from start through progress to a final outcome or a
	 * retry.
	 */
	public enum EventKind {
		STARTED, UPDATED, FETCHED, DONE, FAILED, CANCELED, RETRYING, RESCHEDULED;
	}

	private Long cur;
	private EventKind event;
	private Long kbps;
	private Integer progress;
	private Long total;

	public Long getCur() {
		return cur;
	}

	public EventKind getEvent() {
		return event;
	}

	public Long getKbps() {
		return kbps;
	}

	public Integer getProgress() {
		return progress;
	}

	public Long getTotal() {
		return total;
	}

	public void setCur(Long cur) {
		this.cur = cur;
	}

	public void setEvent(EventKind event) {
		this.event = event;
	}

	public void setKbps(Long kbps) {
		this.kbps = kbps;
	}

	public void setProgress(Integer progress) {
		this.progress = progress;
	}

	public void setTotal(Long total) {
		this.total = total;
	}

}
