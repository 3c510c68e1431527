/*
 * Holds three Integer values, idxV, idxA and mode. They are filled either all at once by the
 * three-argument constructor or one by one through the setters after the empty constructor.
 */
package net.melsafen.jhub.json;

public class ReqMovieQuality {

	private Integer idxV;
	private Integer idxA;
	private Integer mode;

	public ReqMovieQuality() {
	}

	public ReqMovieQuality(Integer idxV, Integer idxA, Integer mode) {
		super();
		this.idxV = idxV;
		this.idxA = idxA;
		this.mode = mode;
	}

	public Integer getIdxA() {
		return idxA;
	}

	public Integer getIdxV() {
		return idxV;
	}

	public Integer getMode() {
		return mode;
	}

	public void setIdxA(Integer idxA) {
		this.idxA = idxA;
	}

	public void setIdxV(Integer idxV) {
		this.idxV = idxV;
	}

	public void setMode(Integer mode) {
		this.mode = mode;
	}

}
