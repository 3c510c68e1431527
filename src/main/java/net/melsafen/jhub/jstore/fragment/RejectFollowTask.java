/*
 * Background call for rejecting a follow request: passes the current profile id and the follow's
 * id to ApiService.removeFollower, and FollowTask handles the result.
 */
package net.melsafen.jhub.jstore.fragment;

import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.service.ApiService;

class RejectFollowTask extends BaseFollowFragment.FollowItemActions.FollowTask {
	final BaseFollowFragment.FollowItemActions actions;

	RejectFollowTask(BaseFollowFragment.FollowItemActions actions) {
		// FollowTask is an inner class, so its enclosing FollowItemActions is given explicitly.
		actions.super();
		this.actions = actions;
	}

	@Override
	protected SonSuccess doInBackground(Void... params) {
		return ApiService.getInstance().removeFollower(actions.owner.getCurrentProfileId(),
				actions.follow.getId());
	}

}
