/*
 * Acts as one shared facade over the local stores for downloads, pending app updates, favourites,
 * OBB records, cloud messages, player positions and the content catalog, and mixes them with
 * PackageManager lookups of installed apps. Callers reach it through getInstance, while the static
 * helpers read the application context from JHubApp.me. Several download methods lock on
 * downloadDao; update-list access is guarded either by the instance monitor (the synchronized
 * methods) or by updateDao, and these two monitors do not exclude each other. Install and removal
 * broadcasts go through handlePackageEvent, which prunes the update list, deletes cached APKs and
 * moves staged OBB files into place.
 */
package net.melsafen.jhub.jstore.service;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;

import java.security.MessageDigest;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.cache.CloudMessageDao;
import net.melsafen.jhub.cache.FavDao;
import net.melsafen.jhub.cache.DwnDao;
import net.melsafen.jhub.cache.ObbDataDao;
import net.melsafen.jhub.cache.PlayerMetaDataDao;
import net.melsafen.jhub.content.model.Content;
import net.melsafen.jhub.content.model.UpdateData;
import net.melsafen.jhub.database.dao.ContentCatalog;
import net.melsafen.jhub.database.dao.UpdateDataDao;
import net.melsafen.jhub.jstore.model.CloudMessageData;
import net.melsafen.jhub.jstore.model.Dwn;
import net.melsafen.jhub.jstore.model.Dwn.DownloadStatus;
import net.melsafen.jhub.jstore.model.Fav;
import net.melsafen.jhub.jstore.model.ObbData;
import net.melsafen.jhub.jstore.model.PlayerMetaData;
import net.melsafen.jhub.service.file.FileHelper;
import net.melsafen.jhub.util.BroadcastHandler;
import net.melsafen.jhub.util.GeneralUtil;
import net.melsafen.jhub.util.PrefsHelper;
import app.calendar.PersianCalendar;
import app.log.LoggerFactory;
import app.util.DeviceUtils;

public class AppService {

	static LoggerFactory.TagLogger log = LoggerFactory.getInstance().getLogger("AppService");

	private FavDao favDao;
	private ContentCatalog contentDao;
	public UpdateDataDao updateDao;
	private DwnDao downloadDao;
	private ObbDataDao obbDao;
	private CloudMessageDao cloudMessageDao;
	private PlayerMetaDataDao playerMetaDao;

	/**
	 * Lazily created by getInstance and kept for the life of the process.
	 */
	static AppService instance = null;

	/**
	 * Private, so getInstance is the only way to build the service; each DAO is created once here
	 * and shared by every caller.
	 */
	private AppService() {
		favDao = new FavDao();
		contentDao = new ContentCatalog();
		updateDao = new UpdateDataDao();
		downloadDao = new DwnDao();
		new PersianCalendar();
		obbDao = new ObbDataDao();
		cloudMessageDao = new CloudMessageDao();
		playerMetaDao = new PlayerMetaDataDao();
	}

	private void removeObb(final String pkg, final Long version) {
		obbDao.deleteByPackageAndVersion(pkg, version);
	}

	/**
	 * Returns a value only when the PREFS_INCREMENTAL_UPDATE preference is the string "0", version
	 * is non-null, the package is installed and its versionCode is below version. For example,
	 * installed 40 with version 42 yields the CRC32 of the installed APK at sourceDir, while
	 * installed 42 yields null.
	 */
	public static Long getInstalledChecksum(String packageName, Long version) {
		boolean incrementalUpdate = PrefsHelper.getStringPref(getContext(), "PREFS_INCREMENTAL_UPDATE")
				.equals("0");

		if (version == null || !incrementalUpdate) {
			return null;
		}

		PackageInfo packageInfo = null;
		try {
			packageInfo = getContext().getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
		} catch (NameNotFoundException e) {
		}

		if (packageInfo == null || packageInfo.versionCode >= version) {
			return null;
		}

		Long checksum = JHubApp.computeCrc32(packageInfo.applicationInfo.sourceDir);
		return checksum == null ? null : checksum;
	}

