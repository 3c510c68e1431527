/*
 * Shows and edits five access levels of a profile (comment, wiki, following, bought, requests),
 * one CustomSpinner each. LoadAccessLevelTask fetches a SonAccessLevel for the host activity's
 * ticket, and bindLevels copies it into the spinners through PermissionForm. A spinner change that
 * differs from the stored level writes into accessLevel and calls collectAndSave. collectAndSave
 * reads the whole form back, validates it and starts SaveAccessLevelTask with a ReqAccessLevel.
 * Loads and saves share the inherited loadTask slot, so starting either cancels whichever task is
 * still held there, and a failed save discards the local values and forces a fresh load.
 */
package net.melsafen.jhub.jstore.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import app.track.TrackedName;
import net.melsafen.jhub.R;
import net.melsafen.jhub.json.ReqAccessLevel;
import net.melsafen.jhub.json.SonAccessLevel;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.jstore.activity.ProfileSlidingTabsActivity;
import net.melsafen.jhub.service.ApiService;
import net.melsafen.jhub.forms.PermissionForm;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.util.SonSuccessTask;
import net.melsafen.jhub.views.ToastUtils;
import net.melsafen.ui.CustomSpinner;
import net.melsafen.ui.SpinnerItem;

@TrackedName("AccessLevel")
public class AccessLevelFragment extends BaseFragment {

    /**
     * Last levels fetched from the server, changed in place by the spinner listeners before each
     * save. Null means nothing is loaded yet, or a failed save has discarded the local values.
     */
    private SonAccessLevel accessLevel;
    /**
     * Passed as the forced flag by reloadIfPending and cleared right after, so it affects only the
     * next reload.
     */
    private boolean loadPending;

    /**
     * The five listeners share one pattern. Events that arrive before any level is loaded are
     * ignored, and a position equal to the stored level sends no request, so only a real change is
     * saved. Positions can be compared with levels because buildPermissionLists gives each item
     * its index as id.
     */
    private CustomSpinner.OnItemSelectedChangeListener commentListener = new CustomSpinner.OnItemSelectedChangeListener() {
        @Override
        public void onItemSelectedChanged(int position) {
            if (accessLevel != null) {
                if (position != accessLevel.getLevelComment()) {
                    accessLevel.setLevelComment(position);
                    collectAndSave();
                }
            }
        }
    };

    private CustomSpinner.OnItemSelectedChangeListener wikiListener = new CustomSpinner.OnItemSelectedChangeListener() {
        @Override
        public void onItemSelectedChanged(int position) {
            if (accessLevel != null) {
                if (position != accessLevel.getLevelWiki()) {
                    accessLevel.setLevelWiki(position);
                    collectAndSave();
                }
            }
        }
    };

    private CustomSpinner.OnItemSelectedChangeListener followListener = new CustomSpinner.OnItemSelectedChangeListener() {
        @Override
        public void onItemSelectedChanged(int position) {
            if (accessLevel != null) {
                if (position != accessLevel.getLevelFollowing()) {
                    accessLevel.setLevelFollowing(position);
                    collectAndSave();
                }
            }
        }
    };

    private CustomSpinner.OnItemSelectedChangeListener buyListener = new CustomSpinner.OnItemSelectedChangeListener() {
        @Override
        public void onItemSelectedChanged(int position) {
            if (accessLevel != null) {
                if (position != accessLevel.getLevelBought()) {
                    accessLevel.setLevelBought(position);
                    collectAndSave();
                }
            }
        }
    };

    private CustomSpinner.OnItemSelectedChangeListener requestListener = new CustomSpinner.OnItemSelectedChangeListener() {
        @Override
        public void onItemSelectedChanged(int position) {
            if (accessLevel != null) {
                if (position != accessLevel.getLevelRequests()) {
                    accessLevel.setLevelRequests(position);
                    collectAndSave();
                }
            }
        }
    };

    /**
     * Hides the retry strip and clears the error first, then returns without a request when a
     * level is held and forced is false. Example: with accessLevel set, forced false only clears
     * the error, while forced true fetches again whenever the fragment is attached.
     */
    private void loadAccessLevel(Boolean forced) {
        if (!isAttached()) {
            return;
        }
        showRetryStrip(false, null);

        setError(null);

        // skip reloading when data is already present unless forced
        if (!forced) {
            if (accessLevel != null) {
                return;
            }
        }

        // loadTask may hold a running load or a running save; it is cancelled before the new task
        // takes the slot.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        loadTask = new LoadAccessLevelTask();
        loadTask.execute();
    }

