/*
 * Serializable snapshot of playback: duration, position, offset, label, state, error code, content
 * key, source path, mode and an active flag. state starts as "STATE_STOP", mode as "NORMAL" and
 * active as false.
 */
package net.melsafen.jhub.content.model;

import java.io.Serializable;

public class PlaybackState implements Serializable {

	/**
	 * The Long and Integer fields stay null until set, so readers must handle null before unboxing
	 * them.
	 */
	private Long duration;
	private Long position;
	private Long offset;
	private String label;
	private String state = "STATE_STOP";
	private Integer errorCode;
	private String contentKey;
	private String sourcePath;
	/**
	 * mode and state are free strings, so any value passed to the setters is stored without a
	 * check.
	 */
	private String mode = "NORMAL";
	private boolean active;

	public String getContentKey() {
		return contentKey;
	}

	public Integer getErrorCode() {
		return errorCode;
	}

	public Long getDuration() {
		return duration;
	}

	public Long getOffset() {
		return offset;
	}

	public Long getPosition() {
		return position;
	}

	public String getState() {
		return state;
	}

	public String getLabel() {
		return label;
	}

	public String getSourcePath() {
		return sourcePath;
	}

	public boolean isActive() {
		return active;
	}

	/**
	 * @param active
	 *            the active to set
	 */
	public void setActive(boolean active) {
		this.active = active;
	}

	public void setContentKey(String contentKey) {
		this.contentKey = contentKey;
	}

	public void setDuration(Long duration) {
		this.duration = duration;
	}

	public void setErrorCode(Integer errorCode) {
		this.errorCode = errorCode;
	}

	public void setOffset(Long offset) {
		this.offset = offset;
	}

	public void setPosition(Long position) {
		this.position = position;
	}

	public void setState(String state) {
		this.state = state;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setSourcePath(String sourcePath) {
		this.sourcePath = sourcePath;
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}
}