	/**
	 * Needs a non-null version and the same "0" preference, but unlike getInstalledChecksum it
	 * does not compare version codes. The result is the MD5 hex of every signing certificate, each
	 * followed by ";". Any digest failure, a missing package or an empty signature array gives
	 * null.
	 */
	public static String getSignatureHash(String packageName, Long version) {
		boolean incrementalUpdate = PrefsHelper.getStringPref(getContext(), "PREFS_INCREMENTAL_UPDATE")
				.equals("0");

		if (version == null || !incrementalUpdate) {
			return null;
		}

		PackageInfo packageInfo = null;
		try {
			packageInfo = getContext().getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
		} catch (NameNotFoundException e) {
		}

		String signatures = "";
		if (packageInfo != null) {
			try {
				for (int i = 0; i < packageInfo.signatures.length; i++) {

					byte[] sig = packageInfo.signatures[i].toByteArray();
					MessageDigest md = MessageDigest.getInstance("MD5");
					md.update(sig);
					signatures += GeneralUtil.bytesToHex(md.digest()) + ";";
				}
			} catch (Exception e) {
				signatures = null;
			}
		}
		if (packageInfo != null && signatures != null && signatures.length() > 0) {
			return signatures;
		}

		return null;
	}

	/**
	 * Uses the same gate as getInstalledChecksum: for version 42, an installed versionCode of 40
	 * returns 40, and an installed 42 or a missing package returns null.
	 */
	public static Long getInstalledVersion(String packageName, Long version) {
		boolean incrementalUpdate = PrefsHelper.getStringPref(getContext(), "PREFS_INCREMENTAL_UPDATE")
				.equals("0");

		if (version == null || !incrementalUpdate) {
			return null;
		}

		PackageInfo packageInfo = null;
		try {
			packageInfo = getContext().getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
		} catch (NameNotFoundException e) {
		}

		if (packageInfo == null || packageInfo.versionCode >= version) {
			return null;
		}

		return (long) packageInfo.versionCode;
	}

	private static Context getContext() {
		return JHubApp.me;
	}

	/**
	 * Synchronized, so concurrent first calls still create only one instance.
	 */
	public static synchronized AppService getInstance() {
		if (instance == null) {
			instance = new AppService();
		}
		return instance;
	}

	/**
	 * Returns whatever downloadDao.cancelAllQueued returns, and calling it runs that cancel.
	 */
	public int getDownloadCount() {
		return downloadDao.cancelAllQueued();
	}

	/**
	 * Delegates to deleteStaleUpdates under the instance monitor and returns its count.
	 */
	public synchronized int getUpdateState(long updateUuid) {
		return updateDao.deleteStaleUpdates(updateUuid);
	}

	/**
	 * Deletes the matching downloads and returns the DAO's count; a null status array skips the
	 * DAO and returns 0.
	 */
	public int countDownloads(Long uuid, Long date, DownloadStatus[] notQueued) {
		if (notQueued != null) {
			return downloadDao.deleteByUuidAndStatus(uuid, date, notQueued);
		} else {
			return 0;
		}
	}

	public Long saveDownload(Dwn dwn) {
		// Locks downloadDao, the same monitor the other download reads and status changes use. The
		// id is read from dwn after create while still holding the lock.
		synchronized (downloadDao) {
			downloadDao.create(dwn);
			return dwn.getId();
		}
	}

	/**
	 * Splits the minutes into hours and minutes and zero-pads each to two characters, then
	 * converts the digits to Persian. For example, 125 becomes 02:05. Only the last two hour
	 * digits are kept, so 6000 minutes (100 hours) gives 00:00. A null input returns "00:00"
	 * without digit conversion.
	 */
	public String formatMinutes(Integer minutes) {
		if (minutes == null) {
			return "00:00";
		}
		String hours = "00" + (minutes.intValue() / 60);
		hours = hours.substring(hours.length() - 2);
		String mins = "00" + (minutes.intValue() % 60);
		mins = mins.substring(mins.length() - 2);
		return DeviceUtils.toPersianDigits(hours + ":" + mins);
	}

	public List<ObbData> getObbs(String pkg, int version) {
		return obbDao.findByPackageAndVersion(pkg, version);
	}

