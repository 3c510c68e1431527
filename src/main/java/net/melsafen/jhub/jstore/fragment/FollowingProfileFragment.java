/*
 * Lists, page by page, the accounts the signed-in user follows. loadData cancels any running page
 * task and starts a FollowingProfileTask, which asks ApiService for the current profile's
 * followings at the adapter's page and page size, with null for the other-profile id. Tapping an
 * entry opens the followed profile, using the "Flng" profile id, without comparing it to the
 * signed-in account.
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

@TrackedName("FollowingProfile")
public class FollowingProfileFragment extends BaseFollowFragment {

    private class FollowingProfileTask extends FollowListTask {
        @Override
        protected SonFollowList doInBackground(Void... params) {
            return ApiService.getInstance().getFollowings(getCurrentProfileId(), null,
                    getPageAdapter().getPage(), getPageAdapter().getPageSize());
        }
    }

    public static Fragment newInstance(int position) {
        Fragment f = new FollowingProfileFragment();
        f.setArguments(createArguments(position));
        return f;
    }

    @Override
    public void onItemClick(SonFollow sonFollow, View view) {
        Intent intent = GeneralUtil.createOtherProfileIntent(
                this.getActivity(), sonFollow.getFlngProfileId());
        GeneralUtil.startActivityWithTransition(this.getActivity(), intent,
                view);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected String getEmptyMessage() {
        return getString(R.string.no_followings);
    }

    @Override
    public void loadData() {
        // Does nothing while detached, so no request is started without a host.
        if (!isAttached())
            return;

        showRetryStrip(false, null);

        // The previous task is cancelled first, so only one page request is live at a time.
        if (pageLoadTask != null)
            pageLoadTask.cancel(true);
        pageLoadTask = new FollowingProfileTask();
        pageLoadTask.execute();
    }

    @Override
    protected int getFollowItemType() {
        // Row type handed to the base list, distinct from the other follow lists.
        return 444;
    }

}
