/*
 * Holds the data for one movie entry on top of ReqContent's fields. These are its ids, language
 * and author list, the names and formats of its video and thriller files, and its cover and banner
 * file names. It also carries a makeCover flag and a list of quality settings. Every field is
 * stored and returned as given; none is checked or derived here.
 */
package net.melsafen.jhub.json;

import java.util.List;

public class ReqMovie extends ReqContent {

	/**
	 * Keeps the caller's list itself, so changes made to it after setting are seen by later
	 * getAuthors calls.
	 */
	private List<SonAuthor> authors;

	private String bannerFile;

	private String coverFile;

	private String language;

	/**
	 * Boolean object: null means the flag was never set, which is distinct from false.
	 */
	private Boolean makeCover;

	private Long movieId;

	private Long movieUUID;

	/**
	 * Each entry is a ReqMovieQuality holding two index values and a mode; the list itself is kept
	 * by reference.
	 */
	private List<ReqMovieQuality> qualities;

	private String thrillerFile;

	private String thrillerFormat;

	private String videoFile;

	private String videoFormat;

	public List<SonAuthor> getAuthors() {
		return authors;
	}

	public String getBannerFile() {
		return bannerFile;
	}

	public String getCoverFile() {
		return coverFile;
	}

	public String getLanguage() {
		return language;
	}

	public Boolean getMakeCover() {
		return makeCover;
	}

	public Long getMovieId() {
		return movieId;
	}

	public Long getMovieUUID() {
		return movieUUID;
	}

	public List<ReqMovieQuality> getQualities() {
		return qualities;
	}

	public String getThrillerFile() {
		return thrillerFile;
	}

	public String getThrillerFormat() {
		return thrillerFormat;
	}

	public String getVideoFile() {
		return videoFile;
	}

	public String getVideoFormat() {
		return videoFormat;
	}

	public void setAuthors(List<SonAuthor> authors) {
		this.authors = authors;
	}

	public void setBannerFile(String bannerFile) {
		this.bannerFile = bannerFile;
	}

	public void setCoverFile(String coverFile) {
		this.coverFile = coverFile;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public void setMakeCover(Boolean makeCover) {
		this.makeCover = makeCover;
	}

	public void setMovieId(Long movieId) {
		this.movieId = movieId;
	}

	public void setMovieUUID(Long movieUUID) {
		this.movieUUID = movieUUID;
	}

	public void setQualities(List<ReqMovieQuality> qualities) {
		this.qualities = qualities;
	}

	public void setThrillerFile(String thrillerFile) {
		this.thrillerFile = thrillerFile;
	}

	public void setThrillerFormat(String thrillerFormat) {
		this.thrillerFormat = thrillerFormat;
	}

	public void setVideoFile(String videoFile) {
		this.videoFile = videoFile;
	}

	public void setVideoFormat(String videoFormat) {
		this.videoFormat = videoFormat;
	}

}