	/**
	 * With ignored true, keeps the updates that are either marked ignored or belong to an app the
	 * user disabled. With ignored false, keeps non-ignored updates whose app is not user-disabled.
	 * In both branches a lookup exception drops the entry, and i-- after each removal makes the
	 * loop re-check the element that shifted into that slot.
	 */
	public synchronized List<UpdateData> getEnabledUpdates(boolean ignored) {
		List<UpdateData> updates;

		if (ignored) {
			updates = getAllUpdates();
			for (int i = 0; i < updates.size(); i++) {
				try {
					int state = JHubApp.me.getPackageManager()
							.getApplicationEnabledSetting(updates.get(i).getPackageName());
					if (!(updates.get(i).getIgnored() || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER)) {
						updates.remove(i--);
					}
				} catch (Exception e) {
					updates.remove(i--);
				}
			}
		} else {
			updates = updateDao.findByIgnored(false);

			for (int i = 0; i < updates.size(); i++) {
				try {
					int state = JHubApp.me.getPackageManager()
							.getApplicationEnabledSetting(updates.get(i).getPackageName());
					if (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER) {
						updates.remove(i--);
					}
				} catch (Exception e) {
					updates.remove(i--);
				}
			}
		}
		return updates;
	}

	public List<Dwn> getDownloads(DownloadStatus... statusList) {
		synchronized (downloadDao) {
			return downloadDao.findByStatus(statusList, true);
		}
	}

	/**
	 * Same lookup as the varargs overload, which always passes forDisplay true.
	 */
	public List<Dwn> getDownloads(DownloadStatus[] statusList, boolean forDisplay) {
		synchronized (downloadDao) {
			return downloadDao.findByStatus(statusList, forDisplay);
		}
	}

	/**
	 * Queries by example with only messageId set and returns the first match, or null when nothing
	 * matches.
	 */
	public CloudMessageData findCloudMessage(String messageId) {
		CloudMessageData cData = new CloudMessageData();
		cData.setMessageId(messageId);
		List<CloudMessageData> cList = cloudMessageDao.findByExample(cData);

		return cList != null && cList.size() > 0 ? cList.get(0) : null;
	}