    /**
     * Shows the message in textError, or hides the view for null. For a message it also scrolls
     * the scroller to the bottom edge of textError, which is read inside the runnable handed to
     * runOnUi.
     */
    private void setError(String error) {
        final TextView textError = (TextView) getView().findViewById(R.id.textError);
        textError.setVisibility(error != null ? View.VISIBLE : View.GONE);
        textError.setText(error == null ? "" : error);
        if (error != null) {
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    ((ScrollView) getView().findViewById(R.id.scroller))
                            .scrollTo(0, textError.getBottom());
                }
            });
        }
    }

    /**
     * Only the first message reaches textError; a null or empty list leaves the current error as
     * it is.
     */
    private void showErrors(List<String> errors) {
        if (errors != null && errors.size() > 0) {
            setError(errors.get(0));
        }
    }

    /**
     * Copies the five permission ids from the form into a ReqAccessLevel, narrowing each Long to
     * int, and runs SaveAccessLevelTask in the shared loadTask slot.
     */
    private void saveAccessLevel(PermissionForm form) {
        if (!isAttached()) {
            return;
        }
        ReqAccessLevel request = new ReqAccessLevel();
        request.setLevelComment(form.getCommentPermissionId().intValue());
        request.setLevelWiki(form.getWikiPermissionId().intValue());
        request.setLevelBought(form.getBuyPermissionId().intValue());
        request.setLevelRequests(form.getRequestPermissionId().intValue());
        request.setLevelFollowing(form.getFollowPermissionId().intValue());

        if (loadTask != null) {
            loadTask.cancel(true);
        }
        loadTask = new SaveAccessLevelTask(request);
        loadTask.execute();
    }

    /**
     * Sends all five levels for the current profile. The request is fixed at construction, so a
     * later spinner change starts a new task rather than editing this one.
     */
    private class SaveAccessLevelTask extends SonSuccessTask<Object, Void, SonSuccess> {
        ReqAccessLevel request;

        SaveAccessLevelTask(ReqAccessLevel request) {
            this.request = request;
        }

        @Override
        protected SonSuccess doInBackground(Object... params) {
            return ApiService.getInstance().setAccessLevel(getProfileId(), request);
        }

        @Override
        protected void onWarnings(List<String> warnings) {

        }

        @Override
        protected void onPreExecute() {
            if (!isAttached()) {
                return;
            }
            setProgressVisible(true);
        }

        @Override
        protected void onFailure(SonSuccess result) {
            if (!isAttached()) {
                return;
            }
            setProgressVisible(false);
            // Drop the unsaved values and fetch the stored level again.
            accessLevel = null;
            loadAccessLevel(true);
            // Set after loadAccessLevel because that call clears textError; in the reverse order
            // the save error would be wiped at once.
            setError(GeneralUtil.getErrorMessage(AccessLevelFragment.this.getActivity(), result));
        }

        /**
         * Only hides the progress view: accessLevel already holds the saved values, written by the
         * listener before the save.
         */
        @Override
        protected void onSuccess(SonSuccess result) {
            if (!isAttached()) {
                return;
            }
            setProgressVisible(false);
        }
    }

    private class LoadAccessLevelTask extends SonSuccessTask<Object, Void, SonAccessLevel> {
        @Override
        protected SonAccessLevel doInBackground(Object... params) {
            SonAccessLevel accessLevel =
                    ApiService.getInstance().getAccessLevel(getProfileId());
            return accessLevel;
        }

        @Override
        protected void onWarnings(List<String> warnings) {

        }

        @Override
        protected void onPreExecute() {
            if (!isAttached()) {
                return;
            }
            setProgressVisible(true);
        }

        @Override
        protected void onFailure(SonAccessLevel result) {
            if (!isAttached()) {
                return;
            }
            setProgressVisible(false);
            log.error("failed getting user profile error code #" + result.getErrorCode());
            // Shows the retry strip. Tapping it hides the strip and calls reloadIfPending.
            showResult(result);
        }

        @Override
        protected void onSuccess(SonAccessLevel result) {
            if (!isAttached()) {
                return;
            }
            setProgressVisible(false);
            // Stored before bindLevels so the listeners compare new selections against the fresh
            // values.
            accessLevel = result;
            bindLevels();
        }
    }

    /**
     * Builds the tab with the arguments BaseFragment.createArguments makes for pos.
     */
    public static Fragment newInstance(int pos) {
        Fragment tabFragment = new AccessLevelFragment();
        tabFragment.setArguments(BaseFragment.createArguments(pos));
        return tabFragment;
    }

    /**
     * With a level loaded, gives each spinner its own item array, selects the stored level in each
     * and reveals the edit panel and scroller. Without one the scroller is made INVISIBLE, so it
     * keeps its layout space.
     */
    private void bindLevels() {
        if (!isAttached()) {
            return;
        }
        View scroller = getView().findViewById(R.id.scroller);
        if (accessLevel != null) {
            PermissionForm formManager = new PermissionForm(getView());

            // A new array per spinner, so the five lists never share SpinnerItem objects.
            formManager.setCommentPermissionList(buildPermissionLists());
            formManager.setWikiPermissionList(buildPermissionLists());
            formManager.setBuyPermissionList(buildPermissionLists());
            formManager.setRequestPermissionList(buildPermissionLists());
            formManager.setFollowPermissionList(buildPermissionLists());

            // The Integer levels become long ids to match SpinnerItem ids. A level of 2 selects
            // the item built from index 2 of the label array.
            formManager.setCommentPermissionId(accessLevel.getLevelComment().longValue());
            formManager.setWikiPermissionId(accessLevel.getLevelWiki().longValue());
            formManager.setBuyPermissionId(accessLevel.getLevelBought().longValue());
            formManager.setRequestPermissionId(accessLevel.getLevelRequests().longValue());
            formManager.setFollowPermissionId(accessLevel.getLevelFollowing().longValue());
            formManager.populateToView();

            getView().findViewById(R.id.linEditPanel).setVisibility(View.VISIBLE);
            scroller.setVisibility(View.VISIBLE);
        } else {
            scroller.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Validation lives in PermissionForm. Any error is shown in textError and toasted one message
     * at a time, and it stops the save, so nothing is sent while the form is invalid.
     */
    private void collectAndSave() {
        if (!isAttached()) {
            return;
        }
        setError(null);
        PermissionForm formManager = new PermissionForm(getView());
        // A fresh PermissionForm over the same view reads the selections back, so the request
        // carries all five spinners, not just the one that changed.
        formManager.populateToBean();
        List<String> errors = formManager.getErrors();
        if (errors != null && errors.size() > 0) {
            showErrors(errors);
            for (String err : errors) {
                ToastUtils.makeText(getActivity(), err, Toast.LENGTH_SHORT).show();
            }
            return;
        }
        saveAccessLevel(formManager);
    }

    /**
     * Builds one SpinnerItem per label in profile_permission_list_label, with the label's index as
     * id. Example: three labels give ids 0, 1 and 2, so a spinner position and its level value are
     * the same number.
     */
    private SpinnerItem[] buildPermissionLists() {
        String[] permissions = getResources().getStringArray(R.array.profile_permission_list_label);
        SpinnerItem[] itemLabels = new SpinnerItem[permissions.length];
        int n = 0;
        for (String permission : permissions) {
            itemLabels[n] = new SpinnerItem();
            itemLabels[n].setId((long) n);
            itemLabels[n].setLabel(permission);
            n++;
        }
        return itemLabels;
    }

    /**
     * Reloads, forced only when loadPending was set, then clears the flag.
     */
    private void reloadIfPending() {
        loadAccessLevel(loadPending);
        loadPending = false;
    }

    /**
     * The strip's click reloads through reloadIfPending, which is not forced unless loadPending is
     * set, so an already held level means no request is made.
     */
    public void showResult(SonSuccess result) {
        showRetryStrip(true, result);
        getView().findViewById(R.id.linRetryStrip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showRetryStrip(false, null);
                reloadIfPending();
            }
        });
    }

    /**
     * Checks getView() so the call does nothing once the view is gone.
     */
    public void setProgressVisible(boolean visible) {
        if (getView() != null) {
            getView().findViewById(R.id.progressOnscreen)
                    .setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Reaches reloadIfPending only when the fragment is attached and its view exists.
     */
    @Override
    public void loadContent() {
        if (!isAttached()) {
            return;
        }
        showRetryStrip(false, null);
        if (getView() != null) {
            reloadIfPending();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.access_profile_fragment, container, false);
    }

    /**
     * Hides the scroller until bindLevels has data and wires the five listeners. It loads at once
     * only when the arguments carry FRAGMENT_LOAD_ON_CREATION as true; otherwise loading waits for
     * a loadContent call.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        getView().findViewById(R.id.scroller).setVisibility(View.INVISIBLE);

        ((CustomSpinner) getView().findViewById(R.id.spinComment)).setItemSelectedChangeListener(
                commentListener);
        ((CustomSpinner) getView().findViewById(R.id.spinWiki)).setItemSelectedChangeListener(
                wikiListener);
        ((CustomSpinner) getView().findViewById(R.id.spinFollow)).setItemSelectedChangeListener(
                followListener);
        ((CustomSpinner) getView().findViewById(R.id.spinBuy)).setItemSelectedChangeListener(
                buyListener);
        ((CustomSpinner) getView().findViewById(R.id.spinRequest)).setItemSelectedChangeListener(
                requestListener);

        setProgressVisible(false);
        final Bundle args = getArguments();
        if (args != null && args.getBoolean("FRAGMENT_LOAD_ON_CREATION")) {
            loadContent();
        }
    }

    /**
     * The profile id is the host activity's ticket, so the host must be a
     * ProfileSlidingTabsActivity. Returns null when the fragment is detached.
     */
    protected String getProfileId() {
        if (!isAttached()) {
            return null;
        }
        return ((ProfileSlidingTabsActivity) getActivity()).getTicket();
    }
}
