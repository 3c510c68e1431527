/*
 * Loads and shows the comments written by another user, reusing the parent's list, adapter, row
 * actions and result processing. newInstance stores the viewed user's id in the arguments,
 * onCreate copies it into profileId, and loadData runs OtherCommentsLoadTask, which differs from
 * the parent's task only in the request it sends.
 */
package net.melsafen.jhub.jstore.fragment;

import android.os.Bundle;

import app.track.TrackedName;

import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonReviewList;
import net.melsafen.jhub.service.ApiService;
import net.melsafen.jhub.util.AccountUtil;

@TrackedName(value = "CommentsOtherProfile")
public class OtherProfileCommentsFragment extends ProfileCommentsFragment {

    public static OtherProfileCommentsFragment newInstance(int sectionNumber, long profileId) {
        Bundle args = BaseFragment.createArguments(sectionNumber);
        args.putLong("profileId", profileId);
        OtherProfileCommentsFragment fragment = new OtherProfileCommentsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    protected long profileId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate, so the field is already set when the superclass's onCreate
        // runs.
        profileId = getArguments().getLong("profileId");
        super.onCreate(savedInstanceState);
    }

    @Override
    protected String getEmptyMessage() {
        return getString(R.string.no_comments_by_user);
    }

    private class OtherCommentsLoadTask extends ReviewsLoadTask {
        @Override
        protected SonReviewList doInBackground(Void... params) {
            // getProfileId() is the host activity's ticket for the viewer and is sent only while
            // an account exists, otherwise null; profileId is the user whose comments are fetched.
            return ApiService.getInstance().getReviewPageByUser(AccountUtil.getAccount() != null ? getProfileId() : null, profileId, getPageAdapter().getPageSize(), getPageAdapter().getPage());
        }
    }

    @Override
    public void loadData() {
        if (!isAttached())
            return;
        showRetryStrip(false, null);
        if (pageLoadTask != null)
            pageLoadTask.cancel(true);
        pageLoadTask = new OtherCommentsLoadTask();
        pageLoadTask.execute(new Void[0]);
    }
}
