/*
 * Lists, page by page, the followers of the signed-in user's own profile. loadData cancels any
 * running page task and starts a FollowersProfileTask, which asks ApiService for the current
 * profile's followers at the adapter's page and page size, with null as the other-profile id.
 * Tapping any follower opens that follower's profile; unlike the other-profile list, there is no
 * check against the signed-in account.
 */
package net.melsafen.jhub.jstore.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import app.track.TrackedName;
import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonFollow;
import net.melsafen.jhub.json.SonFollowList;
import net.melsafen.jhub.service.ApiService;
import net.melsafen.jhub.util.GeneralUtil;

@TrackedName("FollowersProfile")
public class FollowersProfileFragment extends BaseFollowFragment {

    private class FollowersProfileTask extends FollowListTask {
        @Override
        protected SonFollowList doInBackground(Void... params) {
            return ApiService.getInstance().getFollowers(getCurrentProfileId(), null,
                    getPageAdapter().getPage(), getPageAdapter().getPageSize());
        }
    }

    public static Fragment newInstance(int position) {
        Fragment f = new FollowersProfileFragment();
        f.setArguments(createArguments(position));
        return f;
    }

    @Override
    public void onItemClick(SonFollow sonFollow, View view) {
        Intent intent = GeneralUtil.createOtherProfileIntent(
                this.getActivity(), sonFollow.getFlwrProfileId());
        GeneralUtil.startActivityWithTransition(this.getActivity(), intent,
                view);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    protected String getEmptyMessage() {
        return getString(R.string.no_followers);
    }

    @Override
    public void loadData() {
        // Skipped while detached, so no task starts without a host.
        if (!isAttached())
            return;

        showRetryStrip(false, null);

        // The earlier request is cancelled so that a stale page cannot arrive after the new one.
        if (pageLoadTask != null)
            pageLoadTask.cancel(true);

        pageLoadTask = new FollowersProfileTask();
        pageLoadTask.execute();
    }

    @Override
    protected int getFollowItemType() {
        // Row type handed to the base list, distinct from the other follow lists.
        return 445;
    }

}
