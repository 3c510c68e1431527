/*
 * Holds an Integer answer with the flwId and flwgProfileId it refers to. Values pass through
 * unchanged, and ReqGeneric's constructor adds the market version and port.
 */
package net.melsafen.jhub.json;

public class ReqFollow extends ReqGeneric {

	private Integer answer;

	private Long flwId;

	private Long flwgProfileId;

	public Integer getAnswer() {
		return answer;
	}

	public Long getFlwId() {
		return flwId;
	}

	public Long getFlwgProfileId() {
		return flwgProfileId;
	}

	public void setAnswer(Integer answer) {
		this.answer = answer;
	}

	public void setFlwId(Long flwId) {
		this.flwId = flwId;
	}

	public void setFlwgProfileId(Long flwgProfileId) {
		this.flwgProfileId = flwgProfileId;
	}

}
