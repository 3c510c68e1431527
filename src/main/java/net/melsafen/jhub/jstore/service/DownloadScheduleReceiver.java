/*
 * Manages the download queue kept through AppService: adding, finding, starting, cancelling and
 * time-window scheduling of downloads. A download with a start minute-of-day gets a daily
 * AlarmManager broadcast whose resume action makes onReceive try to start the next queued item of
 * each content type. A separate one-shot alarm at the end minute triggers checkStop, which
 * requeues running downloads whose window has closed and re-arms their start alarm. startDownload
 * picks the next queued row for a type, hands it to the matching download service through an
 * Intent and marks it INITTING, and download-changed broadcasts chain the next start. State is
 * split between database rows, the BaseDownloadService in-memory map and the alarms, and
 * addDownloads, reschedule, startDownload and cancelDownloads lock on this instance.
 */
package net.melsafen.jhub.jstore.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.calendar.PersianCalendar;
import app.log.LoggerFactory;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.database.dao.ContentCatalog;
import net.melsafen.jhub.jstore.model.Dwn;
import net.melsafen.jhub.jstore.model.Dwn.DownloadStatus;
import net.melsafen.jhub.jstore.service.InstallStateEvent.EventKind;
import net.melsafen.jhub.util.BroadcastHandler;

public class DownloadScheduleReceiver extends BroadcastReceiver {

	static LoggerFactory.TagLogger log = LoggerFactory.getInstance().getLogger("DownloadManager");

	/**
	 * Shared instance created by getInstance; startDownload dereferences it directly, so
	 * getInstance must have run before startDownload is called.
	 */
	private static DownloadScheduleReceiver instance;

	/**
	 * Arms a daily inexact alarm for the next occurrence of the start minute. The start minute
	 * must be non-null, since it is unboxed. The trigger is elapsed realtime plus the wall-clock
	 * distance to the target, so later wall-clock changes do not move it. Example with start 120
	 * (02:00) and end 300: at 01:00 (60) the alarm is set for 02:00 today; at 03:00 (180) no alarm
	 * is set because the window is open; at 06:00 (360) it is set for 02:00 tomorrow.
	 */
	public void scheduleStart(Context context, Dwn dwn) {
		Integer startTime = dwn.getStartTimeMin();
		Integer endTime = dwn.getEndTimeMin();

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		long elapsedOffset = SystemClock.elapsedRealtime();

		// Current minute of day, e.g. 14:30 gives 870; a start equal to the current minute still
		// counts as today.
		if (startTime >= (calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE))) {
			calendar.set(Calendar.HOUR_OF_DAY, startTime / 60);
			calendar.set(Calendar.MINUTE, startTime % 60);
			calendar.set(Calendar.SECOND, 0);
			log.info("scheduled for time " + (calendar.getTimeInMillis() - System.currentTimeMillis()) / 1000 / 60);
			// The PendingIntent is identified by the download id as request code together with the
			// resume action. cancelSchedule must build the same pair to remove it. Arming again
			// with an equal PendingIntent replaces the earlier alarm rather than adding a second
			// one.
			am.setInexactRepeating(
					AlarmManager.ELAPSED_REALTIME_WAKEUP, //
					elapsedOffset + calendar.getTimeInMillis() - System.currentTimeMillis(), //
					AlarmManager.INTERVAL_DAY, //
					PendingIntent.getBroadcast(context,
							dwn.getId().intValue(),
							new Intent("net.melsafen.jhub.jstore.service.DownloadManager.resume"),
							PendingIntent.FLAG_UPDATE_CURRENT) //
					);

			return;
		}

