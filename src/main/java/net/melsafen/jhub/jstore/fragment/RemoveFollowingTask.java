/*
 * Background call for removing a followed profile: passes the current profile id and the follow's
 * id to ApiService.unfollow, and FollowTask handles the result.
 */
package net.melsafen.jhub.jstore.fragment;

import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.service.ApiService;

class RemoveFollowingTask extends BaseFollowFragment.FollowItemActions.FollowTask {
	final BaseFollowFragment.FollowItemActions actions;

	RemoveFollowingTask(BaseFollowFragment.FollowItemActions actions) {
		// FollowTask is an inner class, so its enclosing FollowItemActions is given explicitly.
		actions.super();
		this.actions = actions;
	}

	@Override
	protected SonSuccess doInBackground(Void... params) {
		return ApiService.getInstance().unfollow(actions.owner.getCurrentProfileId(),
				actions.follow.getId());
	}

}
