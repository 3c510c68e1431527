/*
 * Background call for following back: passes the current profile id and the follow's
 * getFlwrProfileId, not its id, to ApiService.follow, and FollowTask handles the result.
 */
package net.melsafen.jhub.jstore.fragment;

import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.service.ApiService;

class RequestFollowTask extends BaseFollowFragment.FollowItemActions.FollowTask {
	final BaseFollowFragment.FollowItemActions actions;

	RequestFollowTask(BaseFollowFragment.FollowItemActions actions) {
		// FollowTask is an inner class, so its enclosing FollowItemActions is given explicitly.
		actions.super();
		this.actions = actions;
	}

	@Override
	protected SonSuccess doInBackground(Void... params) {
		return ApiService.getInstance().follow(
				actions.owner.getCurrentProfileId(), actions.follow.getFlwrProfileId());
	}

}
