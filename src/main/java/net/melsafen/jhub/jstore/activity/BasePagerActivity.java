/*
 * Base for activities that host BaseFragment pages in a ViewPager supplied by the subclass. Its
 * shared page-change listener sends each newly selected position to
 * BaseFragment.updateFragmentContext. When a fragment attaches, onAttachFragment finds the one for
 * the pager's current item, tracks its view and flags it to load on creation.
 */
package net.melsafen.jhub.jstore.activity;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

import net.melsafen.jhub.jstore.fragment.BaseFragment;
import net.melsafen.jhub.jstore.fragment.CollectionFragment;
import app.track.ViewTracker;

public abstract class BasePagerActivity extends FragmentActivity {
	protected ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {
			BaseFragment.updateFragmentContext(getSupportFragmentManager(),position);
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}
	};

	protected abstract ViewPager getViewPager();


	@Override
	public void onAttachFragment(Fragment fragment) {
		// getViewPager can be null before the layout is set, so attachments at that point are
		// ignored.
		if(fragment instanceof BaseFragment && getViewPager() != null) {
			if(((BaseFragment)fragment).getPosition() == getViewPager().getCurrentItem()) {
				// A CollectionFragment is tracked only while the fragment manager still lists no
				// fragments; any other BaseFragment on the current page is always tracked.
				if(!(fragment instanceof CollectionFragment) || getSupportFragmentManager().getFragments().size() == 0) {
					ViewTracker.trackView(fragment.getContext(), fragment);
				}
				// Requires the fragment to carry an arguments Bundle; without one this line throws
				// a NullPointerException.
				fragment.getArguments().putBoolean("FRAGMENT_LOAD_ON_CREATION", true);
			}
		}
	}
}
