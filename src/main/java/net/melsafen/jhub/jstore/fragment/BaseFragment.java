/*
 * Base for the app's tab fragments: it holds a load task, a loaded-once flag and a lazily made
 * view cache, and offers no-op hooks (load, refresh, reselect, activate) for subclasses. Static
 * helpers walk a FragmentManager's fragments, skip null entries and other fragment types, and call
 * a hook on each or on the one whose FRAGMENT_POSITION argument matches. onDestroyView cancels the
 * load task and releases the cache before the view goes.
 */
package net.melsafen.jhub.jstore.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

import java.util.List;

import app.log.LoggerFactory;
import app.log.LoggerFactory.TagLogger;
import net.melsafen.jhub.R;
import app.track.ViewTracker;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.util.SonSuccessTask;
import net.melsafen.jhub.views.ViewCache;

public abstract class BaseFragment extends Fragment {

	static TagLogger log = LoggerFactory.getInstance().getLogger(
			"BaseFragment");

	protected SonSuccessTask<Object, Void, ? extends SonSuccess> loadTask;

	private boolean loadedOnce = false;

	private ViewCache viewHelper;

	/**
	 * Returns the first BaseFragment whose position equals index, or null when the manager has no
	 * fragment list or none match.
	 */
	public static BaseFragment findByPosition(FragmentManager fm, int index) {
		List<Fragment> flist = fm.getFragments();
		if (flist != null) {
			for (Fragment fragment : flist) {
				if (fragment != null && fragment instanceof BaseFragment) {
					BaseFragment frag = (BaseFragment) fragment;
					if (frag.getPosition() == index)
						return frag;
				}
			}
		}
		return null;
	}

	public static void refreshAll(FragmentManager fm) {
		List<Fragment> flist = fm.getFragments();
		if (flist != null) {
			for (Fragment fragment : flist) {
				if (fragment != null && fragment instanceof BaseFragment) {
					((BaseFragment) fragment).refreshContent();
				}
			}
		}
	}

	public static void loadAll(FragmentManager fm) {
		List<Fragment> flist = fm.getFragments();
		if (flist != null) {
			for (Fragment fragment : flist) {
				if (fragment != null && fragment instanceof BaseFragment) {
					((BaseFragment) fragment).loadContent();
				}
			}
		}
	}

	public static void loadAt(FragmentManager fm, int index) {
		BaseFragment frag = findByPosition(fm, index);
		if (frag != null && frag instanceof BaseFragment)
			frag.loadContent();
	}

	/**
	 * Stores the position under FRAGMENT_POSITION, which getPosition and findByPosition read back.
	 */
	protected static Bundle createArguments(int index) {
		Bundle args = new Bundle();
		args.putInt("FRAGMENT_POSITION", index);
		return args;
	}

	public boolean canLoadMore() {
		return false;
	}

	public boolean isRefreshing() {
		return false;
	}

	public void loadContent() {
	}

	public void refreshContent() {
	}

	/**
	 * -1 when no arguments or no position key were set, so such a fragment never matches a
	 * non-negative index.
	 */
	public int getPosition() {
		if (getArguments() != null
				&& getArguments().containsKey("FRAGMENT_POSITION"))
			return getArguments().getInt("FRAGMENT_POSITION");
		else
			return -1;
	}

	/**
	 * True only with both an activity and a view and the activity not finishing; callers check it
	 * before touching views after background work.
	 */
	public boolean isAttached() {
		return getActivity() != null && getView() != null
				&& !getActivity().isFinishing();
	}

	public boolean isLoaded() {
		return loadedOnce;
	}

	public void markLoaded() {
		loadedOnce = true;
	}

	public void reselect() {
	}

	public void onVisible() {
	}

	/**
	 * Posts r to the UI thread only while attached; otherwise it is dropped with an info log, and
	 * any throwable from posting is logged instead of thrown.
	 */
	public final void runOnUi(Runnable r) {
		Activity activity = getActivity();
		if (isAttached()) {
			try {
				activity.runOnUiThread(r);
			} catch (Throwable t) {
				BaseFragment.log.error("runOnUiThread", t);
			}
		} else {
			BaseFragment.log.info("null activity, cannot post on ui thread");
		}

	}

	/**
	 * Cancels a running load before the view is destroyed and releases cached views before the
	 * superclass tears the view down.
	 */
	@Override
	public void onDestroyView() {
		if (this.loadTask != null) {
			this.loadTask.cancel(true);
		}

		if (viewHelper != null)
			viewHelper.release();

		super.onDestroyView();
	}

	public static void activateAll(FragmentManager fm) {
		List<Fragment> flist = fm.getFragments();
		if (flist != null) {
			for (Fragment fragment : flist) {
				if (fragment != null && fragment instanceof BaseFragment) {
					((BaseFragment) fragment).onActivated();
				}
			}
		}
	}

	public void onActivated() {

	}

	public static void reselectAt(FragmentManager fm, int index) {
		BaseFragment frag = findByPosition(fm, index);
		if (frag != null && frag instanceof BaseFragment)
			frag.reselect();
	}

	public static void updateFragmentContext(FragmentManager fm,
			int index) {
		Fragment frag = findByPosition(fm, index);
		if (frag != null && frag instanceof BaseFragment)
            ViewTracker.trackView(frag.getContext(), frag);
	}

	/**
	 * Showing the retry strip also hides notification_relative when the layout has it; without a
	 * view nothing happens.
	 */
	protected void showRetryStrip(boolean show, SonSuccess retryTask) {
		if (getView() != null) {
			if (show) {
				if (getView().findViewById(R.id.notification_relative) != null) {
					getView().findViewById(R.id.notification_relative)
							.setVisibility(View.GONE);
				}
			}
			GeneralUtil.showRetryStrip(this.getActivity(),
					getView()
							.findViewById(R.id.linRetryStrip),
					show, retryTask);
		}
	}

	/**
	 * Creates the cache on first use; lookups go through the activity rather than this fragment's
	 * view.
	 */
	protected <T extends View> T findViewCached(int viewID) {
		if (viewHelper == null)
			viewHelper = new ViewCache();

		return viewHelper.findView(getActivity(), viewID);
	}
}
