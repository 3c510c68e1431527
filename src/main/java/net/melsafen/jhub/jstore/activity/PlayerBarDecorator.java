/*
 * Drives a mini player bar embedded in the activity's layout under linear_player. It mirrors
 * PlayListService and PlaybackService state and sends control actions to PlaybackService as
 * intents. The constructor looks up the views and attaches the listeners. registerReceivers
 * subscribes to START, PAUSE and STOP broadcasts and must be balanced by unregisterReceivers.
 * Every broadcast and every control click goes through updateControls. It calls
 * refreshPlayer(true) only when the playlist is not stopped and PlaybackService exists and is
 * active. refreshPlayer then shows or hides the bar and syncs the play toggle, texts,
 * previous/next buttons and cover.
 */
package net.melsafen.jhub.jstore.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;

import app.log.LoggerFactory;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.R;
import net.melsafen.jhub.content.model.Cover;
import net.melsafen.jhub.content.model.PlaybackState;
import net.melsafen.jhub.service.MediaService;
import net.melsafen.jhub.service.PlayListService;
import net.melsafen.jhub.service.PlaybackService;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.views.PlayStopSwitchButton;
import net.melsafen.jhub.views.ToastUtils;

public class PlayerBarDecorator {

  private static LoggerFactory.TagLogger log = LoggerFactory.getInstance()
      .getLogger("PlayerActivityDecorator");
  private Activity activity;

  /**
   * Created once in the constructor so that the same instances can later be unregistered.
   */
  private BroadcastReceiver startReceiver;
  private BroadcastReceiver pauseReceiver;
  private BroadcastReceiver stopReceiver;

  private View playerView;
  private AppCompatImageView coverView;
  private TextView titleView;
  private TextView albumView;
  private PlayStopSwitchButton playButton;
  private AppCompatImageView previewButton;
  private AppCompatImageView nextButton;

