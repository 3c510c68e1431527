/*
 * Pairs a track with a play state string, which starts as "STATE_STOP", and a resumed flag.
 */
package net.melsafen.jhub.content.model;

public class PlaybackRequest {

	/**
	 * Set only by the constructor, since there is no setter.
	 */
	private Track track;
	private String state = "STATE_STOP";
	private boolean resumed;

	public PlaybackRequest(Track track, boolean resumed) {
		this.track = track;
		this.resumed = resumed;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public void setResumed(boolean resumed) {
		this.resumed = resumed;
	}

	public Track getTrack() {
		return track;
	}

	public boolean isResumed() {
		return resumed;
	}
}
