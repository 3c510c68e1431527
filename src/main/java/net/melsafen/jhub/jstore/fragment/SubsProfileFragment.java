/*
 * Lists the user's subscriptions as a paged list, reusing the paging, display and empty handling
 * of BoughtProfileFragment. It changes only the empty message and the task that loads data:
 * SubsLoadTask asks the API for the list page of the profile token, sized and numbered by the page
 * adapter.
 */
package net.melsafen.jhub.jstore.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import app.track.TrackedName;
import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonList;
import net.melsafen.jhub.service.ApiService;

@TrackedName("SubsProfile")
public class SubsProfileFragment extends BoughtProfileFragment {

    public static Fragment newInstance(int position) {
        SubsProfileFragment f = new SubsProfileFragment();
        Bundle bundle = BaseFragment.createArguments(position);
        f.setArguments(bundle);
        return f;
    }

    @Override
    protected String getEmptyMessage() {
        return getString(R.string.no_item_subs);
    }

    /**
     * Replaces any running page task so that only one subscription page request runs at a time.
     */
    @Override
    public void loadData() {
        if (!isAttached()) return;
        showRetryStrip(false, null);
        if (pageLoadTask != null) {
            pageLoadTask.cancel(true);
        }
        pageLoadTask = new SubsLoadTask();
        pageLoadTask.execute();
    }

    protected class SubsLoadTask extends BoughtListLoadTask {

        @Override
        protected SonList doInBackground(Void... voids) {
            // The list comes from the profile token with the page adapter's current size and page
            // number; the result is handled as in BoughtListLoadTask.
            return ApiService.getInstance()
                    .getListPage(getProfileToken(), getPageAdapter().getPageSize(), getPageAdapter().getPage());
        }

    }
}
