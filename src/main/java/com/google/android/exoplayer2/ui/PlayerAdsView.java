/*
 * Shows timed image ads over a video player. setAds files each ad under a random start second from
 * 0 to 29 and starts a tick that runs once per second. Each tick compares the player's value in
 * seconds with the smallest pending key, and when that key is due it loads the ad, marks it active
 * and schedules it. Scheduling posts runnables on this view's queue: the ad shows 500 ms later
 * unless the controller is visible, the close button appears after 5 s, and the ad hides itself
 * after 30 s. Controller visibility changes hide or reshow the ad, and detaching cancels every
 * callback.
 */
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import b.b.a.a.a0;

import app.log.LoggerFactory;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;

import net.melsafen.jhub.R;
import net.melsafen.jhub.json.SonAds;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.views.StretchAdsImageView;

public class PlayerAdsView extends FrameLayout {

  static {
    LoggerFactory.getInstance().getLogger("PlayerAdsView");
    b.b.a.a.o.a("goog.exo.ui");
  }

  public interface VisibilityListener {

    void onVisibilityChanged(int visibility);
  }

  public interface CloseListener {
    void onClose();
  }

  protected StretchAdsImageView adsImageView;

  /**
   * Keys are start seconds in ascending order, so the first key is always the next ad due. A
   * duplicate key replaces the ad stored earlier.
   */
  private TreeMap<Integer, SonAds> pendingAds = new TreeMap<>();
  /**
   * The ad last loaded, which the cardSelector click handler passes to openAdLink; it is null
   * until the first ad fires.
   */
  private SonAds currentAds;

  private final Runnable adsTickRunnable =
      new Runnable() {
        @Override
        public void run() {
          try {
            long playedSeconds = Math.abs(player.u() / 1000);
            // A TreeMap's key set iterates in ascending order, so index 0 is the smallest key.
            // With keys {7, 22} and a played time of 9 s, key 7 fires now and key 22 waits. With
            // no keys left, this line throws and the catch ends the tick.
            Integer sec = (Integer) pendingAds.keySet().toArray()[0];
            if (playedSeconds >= sec) {
              currentAds = pendingAds.get(sec);
              adsImageView.loadAd(currentAds.getId());
              setActive(true);
              // This must follow setActive(true), because scheduleAds reads the active flag and
              // would call hideAds instead.
              scheduleAds();
              pendingAds.remove(sec);
            }
          } catch (Exception e) {
            // Any exception ends the loop without reposting, including an empty map or a player
            // that was never set. Only another setAds call restarts it.
            removeCallbacks(adsTickRunnable);
            return;
          }
          postDelayed(adsTickRunnable, 1000);
        }
      };

  private final Runnable showAdsRunnable =
      new Runnable() {
        @Override
        public void run() {
          // Polls every 500 ms while the controller is visible, so the ad never appears on top of
          // it.
          if (isControllerShowing()) {
            postDelayed(showAdsRunnable, 500);
            return;
          }
          // If the ad is already visible or no longer active, the run ends without reposting.
          if (!isVisible() && isActive()) {
            setVisibility(VISIBLE);
            postDelayed(showCloseButtonRunnable, 5000);
            postDelayed(hideAdsRunnable, 30 * 1000);
            if (visibilityListener != null) {
              visibilityListener.onVisibilityChanged(getVisibility());
            }
          }
        }
      };

  private final Runnable showCloseButtonRunnable =
      new Runnable() {
        @Override
        public void run() {
          // Guards against the timer firing after the ad was closed, deactivated or hidden by the
          // controller.
          if (isVisible() && isActive()) {
            closeButton.setVisibility(VISIBLE);
          }
        }
      };

  private final Runnable hideAdsRunnable =
      new Runnable() {
        @Override
        public void run() {
          if (isVisible() && isActive()) {
            // Clearing the flag first stops the controller listener from showing the ad again
            // later.
            setActive(false);
            hideAds();
          }
        }
      };

  private VisibilityListener visibilityListener;
  private CloseListener playerListener;

  private View closeButton;

  private a0 player;

  private boolean active;

  private PlayerControlView controller;

  public PlayerAdsView(
      final Context context,
      AttributeSet attrs,
      int defStyleAttr,
      AttributeSet playbackAttrs) {
    super(context, attrs, defStyleAttr);
    // Default layout, replaced by attribute index 0 of the PlayerAdsView styleable when
    // playbackAttrs supplies it.
    int controllerLayoutId = R.layout.empty_control_view;
    if (playbackAttrs != null) {
      TypedArray a =
          context.getTheme().obtainStyledAttributes(playbackAttrs, R.styleable.PlayerAdsView, 0, 0);
      try {
        controllerLayoutId = a.getResourceId(0,
            controllerLayoutId);
      } finally {
        a.recycle();
      }
    }

    // The layout is inflated into this view, so the lookups below find its children. close_btn and
    // adsImageview must exist because both are dereferenced.
    LayoutInflater.from(context).inflate(controllerLayoutId, this);
    setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);

