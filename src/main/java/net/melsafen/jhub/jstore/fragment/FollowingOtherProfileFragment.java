/*
 * Lists, page by page from ApiService, the accounts that another user's profile follows. The
 * viewed profile's id arrives in the "profileId" argument. newInstance stores the id, onCreate
 * copies it into userProfileId before the base onCreate runs, and loadData cancels any running
 * task and starts a FollowingOtherProfileTask for the adapter's current page and page size.
 * Tapping an entry opens the followed profile, except when it belongs to the signed-in account.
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

@TrackedName("FollowingOtherProfile")
public class FollowingOtherProfileFragment extends BaseFollowFragment {

    /**
     * Holds 0 until onCreate reads it from the arguments.
     */
    protected long userProfileId;

    private class FollowingOtherProfileTask extends FollowListTask {
        @Override
        protected SonFollowList doInBackground(Void... params) {
            // Sends the viewer's and the viewed profile ids together, so the server can return the
            // viewed user's followings.
            return ApiService.getInstance().getFollowings(getCurrentProfileId(), userProfileId,
                    getPageAdapter().getPage(), getPageAdapter().getPageSize());
        }
    }

    public static FollowingOtherProfileFragment newInstance(int position,
                                                            long userId) {
        Bundle arguments = createArguments(position);
        arguments.putLong("profileId", userId);
        FollowingOtherProfileFragment f = new FollowingOtherProfileFragment();
        f.setArguments(arguments);
        return f;
    }

    @Override
    public void onItemClick(SonFollow sonFollow, View view) {
        // Uses the followed user's name and profile id, the "Flng" fields, rather than the
        // follower fields the followers lists read. With no account, every tap navigates; with
        // one, a matching trimmed name makes the tap do nothing.
        if (AccountUtil.getAccount() == null
                || (AccountUtil.getAccount() != null && !sonFollow
                .getFlngUserName().equals(
                        (AccountUtil.getAccount()).name.trim()))) {
            Intent intent = GeneralUtil.createOtherProfileIntent(
                    this.getActivity(), sonFollow.getFlngProfileId());
            GeneralUtil.startActivityWithTransition(this.getActivity(), intent, view);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the id is set before any base setup runs.
        userProfileId = getArguments().getLong("profileId");
        super.onCreate(savedInstanceState);
    }

    @Override
    protected String getEmptyMessage() {
        return getString(R.string.no_followings_by_user);
    }

    @Override
    public void loadData() {
        if (!isAttached())
            return;

        showRetryStrip(false, null);

        // Only the newest task is left running, so pages from an older request cannot overwrite
        // the new one.
        if (pageLoadTask != null)
            pageLoadTask.cancel(true);

        pageLoadTask = new FollowingOtherProfileTask();
        pageLoadTask.execute();
    }

    @Override
    protected int getFollowItemType() {
        // Row type handed to the base list, distinct from the other follow lists.
        return 446;
    }

}
