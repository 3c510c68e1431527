/*
 * Wraps a nullable list of SonFollow records; getFollows returns the stored list, not a copy.
 */
package net.melsafen.jhub.json;

import java.util.List;

public class SonFollowList extends SonSuccess {

	private List<SonFollow> follows;

	public List<SonFollow> getFollows() {
		return follows;
	}

	public void setFollows(List<SonFollow> follows) {
		this.follows = follows;
	}

}
