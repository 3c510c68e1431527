/*
 * Holds media properties on top of SonSuccess: a file size, whole and float durations, a_ and v_
 * rates and sizes, integer format-code lists and a list of frame strings. Each getter returns its
 * field as stored and each setter replaces it with no checks, so any value never set stays null.
 */
package net.melsafen.jhub.json;

import java.util.List;

public class SonVideo extends SonSuccess {

	private Long fileSize;
	/**
	 * duration and durationf are separate fields; no setter derives one from the other, so they
	 * can disagree or one can be null while the other is set.
	 */
	private Integer duration;
	private Float durationf;
	private Long a_Bitrate;
	private Integer a_Channels;
	private Integer a_SampleRate;
	private Long v_Bitrate;
	private Float v_FrameRate;
	private Integer v_Width;
	private Integer v_Height;
	/**
	 * Setters store the caller's list reference itself, so later changes to that list show through
	 * the getters here.
	 */
	private List<Integer> validAFormats;
	private List<Integer> validVFormats;
	private List<String> frames;

	public Long getA_Bitrate() {
		return a_Bitrate;
	}

	public Integer getA_Channels() {
		return a_Channels;
	}

	public Integer getA_SampleRate() {
		return a_SampleRate;
	}

	public Integer getDuration() {
		return duration;
	}

	public Float getDurationf() {
		return durationf;
	}

	public Long getFileSize() {
		return fileSize;
	}

	public List<String> getFrames() {
		return frames;
	}

	public Long getV_Bitrate() {
		return v_Bitrate;
	}

	public Float getV_FrameRate() {
		return v_FrameRate;
	}

	public Integer getV_Height() {
		return v_Height;
	}

	public Integer getV_Width() {
		return v_Width;
	}

	public List<Integer> getValidAFormats() {
		return validAFormats;
	}

	public List<Integer> getValidVFormats() {
		return validVFormats;
	}

	public void setA_Bitrate(Long a_Bitrate) {
		this.a_Bitrate = a_Bitrate;
	}

	public void setA_Channels(Integer a_Channels) {
		this.a_Channels = a_Channels;
	}

	public void setA_SampleRate(Integer a_SampleRate) {
		this.a_SampleRate = a_SampleRate;
	}

	public void setDuration(Integer duration) {
		this.duration = duration;
	}

	public void setDurationf(Float durationf) {
		this.durationf = durationf;
	}

	public void setFileSize(Long fileSize) {
		this.fileSize = fileSize;
	}

	public void setFrames(List<String> frames) {
		this.frames = frames;
	}

	public void setV_Bitrate(Long v_Bitrate) {
		this.v_Bitrate = v_Bitrate;
	}

	public void setV_FrameRate(Float v_FrameRate) {
		this.v_FrameRate = v_FrameRate;
	}

	public void setV_Height(Integer v_Height) {
		this.v_Height = v_Height;
	}

	public void setV_Width(Integer v_Width) {
		this.v_Width = v_Width;
	}

	public void setValidAFormats(List<Integer> validAFormats) {
		this.validAFormats = validAFormats;
	}

	public void setValidVFormats(List<Integer> validVFormats) {
		this.validVFormats = validVFormats;
	}

}