    View selectorView = findViewById(R.id.cardSelector);
    if (selectorView != null) {
      selectorView.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          GeneralUtil.openAdLink(context, currentAds, false);
        }
      });
    }
    closeButton = findViewById(R.id.close_btn);
    closeButton.setVisibility(GONE);
    if (closeButton != null) {
      closeButton.setOnClickListener(
          new OnClickListener() {
            @Override
            public void onClick(View v) {
              // Closing notifies the listener, cancels the auto-hide and clears the active flag,
              // so hiding the controller won't bring the ad back.
              if (playerListener != null) {
                playerListener.onClose();
              }
              removeCallbacks(hideAdsRunnable);
              setActive(false);
              hideAds();
            }
          });
    }
    adsImageView = findViewById(R.id.adsImageview);
    adsImageView.setMaxHeight(0);
    // Limits the image to the screen width minus 24 dp; onConfigurationChanged recomputes this
    // limit.
    adsImageView.setMaxWidth(getContext().getResources().getDisplayMetrics().widthPixels - GeneralUtil.dpToPx(24));
    setActive(false);
  }

  /**
   * Cancels the three display timers but not the tick, so pending ads can still fire later. The
   * listener hears only about a real change from visible to GONE.
   */
  public void hideAds() {
    removeCallbacks(showAdsRunnable);
    removeCallbacks(showCloseButtonRunnable);
    removeCallbacks(hideAdsRunnable);

    if (isVisible()) {
      setVisibility(GONE);
      closeButton.setVisibility(GONE);
      if (visibilityListener != null) {
        visibilityListener.onVisibilityChanged(getVisibility());
      }
    }
  }

  public boolean isActive() {
    return active;
  }

  /**
   * This is false until setController is called.
   */
  public boolean isControllerShowing() {
    return controller != null && controller.getVisibility() == VISIBLE;
  }

  public boolean isVisible() {
    return getVisibility() == VISIBLE;
  }

  /**
   * Clearing all three timers lets a new ad restart its 5 s and 30 s countdown. If already visible
   * and active, the 5 s and 30 s timers are restarted directly.
   */
  public void scheduleAds() {
    removeCallbacks(showAdsRunnable);
    removeCallbacks(showCloseButtonRunnable);
    removeCallbacks(hideAdsRunnable);
    if (!isVisible() && isActive()) {
      postDelayed(showAdsRunnable, 500);
    } else if (isActive()) {
      postDelayed(showCloseButtonRunnable, 5000);
      postDelayed(hideAdsRunnable, 30 * 1000);
    } else if (!isActive()) {
      hideAds();
    }
  }

  @Override
  public void onAttachedToWindow() {
    super.onAttachedToWindow();
  }

  @Override
  protected void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    // Landscape places the container at the top with half the screen width, so a 1920 px wide
    // screen gives 960 px, and the image limit becomes 960 minus 24 dp in pixels.
    if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
      params.gravity = Gravity.TOP;
      params.width = getContext().getResources().getDisplayMetrics().widthPixels / 2;
    } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
      params.gravity = Gravity.BOTTOM;
      params.width = getContext().getResources().getDisplayMetrics().widthPixels;
    }
    adsImageView.setMaxWidth(params.width - GeneralUtil.dpToPx(24));
    findViewById(R.id.ads_ln).setLayoutParams(params);
  }

  @Override
  public void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // The tick is cancelled too, so pending ads don't resume after the view is attached again
    // unless setAds is called.
    removeCallbacks(adsTickRunnable);
    removeCallbacks(showAdsRunnable);
    removeCallbacks(showCloseButtonRunnable);
    removeCallbacks(hideAdsRunnable);
  }

  public void setActive(boolean active) {
    this.active = active;
  }

  public void setAds(List<SonAds> adsList) {
    if (adsList != null && adsList.size() > 0) {
      for (SonAds ads : adsList) {
        Random random = new Random();
        // Each ad gets a start second from 0 to 29. Three ads that draw 4, 17 and 4 leave two
        // entries.
        pendingAds.put(random.nextInt(30), ads);
      }
    }
    // The tick starts even for a null or empty list; with no entries, its first run stops itself.
    postDelayed(adsTickRunnable, 1000);
  }

  public void setController(PlayerControlView controller) {
    this.controller = controller;
    // A shown controller always hides the ad. When the controller hides, an active ad that was
    // hidden becomes visible again and restarts its timers. An inactive ad stays GONE.
    controller.setVisibilityListener(
        new PlayerControlView.VisibilityListener() {
          @Override
          public void onVisibilityChange(int visibility) {
            if (visibility == VISIBLE) {
              // This hides the ad without clearing the active flag or the timers. A 30 s timer
              // that fires meanwhile finds it hidden and does nothing, and the timers restart when
              // the controller hides.
              setVisibility(GONE);
            } else {
              if (isVisible() || !isActive()) {
                if (isActive()) {
                  return;
                }
                setVisibility(GONE);
              } else {
                setVisibility(VISIBLE);
                removeCallbacks(showCloseButtonRunnable);
                removeCallbacks(hideAdsRunnable);
                postDelayed(showCloseButtonRunnable, 5000);
                postDelayed(hideAdsRunnable, 30 * 1000);
              }
            }
          }
        });
  }

  /**
   * Ticks need this player; until it is set, the first tick throws and stops.
   */
  public void setPlayer(a0 player) {
    this.player = player;
  }

  public void setPlayerListener(CloseListener eventListener) {
    this.playerListener = eventListener;
  }

  public void setVisibilityListener(VisibilityListener listener) {
    this.visibilityListener = listener;
  }
}