  /**
   * Used for START and PAUSE; each broadcast just triggers a full refresh.
   */
  private class PlayerActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      log.debug("action: " + intent.getAction());
      updateControls();
    }

  }

  private class RemoveNotifyReceiver extends PlayerActionReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      // The refresh runs first and may show the bar; hiding afterwards keeps the bar hidden when
      // REMOVE_NOTIFY is set.
      super.onReceive(context, intent);
      if (intent.getBooleanExtra("net.melsafen.jhub.jmediahub.REMOVE_NOTIFY", false))
        setPlayerVisibility(View.GONE);
    }
  }

  private class ControlsClickListener implements View.OnClickListener {

    @Override
    public void onClick(View v) {
      // Only a null current state stops the click. If the playlist is unavailable but a state
      // exists, ensurePlayable shows its toast and the intent is still sent.
      PlaybackState playbackState = PlayListService.getInstance().getCurrentState();
      if (!ensurePlayable()) {
        if (playbackState == null) {
          return;
        }
      }

      if (v.equals(previewButton)) {
        Intent intent = new Intent(activity, PlaybackService.class);
        intent.setAction("net.melsafen.jhub.jmediahub.PLAYPREVIOUS");
        activity.startService(intent);
      } else if (v.equals(playButton)) {
        // Toggling first means the new checked state picks the action: unchecked becomes checked
        // and sends PLAY_SINGLE, and checked becomes unchecked and sends PLAY_ENTRY.
        playButton.toggle();
        Intent intent = new Intent(activity, PlaybackService.class);
        if (playButton.isChecked()) {
          intent.setAction("net.melsafen.jhub.jmediahub.PLAY_SINGLE");
        } else {
          intent.setAction("net.melsafen.jhub.jmediahub.PLAY_ENTRY");
        }
        activity.startService(intent);
      } else if (v.equals(nextButton)) {
        Intent intent = new Intent(activity, PlaybackService.class);
        intent.setAction("net.melsafen.jhub.jmediahub.PLAYNEXT");
        activity.startService(intent);
      }

      // startService is asynchronous, so this refresh may still see the old state; later
      // broadcasts go through updateControls again.
      updateControls();
    }
  }

  private synchronized void updateTexts(String title, String album) {
    // Texts are set only when they change; an album change also calls resetCover.
    if (!titleView.getText().equals(title)) {
      titleView.setText(title);
    }

    if (!albumView.getText().equals(album)) {
      albumView.setText(album);
      resetCover();
    }
  }

  /**
   * With updateCover false, or with no current state, the bar is hidden and every control cleared.
   * Any exception is logged at debug level and swallowed, so the bar can be left partly updated.
   */
  private synchronized void refreshPlayer(boolean updateCover) {
    try {
      PlayListService pService = PlayListService.getInstance();
      PlaybackState state = pService.getCurrentState();

      // This enabling can be overridden below, where the no-state branch always disables the play
      // button.
      if (PlayListService.getInstance().isAvailable()) {
        playButton.setEnabled(true);
      } else {
        playButton.setEnabled(false);
      }

      if (updateCover && state != null) {
        setPlayerVisibility(View.VISIBLE);
        // The checked state changes only when it differs from the service, so the switch is not
        // reset when nothing changed.
        boolean isPlaying = PlaybackService.getInstance().isPlaying();
        if (isPlaying && !playButton.isChecked()) {
          playButton.setChecked(true);
        } else if (!isPlaying && playButton.isChecked()) {
          playButton.setChecked(false);
        }
        // The title line shows the state's content key and the album line shows its source path.
        updateTexts(state.getContentKey(), state.getSourcePath());
        // Previous and next are disabled at the first and last playlist entries.
        previewButton.setEnabled(!pService.isFirst());
        nextButton.setEnabled(!pService.isLast());
        loadCover();
      } else {
        setPlayerVisibility(View.GONE);
        updateTexts("", "");
        playButton.setEnabled(false);
        nextButton.setEnabled(false);
        previewButton.setEnabled(false);
        resetCover();
      }
    } catch (Exception e) {
      log.debug("updatePlayer: " + e.getMessage());
    }
  }

  /**
   * Must run after the activity's content view is set: without linear_player, playerView is null
   * and the next lookup throws.
   */
  public PlayerBarDecorator(final Activity activity) {
    this.activity = activity;
    this.startReceiver = new PlayerActionReceiver();
    this.pauseReceiver = new PlayerActionReceiver();
    this.stopReceiver = new RemoveNotifyReceiver();

    playerView = activity.findViewById(R.id.linear_player);

    ImageButton closeButton = (ImageButton) playerView.findViewById(R.id.close);
    // Close only sends the dismiss action to the service and does not hide the bar itself.
    closeButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        Intent intent = new Intent(activity, PlaybackService.class);
        intent.setAction("net.melsafen.jhub.jmediahub.DISMISS_NOTIFICATION_BY_USER");
        activity.startService(intent);
      }
    });

    LinearLayout tap = (LinearLayout) playerView.findViewById(R.id.tap);
    tap.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        PlaybackState state = PlayListService.getInstance().getCurrentState();
        // Only MUSIC and ABOOK labels open a tabs screen; any other label does nothing.
        if (state.getLabel().equals("MUSIC")) {
          Intent intent = new Intent(GeneralUtil.createMediaTabsIntent(JHubApp.me, 3, -1L));
          GeneralUtil.startActivityWithTransition(activity, intent, v);
        } else if (state.getLabel().equals("ABOOK")) {
          Intent intent = new Intent(GeneralUtil.createAudioBookTabsIntent(JHubApp.me, 2, -1L));
          GeneralUtil.startActivityWithTransition(activity, intent, v);
        }
      }
    });

    coverView = (AppCompatImageView) playerView.findViewById(R.id.cover);
    titleView = (TextView) playerView.findViewById(R.id.title);
    albumView = (TextView) playerView.findViewById(R.id.album);

    // One listener serves all three buttons and tells them apart by view identity.
    ControlsClickListener controlsClickListener = new ControlsClickListener();

    previewButton = (AppCompatImageView) playerView.findViewById(R.id.btn_preview);
    previewButton.setOnClickListener(controlsClickListener);

    playButton = (PlayStopSwitchButton) playerView.findViewById(R.id.btn_play);
    playButton.setOnClickListener(controlsClickListener);

    nextButton = (AppCompatImageView) playerView.findViewById(R.id.btn_next);
    nextButton.setOnClickListener(controlsClickListener);
  }

  /**
   * When the playlist is unavailable or has no current state, this shows a short toast and hides
   * the bar through refreshPlayer(false).
   */
  private boolean ensurePlayable() {
    PlaybackState state = PlayListService.getInstance().getCurrentState();
    if (!PlayListService.getInstance().isAvailable() || state == null) {
      ToastUtils.makeText(activity, "این آهنگ موجود نمی باشد", Toast.LENGTH_SHORT).show();
      refreshPlayer(false);
      return false;
    } else {
      return true;
    }
  }

  /**
   * The content is found by the state's offset. With no cover or no icon bytes the current image
   * stays. BitmapFactory returns null for undecodable bytes, which clears the image, and other
   * decode errors are ignored.
   */
  private void loadCover() {
    PlaybackState state = PlayListService.getInstance().getCurrentState();
    Cover cover = MediaService.getInstance().getCover(
        MediaService.getInstance().getContentById(state.getOffset()));
    if (cover != null) {
      byte[] iconBuffer = cover.getIconData();
      if (iconBuffer != null) {
        try {
          ByteArrayInputStream bais = new ByteArrayInputStream(iconBuffer);
          Bitmap b = BitmapFactory.decodeStream(bais);
          coverView.setImageBitmap(b);
        } catch (Exception e) {
        }
      }
    }

  }

  /**
   * Shares its monitor with refreshPlayer and updateTexts; the locks are reentrant, so the nested
   * calls do not block.
   */
  private synchronized void updateControls() {
    try {
      if (!PlayListService.getInstance().isStopped()) {
        if (PlaybackService.getInstance() != null) {
          if (PlaybackService.getInstance().isActive()) {
            refreshPlayer(true);
          } else {
            refreshPlayer(false);
          }
        } else {
          refreshPlayer(false);
        }
      } else {
        refreshPlayer(false);
      }
    } catch (Exception e) {
      log.debug("updateControls: " + e.getMessage());
    }
  }

  /**
   * Acts only when there is no current state; clearing the image source lets the tinted
   * placeholder background show.
   */
  protected void resetCover() {
    PlaybackState state = PlayListService.getInstance().getCurrentState();

    if (coverView == null)
      return;
    if (state == null) {
      coverView.setImageResource(0);
      coverView.setBackgroundDrawable(
          GeneralUtil.getTintedDrawable(R.drawable.ic_music_note_black, R.color.gray_800));
      coverView.requestLayout();
    }
  }

  public void setPlayerVisibility(int visibility) {
    // Handles only VISIBLE and GONE. Other values are ignored, and a bar that is INVISIBLE stays
    // INVISIBLE.
    switch (visibility) {
      case View.VISIBLE:
        if (playerView.getVisibility() == View.GONE) {
          playerView.setVisibility(View.VISIBLE);
        }
        break;
      case View.GONE:
        if (playerView.getVisibility() == View.VISIBLE) {
          playerView.setVisibility(View.GONE);
        }
        break;
      default:
        break;
    }
  }

  public void registerReceivers() {
    // Each receiver requires the app's receiver permission from senders.
    activity.registerReceiver(this.startReceiver, new IntentFilter("net.melsafen.jhub.jmediahub.START"),
        JHubApp.me.getReceiverPermission(), null);
    activity.registerReceiver(this.pauseReceiver, new IntentFilter("net.melsafen.jhub.jmediahub.PAUSE"),
        JHubApp.me.getReceiverPermission(), null);
    activity.registerReceiver(this.stopReceiver, new IntentFilter("net.melsafen.jhub.jmediahub.STOP"),
        JHubApp.me.getReceiverPermission(), null);
    // Broadcasts sent before registration are missed, so the bar is refreshed right away.
    updateControls();
  }

  public void unregisterReceivers() {
    GeneralUtil.unregisterSafely(activity, startReceiver);
    GeneralUtil.unregisterSafely(activity, pauseReceiver);
    GeneralUtil.unregisterSafely(activity, stopReceiver);
  }

}
