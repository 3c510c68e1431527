/*
 * Drives the music player home-screen widget from broadcasts and from static calls. Each update
 * first runs pushFullUpdate, which replaces the whole layout on every instance, rebinds the app
 * icon and four playback buttons and sets the title. A partial update then adds progress, button
 * visibility or idle text on top. The static lastTrackId lets those partial updates skip resending
 * an unchanged title.
 */
package net.melsafen.jhub.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import app.log.LoggerFactory;

import net.melsafen.jhub.R;
import net.melsafen.jhub.content.model.PlaybackState;
import net.melsafen.jhub.service.PlayListService;
import net.melsafen.jhub.service.PlaybackService;
import net.melsafen.jhub.util.GeneralUtil;

public class JMediaHubWidgetProvider extends AppWidgetProvider {

	private static LoggerFactory.TagLogger log = LoggerFactory.getInstance().getLogger("JMediaHubWidgetProvider");

	/**
	 * Holds the duration from the PlaybackState whose title was last sent, not an id. A title is
	 * resent only when the current duration differs.
	 */
	private static long lastTrackId;

	public static String actionReceiverWidget = "ActionReceiverWidget";
	/**
	 * True once the first instance is placed and false after the last is removed; being static, it
	 * lasts only as long as the process.
	 */
	public static boolean enabled = false;

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		enabled = false;
	}

	public void onEnabled(Context context) {
		super.onEnabled(context);
		enabled = true;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			// Deletion is handled here without super.onReceive, so onDeleted runs only through
			// this call and only when the extras carry a valid widget id.
			if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(intent.getAction())) {
				final Bundle extras = intent.getExtras();
				int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
						AppWidgetManager.INVALID_APPWIDGET_ID);
				if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
					this.onDeleted(context, new int[]{appWidgetId});
				}
			} else {
				// Custom actions are matched first; super.onReceive still runs afterwards so
				// standard broadcasts such as the system update reach onUpdate.
				if (intent.getAction().equals(actionReceiverWidget)) {
					AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
					pushFullUpdate(context, appWidgetManager);
				} else if (intent.getAction().equals("net.melsafen.jhub.jmediahub.START")) {
					AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
					updateWidget(context, appWidgetManager);
				} else if (intent.getAction().equals("net.melsafen.jhub.jmediahub.UPDATE")) {
					// Missing extras fall back to duration 1, position 0 and not playing, which
					// gives an empty bar with the play button shown.
					int max = intent.getIntExtra("net.melsafen.jhub.jmediahub.DURATION", 1);
					int current = intent.getIntExtra("net.melsafen.jhub.jmediahub.POSITION", 0);
					boolean playing = intent.getBooleanExtra("net.melsafen.jhub.jmediahub.IS_PLAYING", false);
					AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
					updateProgress(context, appWidgetManager, max, current, playing);
				} else if (intent.getAction().equals("net.melsafen.jhub.jmediahub.STOP")) {
					AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
					showIdleState(context, appWidgetManager);
				}

				super.onReceive(context, intent);
			}
		} catch (Exception e) {
			// Any failure in the handlers is only logged at debug level, and the widget keeps
			// whatever was last sent.
			log.debug("error:onReceive: " + e.getMessage());
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		pushFullUpdate(context, appWidgetManager);
	}

	/**
	 * With FLAG_CANCEL_CURRENT each full update cancels the earlier matching PendingIntent and
	 * issues a fresh one that sends PLAYNEXT to PlaybackService.
	 */
	private static PendingIntent createPlayNextIntent(Context context) {
		// This starts the Intent through a service.
		Intent playnextIntent = new Intent(context, PlaybackService.class);
		playnextIntent.setAction("net.melsafen.jhub.jmediahub.PLAYNEXT");
		return PendingIntent.getService(context, 2, playnextIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);
	}

	/**
	 * Joins source path and content key, so path "a" and key "b" give "a - b"; the state must not
	 * be null.
	 */
	public static String formatTrackTitle(PlaybackState playbackState) {
		return playbackState.getSourcePath()+" - "+playbackState.getContentKey();
	}

	/**
	 * Any exception from PlayListService becomes null, which callers treat as no current track.
	 */
	public static PlaybackState getCurrentTrack() {
		try {
			return PlayListService.getInstance().getCurrentState();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Handles the START broadcast. Because pushFullUpdate has just set the title and stored the
	 * duration, the check below resends the title only if the state changed between the two reads.
	 * A null state returns before the partial update is sent.
	 */
	public static void updateWidget(Context context, AppWidgetManager appWidgetManager) {
		pushFullUpdate(context, appWidgetManager);

		RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
				R.layout.widget_player);

		if (!PlayListService.getInstance().isStopped()) {
			PlaybackState playbackState = getCurrentTrack();
			if(playbackState == null)
				return;

			if (lastTrackId != playbackState.getDuration()) {
				String trackTitle = formatTrackTitle(playbackState);
				remoteViews.setTextViewText(R.id.widget_name, trackTitle);

				lastTrackId = playbackState.getDuration();
			}

		}

		ComponentName jmediahubWidget = new ComponentName(context.getPackageName(),
				JMediaHubWidgetProvider.class.getName());

		// Instruct the widget manager to update the widget
		appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(jmediahubWidget), remoteViews);
	}

	/**
	 * Handles the UPDATE broadcast. It sets a determinate bar to current out of max and resends
	 * the title only while playing. It picks the next button image from PlayListService.isLast and
	 * shows pause while playing, play otherwise.
	 */
	public static void updateProgress(Context context, AppWidgetManager appWidgetManager, int max, int current, boolean playing) {
		pushFullUpdate(context, appWidgetManager);

		RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
				R.layout.widget_player);

		// Set the progress bar level
		remoteViews.setProgressBar(R.id.stream_progress_bar, max, current,
				false);

		if (!PlayListService.getInstance().isStopped() && playing) {
			PlaybackState playbackState = getCurrentTrack();
			// Returning here means no progress or button change is sent on this call.
			if (playbackState == null)
				return;

			if (lastTrackId != playbackState.getDuration()) {
				String trackTitle = formatTrackTitle(playbackState);
				remoteViews.setTextViewText(R.id.widget_name, trackTitle);

				lastTrackId = playbackState.getDuration();
			}

		}

		remoteViews.setImageViewResource(R.id.btn_next,PlayListService.getInstance().isLast()?R.drawable.ic_skip_next_de:R.drawable.jm_btn_next_ac);

		if (playing) {
			remoteViews.setViewVisibility(R.id.btn_play, View.GONE);
			remoteViews.setViewVisibility(R.id.btn_pause, View.VISIBLE);
		} else {
			remoteViews.setViewVisibility(R.id.btn_play, View.VISIBLE);
			remoteViews.setViewVisibility(R.id.btn_pause, View.GONE);
		}

		ComponentName jmediahubWidget = new ComponentName(context.getPackageName(),
				JMediaHubWidgetProvider.class.getName());

		// Instruct the widget manager to update the widget
		appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(jmediahubWidget), remoteViews);
	}

	/**
	 * Applies the complete layout with updateAppWidget to every instance of this provider,
	 * discarding earlier partial changes, so the other update methods call it first.
	 */
	public static void pushFullUpdate(Context context, AppWidgetManager appWidgetManager) {
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
				R.layout.widget_player);

		PendingIntent playNextIntent = createPlayNextIntent(context);
		PendingIntent playPreviousIntent = createPlayPreviousIntent(context);
		PendingIntent playSingleIntent = createPlaySingleIntent(context);
		PendingIntent playEntryIntent = createPlayEntryIntent(context);

		remoteViews.setOnClickPendingIntent(R.id.widget_btn_appicon, PendingIntent.getActivity(context, 0,
				GeneralUtil.createMediaTabsIntent(context, 3, -1L), PendingIntent.FLAG_CANCEL_CURRENT));

		remoteViews.setOnClickPendingIntent(R.id.btn_preview, playPreviousIntent);
		remoteViews.setOnClickPendingIntent(R.id.btn_next, playNextIntent);
		// btn_play sends PLAY_SINGLE and btn_pause sends PLAY_ENTRY to PlaybackService, with
		// request codes 6 and 8; btn_preview sends PLAYPREVIOUS with code 4.
		remoteViews.setOnClickPendingIntent(R.id.btn_play, playSingleIntent);
		remoteViews.setOnClickPendingIntent(R.id.btn_pause, playEntryIntent);

		// When the list is stopped the title is left unset and lastTrackId keeps its old value.
		if (!PlayListService.getInstance().isStopped()) {
			PlaybackState playbackState = getCurrentTrack();

			// This local shadows the static field, hence the qualified write below; it stays 0
			// when no state is available, so a later non-zero duration triggers a title resend.
			long lastTrackId = 0;

			if (playbackState == null) {
				String trackTitle = context.getString(R.string.parshub_music);
				remoteViews.setTextViewText(R.id.widget_name, trackTitle);
			} else {
				remoteViews.setTextViewText(R.id.widget_name, formatTrackTitle(playbackState));
				lastTrackId = playbackState.getDuration();
			}
			JMediaHubWidgetProvider.lastTrackId = lastTrackId;
		}

		// Instruct the widget manager to update the widget
		appWidgetManager.updateAppWidget(new ComponentName(context.getPackageName(),
				JMediaHubWidgetProvider.class.getName()), remoteViews);
	}

	private static PendingIntent createPlayEntryIntent(Context context) {
		// This starts the Intent through a service.
		Intent playentryIntent = new Intent(context, PlaybackService.class);
		playentryIntent.setAction("net.melsafen.jhub.jmediahub.PLAY_ENTRY");
		return PendingIntent.getService(context, 8, playentryIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);
	}

	private static PendingIntent createPlaySingleIntent(Context context) {
		// This starts the Intent through a service.
		Intent playsongIntent = new Intent(context, PlaybackService.class);
		playsongIntent.setAction("net.melsafen.jhub.jmediahub.PLAY_SINGLE");
		return PendingIntent.getService(context, 6, playsongIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);
	}

	private static PendingIntent createPlayPreviousIntent(Context context) {
		// This starts the Intent through a service.
		Intent playpreviousIntent = new Intent(context, PlaybackService.class);
		playpreviousIntent.setAction("net.melsafen.jhub.jmediahub.PLAYPREVIOUS");
		return PendingIntent.getService(context, 4, playpreviousIntent,
				PendingIntent.FLAG_CANCEL_CURRENT);
	}

	/**
	 * Handles the STOP broadcast: empties the progress bar with a max of 0, shows the default
	 * music title and leaves only play visible. It does not reset lastTrackId.
	 */
	public static void showIdleState(Context context, AppWidgetManager appWidgetManager) {
		pushFullUpdate(context, appWidgetManager);

		RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
				R.layout.widget_player);

		// Set the progress bar level
		remoteViews.setProgressBar(R.id.stream_progress_bar, 0, 0, false);

		remoteViews.setTextViewText(R.id.widget_name, context.getString(R.string.parshub_music));

		remoteViews.setViewVisibility(R.id.btn_play, View.VISIBLE);
		remoteViews.setViewVisibility(R.id.btn_pause, View.GONE);

		ComponentName jmediahubWidget = new ComponentName(context.getPackageName(),
				JMediaHubWidgetProvider.class.getName());

		// Instruct the widget manager to update the widget
		appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(jmediahubWidget), remoteViews);
	}
}
