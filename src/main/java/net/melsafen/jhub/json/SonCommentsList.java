package net.melsafen.jhub.json;

import java.util.List;

/**
 * Holds one part of an item's comments as a JSON object. comments is its only non-deprecated
 * field.
 */
public class SonCommentsList {

	/**
	 * Total number of comments for this item.
	 */
	@Deprecated
	private Integer totalNumber;

	/**
	 * a part of all comments for this item.
	 */
	private List<SonComment> comments;

	public List<SonComment> getComments() {
		return comments;
	}

	@Deprecated
	public Integer getTotalNumber() {
		return totalNumber;
	}

	public void setComments(List<SonComment> comments) {
		this.comments = comments;
	}

	@Deprecated
	public void setTotalNumber(Integer totalNumber) {
		this.totalNumber = totalNumber;
	}
}
