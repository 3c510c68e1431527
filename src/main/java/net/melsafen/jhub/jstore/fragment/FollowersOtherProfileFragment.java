/*
 * Lists, page by page from ApiService, the followers of another user's profile, whose id arrives
 * in the "profileId" argument. newInstance stores the id, onCreate copies it into userProfileId
 * before the base onCreate runs, and loadData cancels any running page task and starts a
 * FollowersTask for the adapter's current page and page size. Tapping a follower opens that
 * follower's profile, except when the follower is the signed-in account.
 */
package net.melsafen.jhub.jstore.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.track.TrackedName;
import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonFollow;
import net.melsafen.jhub.json.SonFollowList;
import net.melsafen.jhub.service.ApiService;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.GeneralUtil;

@TrackedName("FollowersOtherProfile")
public class FollowersOtherProfileFragment extends BaseFollowFragment {

    /**
     * Holds 0 until onCreate reads it from the arguments.
     */
    protected long userProfileId;

    private class FollowersTask extends FollowListTask {
        @Override
        protected SonFollowList doInBackground(Void... params) {
            // Sends both the viewer's profile id and the viewed profile id, unlike the own-profile
            // list, which passes null for the second.
            return ApiService.getInstance().getFollowers(getCurrentProfileId(), userProfileId,
                    getPageAdapter().getPage(), getPageAdapter().getPageSize());
        }
    }

    public static FollowersOtherProfileFragment newInstance(int position, long userId) {
        Bundle arguments = createArguments(position);
        arguments.putLong("profileId", userId);
        FollowersOtherProfileFragment f = new FollowersOtherProfileFragment();
        f.setArguments(arguments);
        return f;
    }

    @Override
    public void onItemClick(SonFollow sonFollow, View view) {
        // With no account signed in, every tap opens the profile. Otherwise the follower's user
        // name is compared with the trimmed account name, and tapping your own entry does nothing.
        if (AccountUtil.getAccount() == null
                || (AccountUtil.getAccount() != null && !sonFollow.getFlwrUserName()
                .equals((AccountUtil.getAccount()).name.trim()))) {
            Intent intent = GeneralUtil
                    .createOtherProfileIntent(getActivity(), sonFollow.getFlwrProfileId());
            GeneralUtil.startActivityWithTransition(this.getActivity(), intent, view);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before calling super so that the id is already available when the base onCreate
        // runs.
        userProfileId = getArguments().getLong("profileId");
        super.onCreate(savedInstanceState);
    }

    @Override
    protected String getEmptyMessage() {
        return getString(R.string.no_followers_by_user);
    }

    @Override
    public void loadData() {
        if (!isAttached())
            return;

        showRetryStrip(false, null);

        // Cancelling the previous task leaves only the newest request able to deliver a page.
        if (pageLoadTask != null)
            pageLoadTask.cancel(true);
        pageLoadTask = new FollowersTask();
        pageLoadTask.execute();
    }

    @Override
    protected int getFollowItemType() {
        // Row type handed to the base list. Each of the follow lists shown returns its own value.
        return 447;
    }

}