	/**
	 * Returns the first queued download of the given types that has no start time or whose time
	 * window contains the current minute of the day; otherwise null.
	 */
	public Dwn getNextQueuedDownload(String[] types) {
		int minutes = toMinutesOfDay(System.currentTimeMillis());

		List<Dwn> queued = downloadDao.findByTypeAndStatus(types, new Dwn.DownloadStatus[] { Dwn.DownloadStatus.QUEUED });
		if (queued != null) {
			for (Dwn dwn : queued) {
				if (dwn.getStartTimeMin() == null) {
					return dwn;
				}
				// With start not after end, the window is the same day, from start inclusive to
				// end exclusive.
				if (dwn.getStartTimeMin() <= dwn.getEndTimeMin()) {
					if (dwn.getStartTimeMin() <= minutes && dwn.getEndTimeMin() > minutes) {
						return dwn;
					}
				} else {
					if (minutes >= dwn.getStartTimeMin() || minutes < dwn.getEndTimeMin()) {
						return dwn;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Returns null for a null uuid, and also unless exactly one favourite matches.
	 */
	public Fav getFav(Long uuid) {
		if (uuid == null) {
			return null;
		}
		Fav fav = new Fav();
		fav.setUuid(uuid);
		List<Fav> favList = favDao.findByExample(fav);

		return favList != null && favList.size() == 1 ? favList.get(0) : null;
	}

	public void setDownloadStatus(long downloadId, DownloadStatus status) {
		synchronized (downloadDao) {
			downloadDao.changeStatus(downloadId, status);
		}
	}

	/**
	 * Any exception, including a package lookup failure, is logged, and the remaining steps for
	 * that event are skipped.
	 */
	public void handlePackageEvent(Context context, String packageName, String action) {
		try {
			if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
				PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
				
				// Locks updateDao rather than this, so it is serialized with getLatestUpdateId but
				// not with the synchronized update methods.
				synchronized (updateDao) {
					UpdateData search = new UpdateData();
					search.setPackageName(packageName);
					List<UpdateData> updateList = updateDao.findByExample(search);
					if (updateList != null && updateList.size() > 0) {
						UpdateData rmUpdate = updateList.get(0);
						// Only the first match is checked; it is removed when the installed
						// versionCode has reached its version and it is not ignored.
						if (rmUpdate.getVersion() <= info.versionCode && !rmUpdate.getIgnored()) {
							updateDao.delete(rmUpdate);
							log.info("deleted installed package from updates.");
						}
					}
				}

				// remove its apk files
				boolean keepDownloadedFreeApks = PrefsHelper
						.getStringPref(context, "PREFS_KEEP_DOWNLOADED_FREE_APKS").equals("false");
				// Files are deleted only when the preference reads exactly "false".
				if (keepDownloadedFreeApks) {
					FileHelper.deleteFiles(FileHelper.listApkFiles(packageName), true);
				}

				// the data files (OBB) staged for this version go into the installed game's folder
				for (ObbData obb : getObbs(packageName, info.versionCode)) {
					// Each record is deleted right after its file is moved, so a later install
					// event does not move it again.
					AppDownloadService.moveToFinal(packageName, obb.getObbData());
					deleteObb(obb);
				}
			} else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
				synchronized (updateDao) {
					UpdateData search = new UpdateData();
					search.setPackageName(packageName);
					List<UpdateData> updateList = updateDao.findByExample(search);
					if (updateList != null && updateList.size() > 0) {
						UpdateData rmUpdate = updateList.get(0);
						// An ignored entry is dropped only when the package can no longer be
						// found, because the throwing lookup leads to the delete. A non-ignored
						// entry is always dropped.
						if (rmUpdate.getIgnored()) {
							try {
								JHubApp.me.getPackageManager().getPackageInfo(packageName, 0);
							} catch (Exception e) {
								updateDao.delete(rmUpdate);
								log.info("deleted uninstalled package from updates.");
							}
						} else {
							updateDao.delete(rmUpdate);
							log.info("deleted installed package from updates.");
						}
					}
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * Reads, sets the error code and writes back under the downloadDao lock so a concurrent status
	 * change in between cannot be lost; a missing row is only logged.
	 */
	public void setDownloadError(Long id, int errCode) {
		synchronized (downloadDao) {
			Dwn dwn = downloadDao.findById(id.longValue());
			if (dwn != null) {
				dwn.setErrCode(errCode);
				downloadDao.update(dwn);
			} else {
				log.info("-failed steting dwn error download item with db id " + id);
			}
		}
	}

	/**
	 * Deletes before creating, so this path leaves at most one position row per uuid.
	 */
	public void savePlayerMeta(Long uuid, Long position) {
		playerMetaDao.deleteByUuid(uuid);
		playerMetaDao.create(new PlayerMetaData(uuid, position));
	}

	public synchronized void saveUpdate(UpdateData pi) {
		updateDao.create(pi);
	}

	/**
	 * Each change to cloud messages (save, update, delete, clear) is followed by a widget refresh.
	 */
	public void saveCloudMessage(CloudMessageData cloudMessage) {
		cloudMessageDao.create(cloudMessage);
		BroadcastHandler.refreshWidgets();
	}

	public void saveFav(Fav fav) {
		favDao.create(fav);
	}

	/**
	 * Removes existing records for the same package and version first, so only the new record
	 * remains for that pair.
	 */
	public void saveObb(ObbData obb) {
		removeObb(obb.getPackageName(), obb.getVersionCode());
		obbDao.create(obb);
	}

	/**
	 * A text-book type is widened to BOOK, PBOOK and EBOOK, so any of the three counts as present.
	 */
	public boolean hasContent(long uuid, String type) {
		String[] types = new String[] { type };
		if (ContentCatalog.isTextBookType(type)) {
			types = new String[] { "BOOK", "PBOOK", "EBOOK" };
		}

		List<Content> list = contentDao.findByUuid(uuid, types);
		return list != null && list.size() != 0;
	}


	/**
	 * Returns true only when the ignored flag was toggled, the entry is now not ignored, and the
	 * app is either missing or installed at or above the update's version, in which case the entry
	 * is deleted.
	 */
	public synchronized boolean removeInstalledUpdate(Context c, Long uuid) {
		if (updateDao.toggleIgnored(uuid)) {
			UpdateData uData = updateDao.findByUuid(uuid);
			if (uData != null && !uData.getIgnored()) {
				PackageInfo packageInfo = null;
				try {
					packageInfo = c.getPackageManager().getPackageInfo(uData.getPackageName(), 0);
				} catch (NameNotFoundException e) {
				}
				if (packageInfo == null || packageInfo.versionCode >= uData.getVersion()) {
					updateDao.delete(uData);
					log.info("deleted package from update list " + uData.getPackageName());
					return true; 
				}
			}
		}
		return false;
	}


	/**
	 * getInstalledVersionCode returns -1 for a missing package, so an uninstalled app matches only
	 * a versionCode of -1; a null versionCode always gives false.
	 */
	public boolean isVersionInstalled(String packageName, Long versionCode) {
		boolean sameVersion = versionCode != null && getInstalledVersionCode(packageName) == versionCode.intValue();
		return sameVersion;
	}

	public int getInstalledVersionCode(String packageName) {
		PackageManager manager = JHubApp.me.getPackageManager();
		try {
			PackageInfo i = manager.getPackageInfo(packageName, 0);
			return i.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return -1;
	}

	public List<Dwn> getDownloadsByRange(Long uuid, Long date, DownloadStatus[] dwnStatus) {
		synchronized (downloadDao) {
			return downloadDao.findByUuidAndStatus(uuid, date, dwnStatus, true);
		}
	}

	public synchronized UpdateData getUpdate(Long uuid) {
		UpdateData updateData = new UpdateData();
		updateData.setUuid(uuid);

		List<UpdateData> list = updateDao.findByExample(updateData);

		return list != null && list.size() == 1 ? list.get(0) : null;
	}

	/**
	 * The argument is passed to findById.
	 */
	public Dwn getDownload(long uuid) {
		return downloadDao.findById(uuid);
	}

	public void clearCloudMessages() {
		cloudMessageDao.deleteAll();
		BroadcastHandler.refreshWidgets();
	}

	public void deleteUpdate(UpdateData pi) {
		updateDao.delete(pi);
	}

	public void deleteCloudMessage(CloudMessageData cloudMessage) {
		cloudMessageDao.delete(cloudMessage);
		BroadcastHandler.refreshWidgets();
	}

	public void updateDownload(Dwn dwn) {
		downloadDao.update(dwn);
	}

	public void deleteFav(Fav fav) {
		favDao.delete(fav);
	}

	public void deleteObb(ObbData obb) {
		obbDao.delete(obb);
	}

	/**
	 * Uses the first matching content row and reports stale when its install date is more than 7
	 * days old, which is 604,800,000 ms. Unlike hasContent, the type is not widened, and no match
	 * gives false.
	 */
	public boolean isContentStale(long uuid, String type) {
		Date now = Calendar.getInstance().getTime();
		String[] types = new String[] { type };

		List<Content> list = contentDao.findByUuid(uuid, types);
		if (list == null || list.size() == 0) {
			return false;
		}
		Long installDate = list.get(0).getInstallDate();

		boolean staleTime = now.getTime() - installDate > 7L * 24L * 60L * 60L * 1000L;
		return staleTime;
	}

	/**
	 * Returns -1 when no position was saved for the uuid.
	 */
	public Long getPlayerPosition(Long uuid) {
		PlayerMetaData pmd = playerMetaDao.findByUuid(uuid);
		if (pmd != null) {
			return pmd.getPosition();
		}
		return -1L;
	}

	public void clearFavs() {
		favDao.deleteAll();
	}

	public void updateCloudMessage(CloudMessageData cloudMessage) {
		cloudMessageDao.update(cloudMessage);
		BroadcastHandler.refreshWidgets();
	}

	public void updateUpdate(UpdateData pi) {
		updateDao.update(pi);
	}

	public List<CloudMessageData> getCloudMessages() {
		return cloudMessageDao.findAllOrderedByTime();
	}

	/**
	 * Uses the default time zone. For example, 14:35 gives 14 * 60 + 35 = 875; a null input
	 * returns null.
	 */
	public Integer toMinutesOfDay(Long timeInMillis) {
		if (timeInMillis != null) {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(timeInMillis);
			int minute = cal.get(Calendar.MINUTE);
			int hour = cal.get(Calendar.HOUR_OF_DAY);
			return hour * 60 + minute;
		}
		return null;
	}

	public List<Fav> getFavs() {
		return favDao.findAll();
	}

	public void deletePlayerMeta(Long uuid) {
		playerMetaDao.deleteByUuid(uuid);
	}

	public synchronized List<UpdateData> getUpdates() {
		return updateDao.findAllSorted();
	}

	public Long getLatestUpdateId() {
		synchronized (updateDao) {
			return updateDao.findLatestUpdateTime();
		}
	}

	/**
	 * Counts the messages matched by an example with read set to false; a null result counts as 0.
	 */
	public int getUnreadCloudMessageCount() {
		CloudMessageData cmd = new CloudMessageData();
		cmd.setRead(false);
		List<CloudMessageData> list = cloudMessageDao.findByExample(cmd);
		if (list != null) {
			return list.size();
		} else {
			return 0;
		}
	}

	/**
	 * Not synchronized itself; getEnabledUpdates calls it while holding the instance monitor.
	 */
	public List<UpdateData> getAllUpdates() {
		return updateDao.findAllSortedByIgnoredAndType();
	}

}