		// Inside the window no alarm is set; the row stays queued for startDownload to pick up.
		if (endTime > (calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE))) {
			log.info("scheduling skipped. Should be starting now!");
			return;
		}

		// start time is next day
		{
			// The start has passed and the window is closed, so move to tomorrow first; add
			// carries over month and year boundaries before the hour and minute are set.
			calendar.add(Calendar.DATE, 1);
			calendar.set(Calendar.HOUR_OF_DAY, startTime / 60);
			calendar.set(Calendar.MINUTE, startTime % 60);
			calendar.set(Calendar.SECOND, 0);
			log.info("scheduled for time " + (calendar.getTimeInMillis() - System.currentTimeMillis()) / 1000 / 60);
			am.setInexactRepeating(
					AlarmManager.ELAPSED_REALTIME_WAKEUP, //
					elapsedOffset + calendar.getTimeInMillis() - System.currentTimeMillis(), //
					AlarmManager.INTERVAL_DAY, //
					PendingIntent.getBroadcast(context,
							dwn.getId().intValue(),
							new Intent("net.melsafen.jhub.jstore.service.DownloadManager.resume"),
							PendingIntent.FLAG_UPDATE_CURRENT) //
					);
		}

	}

	/**
	 * Removes only the start alarm. The stop-check alarm shares the request code but uses a
	 * different action, so it is a separate PendingIntent and survives. Uses the application
	 * context JHubApp.me instead of a passed one.
	 */
	private void cancelSchedule(Long id) {
		if (id == null)
			return;

		log.debug("Cancelling schedule for " + id);
		AlarmManager am = (AlarmManager) JHubApp.me.getSystemService(Context.ALARM_SERVICE);
		am.cancel(PendingIntent.getBroadcast(JHubApp.me,
				id.intValue(),
				new Intent("net.melsafen.jhub.jstore.service.DownloadManager.resume"),
				PendingIntent.FLAG_UPDATE_CURRENT));
	}

	/**
	 * Walks the live downloads and requeues every scheduled one whose end minute has been reached.
	 * reschedule stops it and re-arms its start alarm.
	 */
	private void checkStop() {
		log.info("Checking for stopping at " + new Date());
		Map<Long, BaseDownloadService.DownloadEntry> dwns = BaseDownloadService.getDownloadMap();
		// The map's monitor is held for the whole walk, including the reschedule calls.
		synchronized (dwns) {
			Integer minutesOfDay = AppService.getInstance().toMinutesOfDay(System.currentTimeMillis());
			Set<Long> idSet = dwns.keySet();
			for (Long id : idSet) {
				Dwn dwn = dwns.get(id).download;
				if (dwn != null) {
					if (dwn.getStartTimeMin() != null) { // only if there was any
														 // time scheduling
						if (dwn.getEndTimeMin() <= minutesOfDay) {
							log.debug("rescheduling for " + dwn.getTitle());
							reschedule(dwn);
						}
					}
				}
			}
		}
	}

	/**
	 * Lazily creates the single shared instance on first call.
	 */
	public static DownloadScheduleReceiver getInstance() {
		if (instance == null)
			instance = new DownloadScheduleReceiver();
		return instance;
	}

	public Dwn findDownload(long uuid) {
		return findDownloadByVersion(uuid, null);
	}

	/**
	 * Looks first in BaseDownloadService's live downloads, then among stored rows in INITTING,
	 * PROGRESS or QUEUED for the uuid and version.
	 */
	public Dwn findDownloadByVersion(long uuid, Long versionCode) {
		Dwn dwn = BaseDownloadService.findDownloadByUuidAndVersion(uuid, versionCode);

		if (dwn != null)
			return dwn;

		List<Dwn> rangeDwns = AppService.getInstance().getDownloadsByRange(Long.valueOf(uuid),
				versionCode,
				new Dwn.DownloadStatus[] { DownloadStatus.INITTING, DownloadStatus.PROGRESS,
						DownloadStatus.QUEUED });
		// Returns the first stored match; the loop never reaches a second element.
		if (rangeDwns != null && rangeDwns.size() > 0) {
			for (Dwn rangeDwn : rangeDwns) {
				return rangeDwn;
			}
		}

		return null;
	}

	/**
	 * Same two-step lookup as findDownloadByVersion, but the stored fallback also requires the obb
	 * name to match.
	 */
	public Dwn findDownloadByObb(long uuid, Long versionCode, String obbName) {
		Dwn dwn = BaseDownloadService.findDownloadByUuidVersionObb(uuid, versionCode, obbName);

		if (dwn != null)
			return dwn;

		List<Dwn> rangeDwns = AppService.getInstance().getDownloadsByRange(Long.valueOf(uuid),
				versionCode,
				new Dwn.DownloadStatus[] { DownloadStatus.INITTING, DownloadStatus.PROGRESS,
						DownloadStatus.QUEUED });
		if (rangeDwns != null && rangeDwns.size() > 0) {
			for (Dwn rangeDwn : rangeDwns) {
				// A null obb name matches only rows without one, so an entry without an obb name
				// and entries with one never match each other.
				if (obbName == null && rangeDwn.getObbName() == null)
					return rangeDwn;

				if (obbName != null && obbName.equals(rangeDwn.getObbName()))
					return rangeDwn;
			}
		}

		return null;
	}

	/**
	 * Only fetches and logs; startDownload is the caller that marks the picked row INITTING.
	 */
	public synchronized Dwn nextDownload(String[] type) {
		Dwn dwn = AppService.getInstance().getNextQueuedDownload(type);
		if (dwn != null) {
			log.info("next download to start: "
					+ dwn.getStatus()
					+ ", from "
					+ dwn.getStartTimeMin()
					+ " to "
					+ dwn.getEndTimeMin());
		}
		return dwn;
	}

	/**
	 * Logs the stored download count, then cancels every download that has a live entry in
	 * BaseDownloadService through cancelActive.
	 */
	public void cancelQueued() {
		synchronized (this) {
			// 1. cancell all from queue
			int count = AppService.getInstance().getDownloadCount();
			log.info("cancelled in q: " + count);

			// 2. cancel all active
			cancelActive();

		}
	}

	/**
	 * Stores each new download unless an equal uuid, version and obb entry is already live or
	 * pending. Then it broadcasts the change and tries to start the next download.
	 */
	public void addDownloads(Context context, Dwn... dwns) {
		synchronized (this) {
			synchronized (this) {
				if (dwns != null && dwns.length > 0) {
					for (Dwn dwn : dwns) {

						// Skips duplicates; a live or stored INITTING, PROGRESS or QUEUED entry
						// with the same key blocks the add.
						Dwn findDownloadByObb = findDownloadByObb(dwn.getUuid(),
								dwn.getVersionCode(),
								dwn.getObbName());
						if (findDownloadByObb != null) {
							log.info("downloader ignored:"
									+ dwn.getTitle()
									+ ", already in q, status was "
									+ findDownloadByObb.getStatus());
							continue;
						}

						dwn.setAddedTime(System.currentTimeMillis());
						AppService.getInstance().saveDownload(dwn);
						AppService.getInstance().countDownloads(dwn.getUuid(),
								dwn.getVersionCode(),
								new DownloadStatus[] { DownloadStatus.CANCELLED,
										DownloadStatus.DONE,
										DownloadStatus.FAILED });

						// Only queued items with a start minute get an alarm; the others rely on
						// the startDownload call below.
						if (dwn.getStatus() == DownloadStatus.QUEUED && dwn.getStartTimeMin() != null) {
							scheduleStart(context, dwn);
						}

						log.debug("added new download " + dwn.getTitle());
					}
					// The broadcast and the start attempt run even when every item was a
					// duplicate. The start uses the first item's type for the whole batch.
					sendDownloadsChanged(0);

					startDownload(context, dwns[0].getType(), false);
				}
			}
		}
	}

	public synchronized void cancelDownload(Long dwnId) {
		cancelDownloads(dwnId, null);
	}

	/**
	 * Moves a scheduled download whose window has ended back to the queue and re-arms its start
	 * alarm. Rows without a start minute are left alone.
	 */
	public void reschedule(Dwn dwn) {
		synchronized (this) {
			if (dwn.getStartTimeMin() == null)
				return;

			synchronized (this) {
				if (dwn == null) {
					return;
				}

				// Clears the old start alarm first so the delayed scheduleStart below installs a
				// fresh one.
				cancelSchedule(dwn.getId());

				if (dwn.getStatus() == DownloadStatus.PROGRESS || dwn.getStatus() == DownloadStatus.INITTING) {
					BaseDownloadService.cancelDownload(dwn.getUuid(), dwn.getId(), false);
				}

				// Back to QUEUED so nextDownload can pick it again when the next window opens.
				AppService.getInstance().setDownloadStatus(dwn.getId(), DownloadStatus.QUEUED);
				BaseDownloadService.sendDownloadEvent(EventKind.RESCHEDULED,
						-1,
						dwn.getUuid(),
						dwn.getId(),
						dwn.getType(),
						dwn.getVersionCode(),
						null,
						null,
						null);
				log.info("pending re-schedule waiting...");
				// new Handler() binds to the calling thread's Looper, so the caller's thread must
				// have one. After 2000 ms the start alarm is re-armed. The window has just ended,
				// so scheduleStart normally chooses tomorrow.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						scheduleStart(JHubApp.me, dwn);
					}
				}, 2000);

			}
		}
	}

	/**
	 * Starts at most one download for the type and returns true only when a download service was
	 * started.
	 */
	public synchronized boolean startDownload(Context context, String workType, boolean force) {
		boolean success = false;
		// force bypasses canStartDownload; the type is expanded by ContentCatalog before the queue
		// is queried.
		if (BaseDownloadService.canStartDownload(workType) || force) {
			Dwn dwn = instance.nextDownload(ContentCatalog.expandType(workType));

			if (dwn != null) {

				Intent downloadIntent = null;
				// Each category starts its own service with the extras that service reads. For
				// example, a book type gets JBookDownloadService with type, uuid, title and dwnId.
				if (ContentCatalog.isAppType(workType)) {
					downloadIntent = new Intent(context, AppDownloadService.class);
					if (dwn.getObbName() != null)
						downloadIntent.putExtra("obbData", dwn.getObbName());
					downloadIntent.putExtra("uuid", dwn.getUuid());
					downloadIntent.putExtra("versionCode", dwn.getVersionCode());
					downloadIntent.putExtra("versionName", dwn.getVersionName());
					downloadIntent.putExtra("title", dwn.getTitle());
					downloadIntent.putExtra("type", dwn.getType());
					downloadIntent.putExtra("packageName", dwn.getPackageName());
					downloadIntent.putExtra("dwnId", dwn.getId());

					context.startService(downloadIntent);
					success = true;
				} else if (ContentCatalog.isBookType(workType)) {
					downloadIntent = new Intent(context, JBookDownloadService.class);
					downloadIntent.putExtra("type", dwn.getType());
					downloadIntent.putExtra("uuid", dwn.getUuid());
					downloadIntent.putExtra("title", dwn.getTitle());
					downloadIntent.putExtra("dwnId", dwn.getId());

					context.startService(downloadIntent);
					success = true;
				} else if (ContentCatalog.isAudioType(workType)) {
					downloadIntent = new Intent(context, JMusicDownloadService.class);
					downloadIntent.putExtra("type", dwn.getType());
					downloadIntent.putExtra("uuid", dwn.getUuid());
					downloadIntent.putExtra("albumuuid", dwn.getParentUuid());
					if (dwn.getNeedsDrm() != null)
						downloadIntent.putExtra("needsDrm", dwn.getNeedsDrm());

					downloadIntent.putExtra("title", dwn.getTitle());
					downloadIntent.putExtra("dwnId", dwn.getId());

					context.startService(downloadIntent);
					success = true;
				} else if (ContentCatalog.isMovieType(workType)) {
					downloadIntent = new Intent(context, JMovieDownloadService.class);
					downloadIntent.putExtra("type", dwn.getType());
					downloadIntent.putExtra("uuid", dwn.getUuid());
					downloadIntent.putExtra("albumuuid", dwn.getParentUuid());
					downloadIntent.putExtra("title", dwn.getTitle());
					downloadIntent.putExtra("dwnId", dwn.getId());

					context.startService(downloadIntent);
					success = true;
				}

				// Marked INITTING and persisted whenever a row was picked, whichever branch ran;
				// success stays false if no category matched.
				dwn.setStatus(DownloadStatus.INITTING);
				AppService.getInstance().updateDownload(dwn);
			}
		}
		return success;
	}

	/**
	 * Cancels every INITTING, PROGRESS or QUEUED row for the uuid and version: it removes the
	 * row's alarm, stops a running transfer and stores CANCELLED.
	 */
	public boolean cancelDownloads(Long uuid, Long versionCode) {
		boolean canceled = false;

		synchronized (this) {
			synchronized (this) {

				List<Dwn> rangeDwns = AppService.getInstance().getDownloadsByRange(uuid,
						versionCode,
						new Dwn.DownloadStatus[] { DownloadStatus.INITTING,
								DownloadStatus.PROGRESS,
								DownloadStatus.QUEUED });

				if (rangeDwns != null) {
					for (Dwn dwn : rangeDwns) {

						// Only rows with a start minute have an alarm to remove.
						if (dwn.getStartTimeMin() != null)
							cancelSchedule(dwn.getId());

						if (dwn.getStatus() == DownloadStatus.PROGRESS || dwn.getStatus() == DownloadStatus.INITTING) {
							// canceled holds the latest cancelDownload result and is what the
							// method returns; it stays false when no row was running.
							canceled = BaseDownloadService.cancelDownload(uuid, dwn.getId(), true);
							if (!canceled) {
								log.error("Failed cancelling ongoing download for " + dwn.getTitle());
							}
						}

						AppService.getInstance().setDownloadStatus(dwn.getId(), DownloadStatus.CANCELLED);

						// The CANCELED event is sent from here only while canceled is false, e.g.
						// for a queued row when no earlier running row was cancelled successfully.
						if (!canceled)
							BaseDownloadService.sendDownloadEvent(EventKind.CANCELED,
									-1,
									uuid,
									dwn.getId(),
									dwn.getType(),
									dwn.getVersionCode(),
									null,
									null,
									null);
					}
				}
			}
		}

		return canceled;
	}

	/**
	 * Cancels, by uuid and version, every download that has a live entry in BaseDownloadService;
	 * entries removed from the map while it is walked are skipped.
	 */
	public void cancelActive() {
		Map<Long, BaseDownloadService.DownloadEntry> dwns = BaseDownloadService.getDownloadMap();
		if (dwns == null)
			return;

		Set<Long> idSet = dwns.keySet();
		for (Long id : idSet) {
			BaseDownloadService.DownloadEntry entry = dwns.get(id);
			if (entry == null)
				continue;
			Dwn dwn = entry.download;
			cancelDownloads(dwn.getUuid(), dwn.getVersionCode());
		}
	}

	/**
	 * Announces queue changes with a broadcast, immediately for a delay of 0 or later otherwise;
	 * any failure is logged, not thrown.
	 */
	public void sendDownloadsChanged(long delay) {
		try {
			if (delay == 0)
				BroadcastHandler.sendBroadcast("net.melsafen.jhub.BROADCAST_NEW_DOWNLOADS_ADDED");
			else {
				// Posting to the main looper lets the delayed send work from any calling thread.
				Handler handler = new Handler(Looper.getMainLooper());
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						BroadcastHandler.sendBroadcast("net.melsafen.jhub.BROADCAST_NEW_DOWNLOADS_ADDED");
					}
				}, delay);
			}
		} catch (Throwable e1) {
			log.error("sendForceContentInvalidateDownloadStatus", e1);
		}
	}

	/**
	 * Sets a one-shot alarm at the end minute that will fire checkStop; it requires both a start
	 * and an end minute. Example with end 1080 (18:00): at 17:00 it fires today at 18:00, and at
	 * 19:00 it fires tomorrow at 18:00.
	 */
	public void scheduleStopCheck(Dwn dwn) {
		if (dwn.getStartTimeMin() == null)
			return;

		if (dwn.getEndTimeMin() == null)
			return;

		Integer endTime = dwn.getEndTimeMin();
		PersianCalendar calendar = new PersianCalendar();
		calendar.setTimeInMillis(System.currentTimeMillis());
		AlarmManager am = (AlarmManager) JHubApp.me.getSystemService(Context.ALARM_SERVICE);
		long elapsedOffset = SystemClock.elapsedRealtime();

		if (endTime >= (calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE))) {
			calendar.set(Calendar.HOUR_OF_DAY, endTime / 60);
			calendar.set(Calendar.MINUTE, endTime % 60);
			calendar.set(Calendar.SECOND, 0);

			log.info("Stop check scheduled for time " + calendar.getTime() + " for " + dwn.getTitle());

			// One-shot, unlike the repeating start alarm; the distinct action keeps it from
			// replacing the start alarm with the same request code.
			am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
					elapsedOffset + calendar.getTimeInMillis() - System.currentTimeMillis(),
					PendingIntent.getBroadcast(JHubApp.me,
							dwn.getId().intValue(),
							new Intent("net.melsafen.jhub.jstore.service.DownloadManager.DOWNLOAD_CHECK_CURRENT_DOWNLOAD_FOR_STOP"),
							PendingIntent.FLAG_UPDATE_CURRENT));

			return;
		}

		// When reached, this holds every time, since the branch above covered the equal-or-later
		// case.
		if (endTime < (calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE))) {
			// end is next day
			{
				calendar.add(Calendar.DATE, 1);
				calendar.set(Calendar.HOUR_OF_DAY, endTime / 60);
				calendar.set(Calendar.MINUTE, endTime % 60);
				calendar.set(Calendar.SECOND, 0);

				log.info("Stop check scheduled for time " + calendar.getTime() + " for " + dwn.getTitle());

				am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
						elapsedOffset + calendar.getTimeInMillis() - System.currentTimeMillis(),
						PendingIntent.getBroadcast(JHubApp.me,
								dwn.getId().intValue(),
								new Intent("net.melsafen.jhub.jstore.service.DownloadManager.DOWNLOAD_CHECK_CURRENT_DOWNLOAD_FOR_STOP"),
								PendingIntent.FLAG_UPDATE_CURRENT));
			}
			return;
		}

	}

	/**
	 * Requeues stored PROGRESS or INITTING rows that have no live entry in BaseDownloadService.
	 */
	public void fixStuckDownloads() {
		List<Dwn> stuckDwns = AppService.getInstance().getDownloads(new DownloadStatus[] { DownloadStatus.PROGRESS,
				DownloadStatus.INITTING });

		if (stuckDwns != null) {
			Dwn find = null;
			for (Dwn stuckDwn : stuckDwns) {
				log.debug("fixing download " + stuckDwn.getTitle());
				find = BaseDownloadService.findDownloadByUuidVersionObb(stuckDwn.getUuid(),
						stuckDwn.getVersionCode(),
						stuckDwn.getObbName());

				if (find == null)
					AppService.getInstance().setDownloadStatus(stuckDwn.getId(), DownloadStatus.QUEUED);
			}
		}
	}

	/**
	 * Tries one start for each of the four types, then re-arms the start alarms of queued
	 * scheduled rows.
	 */
	public void rescheduleAll() {
		JHubApp context = JHubApp.me;
		startDownload(context, "APP", false);
		startDownload(context, "BOOK", false);
		startDownload(context, "MUSIC", false);
		startDownload(context, "MOVIE", false);
		scheduleQueued();
	}

	/**
	 * Re-arms the start alarm of every queued row with a start minute, fetched with no uuid or
	 * version filter.
	 */
	public void scheduleQueued() {
		List<Dwn> scheduled = AppService.getInstance().getDownloadsByRange(null,
				null,
				new Dwn.DownloadStatus[] { DownloadStatus.QUEUED });

		if (scheduled != null && scheduled.size() > 0) {
			for (Dwn dwn : scheduled) {
				if (dwn.getStartTimeMin() != null)
					scheduleStart(JHubApp.me, dwn);
			}
		}

	}

	/**
	 * Dispatches on the action. A resume alarm starts each type, a stop-check alarm runs
	 * checkStop, and a download-changed broadcast chains the next start. Any other action re-arms
	 * the timers.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String workType = null;
		try {
			if ("net.melsafen.jhub.jstore.service.DownloadManager.resume".equals(intent.getAction())) {

				startDownload(context, "APP", false);
				startDownload(context, "BOOK", false);
				startDownload(context, "MUSIC", false);
				startDownload(context, "MOVIE", false);

			} else if ("net.melsafen.jhub.jstore.service.DownloadManager.DOWNLOAD_CHECK_CURRENT_DOWNLOAD_FOR_STOP"
					.equals(intent.getAction())) {

				checkStop();

			} else if ("net.melsafen.jhub.BROADCAST_DOWNLOAD_CHANGED".equals(intent.getAction())) {
				// Events without a type are ignored, because the next start needs one.
				workType = intent.getExtras().getString("BROADCAST_PARAM_DOWNLOAD_TYPE");
				if (workType == null) {
					return;
				}

				// The id arrives as a string extra; a parse failure falls through to the catch
				// below.
				long downloadId = Long.valueOf(intent.getExtras().getString("BROADCAST_PARAM_DOWNLOAD_DB_ID"));

				InstallStateEvent event = (InstallStateEvent) intent.getExtras().getSerializable(
						"BROADCAST_PARAM_DOWNLOAD_EVENT");

				// DONE, FAILED and CANCELED free the id's start alarm. Any other kind except
				// RESCHEDULED returns here without starting anything.
				if (event.getEvent().equals(EventKind.DONE)) {
					cancelSchedule(Long.valueOf(downloadId));
				} else if (event.getEvent().equals(EventKind.FAILED)) {
					log.debug("received FAILED. cancelling start timer if any for " + downloadId + "and calling next");
					cancelSchedule(downloadId);
				} else if (event.getEvent().equals(EventKind.CANCELED)) {
					log.debug("received CANCELED. cancelling start timer if any for " + downloadId + "and calling next");
					cancelSchedule(downloadId);
				} else if (event.getEvent().equals(EventKind.RESCHEDULED)) {
					log.debug("received RESCHEDULED done. calling next");
				} else {
					return;
				}

				// call next download
				startDownload(context, workType, false);

			} else {

				// Every action not matched above lands here and re-arms the start alarms before
				// running the stop check.
				log.debug("date changed. resting timers.");
				scheduleQueued();
				checkStop();

			}
		} catch (Throwable e1) {
			// After an error, the next download of an already-read type is still attempted.
			log.error("onReceive", e1);
			if (workType != null)
				startDownload(context, workType, false);
		}
	}
}
