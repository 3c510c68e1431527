/*
 * Shows the wiki list of another user's profile by reusing WikiesProfileFragment and changing only
 * the query. The profile id travels in the arguments, is read in onCreate and is sent by
 * OtherProfileWikiTask, which loadData starts in place of the parent's task. It has its own empty
 * message and sends a ticket only for a signed-in account.
 */
package net.melsafen.jhub.jstore.fragment;

import android.os.Bundle;

import app.track.TrackedName;
import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonWikiList;
import net.melsafen.jhub.jstore.activity.ProfileSlidingTabsActivity;
import net.melsafen.jhub.service.ApiService;
import net.melsafen.jhub.util.AccountUtil;

@TrackedName(value = "WikiesOtherProfile")
public class WikiesOtherProfileFragment extends WikiesProfileFragment {

    protected long profileId;

    public static WikiesOtherProfileFragment newInstance(int position, long profileId) {
        Bundle args = BaseFragment.createArguments(position);
        args.putLong("profileId", profileId);

        WikiesOtherProfileFragment fragment = new WikiesOtherProfileFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read before calling super.onCreate, so profileId is set by the time the base class's
        // onCreate runs; newInstance always supplies the arguments.
        profileId = getArguments().getLong("profileId");
        super.onCreate(savedInstanceState);
    }

    @Override
    protected String getEmptyMessage() {
        return getString(R.string.no_wiki_by_user);
    }

    protected class OtherProfileWikiTask extends WikiTask {
        @Override
        protected SonWikiList doInBackground(Void... voids) {
            // Same request as the parent task, except that the profile id is sent where the parent
            // passes null.
            return ApiService.getInstance().getWikiList(getUserName(), profileId, getPageAdapter().getPageSize(),
                    getPageAdapter().getPage());
        }
    }

    @Override
    public void loadData() {
        if (!isAttached()) {
            return;
        }

        showRetryStrip(false, null);
        // Cancels any task still running, so at most one page load is in flight through
        // pageLoadTask.
        if (pageLoadTask != null) {
            pageLoadTask.cancel(true);
        }
        pageLoadTask = new OtherProfileWikiTask();
        pageLoadTask.execute(new Void[0]);
    }

    @Override
    protected String getUserName() {
        // Returns the host activity's ticket only when an account exists and the fragment is
        // attached; otherwise null is sent.
        if (AccountUtil.getAccount() != null && isAttached()) {
            return ((ProfileSlidingTabsActivity) getActivity()).getTicket();
        } else {
            return null;
        }
    }
}
