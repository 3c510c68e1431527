/*
 * Keeps a stored download queue and hands its entries, one type at a time, to the matching
 * download service. enqueue stores each new Dwn through DownloadDao and sets a wake-up alarm for
 * entries that have a start minute. It then calls startDownload, which takes the next entry for
 * the type's queue, starts the matching service with the entry's fields as extras and marks the
 * entry PROGRESS. Alarm broadcasts and download-event broadcasts arrive in onReceive, which starts
 * the queues again. Most methods that change the queue are synchronized on the instance.
 */
package net.melsafen.jhub.jstore.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import app.log.LoggerFactory.TagLogger;
import app.log.LoggerFactory;
import net.melsafen.time.AppCalendar;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.content.util.ContentHelper;
import net.melsafen.jhub.jstore.model.Dwn;
import net.melsafen.jhub.jstore.model.Dwn.DownloadStatus;

public class DownloadManager extends BroadcastReceiver {
	static TagLogger log = LoggerFactory.getInstance().getLogger("DownloadManager");
	private static DownloadManager instance;

	/**
	 * Creates the shared instance on the first call and returns that same instance on every later
	 * call.
	 */
	public static DownloadManager getInstance() {
		if (instance == null)
			instance = new DownloadManager();
		return instance;
	}

	/**
	 * Times are minutes since midnight. The alarm's request code is the download id, so each
	 * download has its own PendingIntent, and FLAG_UPDATE_CURRENT makes a second call for the same
	 * id replace the first. Callers only reach this method when the start minute is non-null.
	 */
	private void scheduleAlarm(Context context, Dwn dwn) {
		Integer start = dwn.getStartTimeMin();
		Integer end = dwn.getEndTimeMin();

		AppCalendar cal = new AppCalendar();
		cal.setTimeInMillis(System.currentTimeMillis());

		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		// Example: it is now 14:30, which is 870 minutes. A start of 900 is still ahead, so the
		// alarm rings today at 15:00:00.
		if (start >= cal.get(Calendar.HOUR_OF_DAY) * 60
				+ cal.get(Calendar.MINUTE)) {
			// today!
			cal.set(Calendar.HOUR_OF_DAY, start / 60);
			cal.set(Calendar.MINUTE, start % 60);
			cal.set(Calendar.SECOND, 0);
			log.debug("scheuled for time " + cal.getTime());
			am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),
					PendingIntent.getBroadcast(context, dwn.getId().intValue(),
							new Intent("net.melsafen.jhub.jstore.service.DownloadManager.resume"), PendingIntent.FLAG_UPDATE_CURRENT));
		} else if (end < cal.get(Calendar.HOUR_OF_DAY) * 60
				+ cal.get(Calendar.MINUTE)) {
			// tomorrow!
			cal.add(Calendar.DAY_OF_MONTH, 1);
			// The start has passed and so has the end. Example: start 480, end 600, now 870 gives
			// an alarm at 08:00:00 tomorrow.
			cal.set(Calendar.HOUR_OF_DAY, start / 60);
			cal.set(Calendar.MINUTE, start % 60);
			cal.set(Calendar.SECOND, 0);
			log.debug("scheuled for time " + cal.getTime());
			am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),
					PendingIntent.getBroadcast(context, dwn.getId().intValue(),
							new Intent("net.melsafen.jhub.jstore.service.DownloadManager.resume"), PendingIntent.FLAG_UPDATE_CURRENT));
		} else {
			// This is reached when start < now ≤ end, so the window is already open and no alarm
			// is needed.
			log.debug("no schedule set!");
		}
	}

	/**
	 * Builds the same PendingIntent as scheduleAlarm (same action, request code equal to the id)
	 * so that AlarmManager matches it and cancels it. A null id does nothing.
	 */
	private void cancelAlarm(Long dwnId) {
		if (dwnId != null) {
			JHubApp me = JHubApp.me;
			AlarmManager am = (AlarmManager) me.getSystemService(Context.ALARM_SERVICE);
			am.cancel(PendingIntent.getBroadcast(me, dwnId.intValue(),
					new Intent("net.melsafen.jhub.jstore.service.DownloadManager.resume"), PendingIntent.FLAG_UPDATE_CURRENT));
		}
	}
	
	/**
	 * A running download from DownloadService is returned unless both version codes are known and
	 * differ. For example, a running version 5 against a requested version 6 falls back to the
	 * QUEUED rows. A queued row matches when either version code is null or the two are equal.
	 * Returns null when nothing matches.
	 */
	public Dwn findDownload(long uuid, Long versionCode) {
		Dwn dwn = DownloadService.getActiveDownload(uuid, versionCode);
		if (dwn == null || ((dwn.getVersionCode() != null)
				&& (versionCode != null) && (!dwn.getVersionCode().equals(versionCode)))) {
			List<Dwn> list = DownloadDao.getInstance().findByStatus(
					uuid, versionCode, new DownloadStatus[] { DownloadStatus.QUEUED });
			// the version code may be missing, then a queued entry of the same package matches
			if (list != null && list.size() > 0) {
				for (Dwn queued : list) {
					if ((versionCode == null) || (queued.getVersionCode() == null) || versionCode.equals(queued.getVersionCode())) {
						return queued;
					}
				}
			}
			dwn = null;
		}
		return dwn;
	}

	public synchronized Dwn nextDownload(String[] types) {
		Dwn dwn = DownloadDao.getInstance().findNext(types);
		if (dwn != null)
			log.debug("next download to start: " + dwn.getStatus() + ", from "
					+ dwn.getStartTimeMin() + " to " + dwn.getEndTimeMin());
		return dwn;
	}

	/**
	 * A null or empty array returns at once. An entry already running or queued is skipped, so
	 * calling enqueue twice does not duplicate it. The start attempt uses the first entry's type
	 * even when nothing new was inserted.
	 */
	public synchronized void enqueue(Context context, Dwn... downloads) {
		if (downloads == null || downloads.length <= 0)
			return;
		for (Dwn dwn : downloads) {
			Dwn downloading = findDownload(dwn.getUuid(), dwn.getVersionCode());
			if (downloading != null)
				log.debug("downloader ignored:" + dwn.getTitle()
						+ ", already in q, status was "
						+ downloading.getStatus());
			else {
				dwn.setAddedTime(System.currentTimeMillis());
				// Deletes any earlier finished, failed, cancelled or queued row for the same uuid
				// and version code before the insert, so one row stays per download.
				DownloadDao.getInstance().deleteByStatus(dwn.getUuid(), dwn.getVersionCode(), new DownloadStatus[] { DownloadStatus.CANCELLED,
								DownloadStatus.DONE, DownloadStatus.FAILED,
								DownloadStatus.QUEUED });
				DownloadDao.getInstance().insert(dwn);
				// Only QUEUED entries with a start minute get an alarm; the others simply wait in
				// the queue.
				if (dwn.getStatus() == DownloadStatus.QUEUED && dwn.getStartTimeMin() != null) {
					// start conditional----download later
					scheduleAlarm(context, dwn);
				}
			}
		}
		startDownload(context, downloads[0].getType(), false);
	}

	/**
	 * Does nothing unless DownloadService.canStart allows this type or forced is true. The next
	 * entry is chosen from every queue type that ContentHelper maps to this type. Returns true
	 * only when a service was started.
	 */
	public synchronized boolean startDownload(Context context, String type, boolean forced) {
		boolean startedDownload = false;
		if (DownloadService.canStart(type) || forced) {
			Dwn dwn = nextDownload(ContentHelper.getQueueTypes(type));
			if (dwn != null) {
				if (ContentHelper.isApp(type)) {
					Intent intent;
					// An entry goes to ObbDownloadService only when it has an OBB name and its
					// dispatch is "obbfile"; any other app entry goes to AppDownloadService.
					if (dwn.getObbName() != null && dwn.getDispatch().equals("obbfile")) {
						intent = new Intent(context,
								ObbDownloadService.class);
						intent.putExtra("obbData", dwn.getObbName());
					} else {
						intent = new Intent(context,
								AppDownloadService.class);
					}
					// These extra keys must match the names the started service reads;
					// ObbDownloadService reads uuid, versionCode, title, type, dispatch,
					// packageName, dwnId and obbData.
					intent.putExtra("uuid", dwn.getUuid());
					intent.putExtra("versionCode", dwn.getVersionCode());
					intent.putExtra("versionName", dwn.getVersionName());
					intent.putExtra("title", dwn.getTitle());
					intent.putExtra("type", dwn.getType());
					intent.putExtra("dispatch", dwn.getDispatch());
					intent.putExtra("packageName", dwn.getPackageName());
					intent.putExtra("dwnId", dwn.getId());
					context.startService(intent);
					startedDownload = true;
				} else if (ContentHelper.isBook(type)) {
					Intent intent = new Intent(context,
							JBookDownloadService.class);
					intent.putExtra("type", dwn.getType());
					intent.putExtra("uuid", dwn.getUuid());
					intent.putExtra("title", dwn.getTitle());
					intent.putExtra("dwnId", dwn.getId());
					context.startService(intent);
					startedDownload = true;
				} else if (ContentHelper.isMusic(type)) {
					Intent intent = new Intent(context,
							JMusicDownloadService.class);
					intent.putExtra("type", dwn.getType());
					intent.putExtra("uuid", dwn.getUuid());
					// The music and movie services get the parent uuid as "albumuuid" and dlfiles
					// set to false.
					intent.putExtra("albumuuid", dwn.getParentUuid());
					intent.putExtra("title", dwn.getTitle());
					intent.putExtra("dispatch", dwn.getDispatch());
					intent.putExtra("dlfiles", false);
					intent.putExtra("dwnId", dwn.getId());
					context.startService(intent);
					startedDownload = true;
				} else if (ContentHelper.isMovie(type)) {
					Intent intent = new Intent(context,
							JMovieDownloadService.class);
					intent.putExtra("type", dwn.getType());
					intent.putExtra("uuid", dwn.getUuid());
					intent.putExtra("albumuuid", dwn.getParentUuid());
					intent.putExtra("title", dwn.getTitle());
					intent.putExtra("dispatch", dwn.getDispatch());
					intent.putExtra("dlfiles", false);
					intent.putExtra("dwnId", dwn.getId());
					context.startService(intent);
					startedDownload = true;
				}
				// Marking the entry PROGRESS in memory and in the DAO lets cancelDownload and
				// requeueStalled treat it as running.
				dwn.setStatus(DownloadStatus.PROGRESS);
				DownloadDao.getInstance().updateStatus(dwn.getId(),
						DownloadStatus.PROGRESS);
			}
		}
		return startedDownload;
	}

	/**
	 * Acts only on the first PROGRESS or QUEUED row found. A running entry is stopped through
	 * DownloadService, its alarm is cleared and the row is set to CANCELLED. Returns true only
	 * when a running download was actually stopped.
	 */
	public synchronized boolean cancelDownload(Long uuid, Long versionCode) {
		Dwn dwn = null;
		List<Dwn> list = DownloadDao.getInstance().findByStatus(uuid, versionCode,
						new DownloadStatus[] { DownloadStatus.PROGRESS,
								DownloadStatus.QUEUED });
		if (list != null && list.size() > 0)
			dwn = list.get(0);
		boolean stoppedDownload = false;
		if (dwn != null) {
			if (dwn.getStatus() == DownloadStatus.PROGRESS) {
				stoppedDownload = DownloadService.stopDownload(uuid.longValue(), dwn.getId().longValue());
				if (!stoppedDownload)
					log.debug("failed cancelling ongoing download for "
							+ dwn.getTitle());
				else
					log.debug("cancelled ongoing download for " + dwn.getTitle());
			}
			if (dwn.getStartTimeMin() != null)
				cancelAlarm(dwn.getId());
			DownloadDao.getInstance().updateStatus(dwn.getId(), DownloadStatus.CANCELLED);
			// When nothing was stopped (the entry was only queued, or stopDownload failed), a
			// CANCELED event with -1 is fired here.
			if (!stoppedDownload)
				DownloadService.fireEvent(DownloadEventType.CANCELED, -1, uuid, dwn.getId(),
						dwn.getType(), dwn.getVersionCode(), null, null, null);
		}
		return stoppedDownload;
	}

	/**
	 * A row still in PROGRESS with no active downloader in DownloadService goes back to QUEUED, so
	 * a later startDownload can pick it up again.
	 */
	public void requeueStalled() {
		List<Dwn> list = DownloadDao.getInstance()
				.findByStatus(null, null, new DownloadStatus[] { DownloadStatus.PROGRESS });
		if (list != null) {
			for (Dwn dwn : list) {
				if (DownloadService.getActiveDownload(dwn.getUuid(), dwn.getVersionCode()) == null) {
					// no downloader
					DownloadDao.getInstance().updateStatus(dwn.getId(), DownloadStatus.QUEUED);
				}
			}
		}
	}

	/**
	 * Tries each of the four content types without forcing, so canStart still applies, then sets
	 * alarms again for scheduled entries.
	 */
	public void resumeDownloads() {
		log.debug("resuming downloads...");
		JHubApp me = JHubApp.me;
		startDownload(me, "APP", false);
		startDownload(me, "BOOK", false);
		startDownload(me, "MUSIC", false);
		startDownload(me, "MOVIE", false);
		scheduleQueued();
	}

	/**
	 * Safe to repeat because the request code is the download id and FLAG_UPDATE_CURRENT replaces
	 * an existing alarm instead of adding one.
	 */
	public void scheduleQueued() {
		List<Dwn> list = DownloadDao.getInstance().findByStatus(null, null, new DownloadStatus[]{DownloadStatus.QUEUED});
		if (list != null && list.size() > 0) {
			log.debug("found scheduled downloads, setting timer trigger for them....");
			for (Dwn dwn : list) {
				if (dwn.getStartTimeMin() != null)
					scheduleAlarm(JHubApp.me, dwn);
			}
		}
	}

	/**
	 * Takes each active download from DownloadService's map and cancels it by uuid and version
	 * code through cancelDownload.
	 */
	public void cancelOngoing() {
		Map<Long, CacheEntry> progress = DownloadService.getActiveDownloads();
		if (progress != null) {
			for (Long dwnId : progress.keySet()) {
				Dwn dwn = progress.get(dwnId).dwn;
				cancelDownload(dwn.getUuid(), dwn.getVersionCode());
			}
		}
	}

	/**
	 * Queued rows are handled first through DownloadDao.cancelQueued, whose returned count is only
	 * logged; running downloads are then cancelled one by one.
	 */
	public void cancelAll() {
		int cancelledInQ = DownloadDao.getInstance().cancelQueued();
		log.debug("cancelled in q: " + cancelledInQ);
		cancelOngoing();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Alarm broadcast: tries every content type.
		if ("net.melsafen.jhub.jstore.service.DownloadManager.resume".equals(intent.getAction())) {
			log.debug("got scheduled broadcast, trying resume..." + new Date());
			startDownload(context, "APP", false);
			startDownload(context, "BOOK", false);
			startDownload(context, "MUSIC", false);
			startDownload(context, "MOVIE", false);
		} else {
			String downloadType = intent.getExtras().getString("BROADCAST_PARAM_DOWNLOAD_TYPE");
			// The database id arrives as a string and is parsed before the type is checked.
			long downloadDwnId = Long.valueOf(intent.getExtras().getString("BROADCAST_PARAM_DOWNLOAD_DB_ID"));
			if (downloadType != null) {
				DownloadEvent downloadEvent = (DownloadEvent) intent.getExtras().getSerializable("BROADCAST_PARAM_DOWNLOAD_EVENT");
				// A DONE, FAILED or CANCELED event clears that entry's alarm and starts the next
				// download of the same type. Other event types are ignored.
				if (downloadEvent.getEventType().equals(DownloadEventType.DONE) || downloadEvent.getEventType().equals(DownloadEventType.FAILED)) {
					cancelAlarm(downloadDwnId);
					startDownload(context, downloadType, false);
				} else if (downloadEvent.getEventType().equals(DownloadEventType.CANCELED)) {
					cancelAlarm(downloadDwnId);
					startDownload(context, downloadType, false);
				}
			}
		}
	}
}
