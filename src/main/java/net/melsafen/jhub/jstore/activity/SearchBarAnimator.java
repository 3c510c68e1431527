/*
 * Runs the opening animation of the search bar owned by a TitleSearchFragment and decides whether
 * a back press is used up by search. revealSearch hides the search controls and plays a circular
 * reveal of the search layout, starting from the given view. When the reveal ends, the controls
 * fade in and the input gets focus with its text selected and the keyboard shown. isSearchEnabled
 * asks the host to close its results first and then the search.
 */
package net.melsafen.jhub.jstore.activity;

import android.app.Activity;
import android.view.View;

import net.melsafen.jhub.jstore.fragment.TitleSearchFragment;
import net.melsafen.jhub.util.CircleRevealAnimator;
import net.melsafen.jhub.util.GeneralUtil;

public class SearchBarAnimator {

  private Activity activity;

  private TitleSearchFragment host;

  public SearchBarAnimator(Activity activity, TitleSearchFragment host) {
    this.activity = activity;
    this.host = host;
  }

  /**
   * With anim true the change goes through GeneralUtil's animation; otherwise it takes effect at
   * once.
   */
  private void setViewVisibility(final View view, final int vis, final boolean anim) {
    if (anim) {
      GeneralUtil.setVisibilityAnimated(view, vis);
    } else {
      view.setVisibility(vis);
    }
  }

  public void revealSearch(View view) {
    host.searchInput.setVisibility(View.GONE);
    host.closeSearchButton.setVisibility(View.GONE);
    host.searchButton.setVisibility(View.GONE);
    host.searchLayout.setVisibility(View.INVISIBLE);
    host.setResultVisible(false);
    host.setSearchVisible(true);

    CircleRevealAnimator circleRevealAnimator =
        new CircleRevealAnimator(host.searchLayout, view, -1, new Runnable() {
          @Override
          public void run() {
            setViewVisibility(host.searchButton, View.VISIBLE, true);
            setViewVisibility(host.closeSearchButton, View.VISIBLE, true);
            setViewVisibility(host.searchInput, View.VISIBLE, true);
            // The fades still run, but focusing and showing the keyboard are skipped once the
            // activity is gone or finishing.
            if (activity == null || activity.isFinishing())
              return;
            activity.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                // Selecting all the existing text means typing replaces the previous query.
                host.searchInput.setSelection(0, host.searchInput.getText().length());
                host.searchInput.requestFocus();
                GeneralUtil.showKeyboard(host.searchInput);
              }
            });
          }
        });
    circleRevealAnimator.start();
  }

  public boolean isSearchEnabled() {
    // Returns true if either call closed something. closeSearch runs only when there were no
    // results to close, so one back press closes only the results.
    if (host.closeResults())
      return true;
    return host.closeSearch();
  }

}
