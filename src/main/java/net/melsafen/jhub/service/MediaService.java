/*
 * Looks up and removes stored MUSIC, ABOOK and MOVIE contents, their tracks, covers and DRM rows,
 * and checks whether track files exist on disk. Single-row lookups fill an example object and
 * return a match only when exactly one row is found. getContentById is the exception and takes the
 * first row. Deletion works per track: each track's DRM row is removed, its scheduled download is
 * cancelled and its files are deleted, and then the content row goes, with FileHelper's returned
 * counts summed. getInstance hands out one shared instance holding the catalogs built in the
 * constructor.
 */
package net.melsafen.jhub.service;

import java.io.File;
import java.util.List;

import app.log.LoggerFactory;
import app.util.DeviceUtils;

import net.melsafen.jhub.content.model.Content;
import net.melsafen.jhub.content.model.Cover;
import net.melsafen.jhub.content.model.DRM;
import net.melsafen.jhub.content.model.Track;
import net.melsafen.jhub.database.dao.ContentCatalog;
import net.melsafen.jhub.jstore.service.DownloadScheduleReceiver;

public class MediaService {

	private static MediaService instance;

	private net.melsafen.jhub.database.dao.DrmCatalog drmDao;
	private net.melsafen.jhub.database.dao.CoverCatalog coverDao;
	private net.melsafen.jhub.database.dao.TrackCatalog trackDao;
	private net.melsafen.jhub.database.dao.ContentCatalog contentDao;

	/**
	 * The constructor is public, so callers can build separate instances besides the shared one
	 * from getInstance.
	 */
	public MediaService() {
		LoggerFactory.getInstance().getLogger("JMediaService");
		drmDao = new net.melsafen.jhub.database.dao.DrmCatalog();
		new net.melsafen.jhub.database.dao.AuthorCatalog();
		coverDao = new net.melsafen.jhub.database.dao.CoverCatalog();
		trackDao = new net.melsafen.jhub.database.dao.TrackCatalog();
		contentDao = new net.melsafen.jhub.database.dao.ContentCatalog();
	}

	/**
	 * Creates the shared instance on the first call and returns that same object afterwards.
	 */
	public static MediaService getInstance() {
		if (instance == null) {
			instance = new MediaService();
		}

		return instance;
	}

	// Deletes every stored music content together with its files.
	public int getMusicSize() {
		int sum = 0;

		// There is no key and no order, so searchContents runs the unfiltered query with the order
		// flag true.
		List<Content> musicList = searchContents(new String[] { "MUSIC" },
				null, null);
		for (Content content : musicList) {
			sum += getContentSize(content);
			// Each content is passed to PlayListService after its tracks and row have been
			// deleted.
			PlayListService.getInstance().removeContent(content);
		}

		// The final sweep's count is added to the per-content totals.
		sum += net.melsafen.jhub.service.file.FileHelper.cleanMediaFiles();

		return sum;
	}

	// Deletes the content, the DRM records, pending downloads and files of its tracks.
	public int getContentSize(Content content) {
		int sum = 0;
		// Tracks are read through the content example before the content row is deleted at the
		// end.
		List<Track> tracks = getTracks(content);

		for (Track track : tracks) {
			// DRM rows are removed per track uuid here, not by the content uuid as
			// BookContentService does for books.
			drmDao.deleteByUuid(track.getUuid());
			DownloadScheduleReceiver.getInstance()
					.cancelDownload(track.getUuid());
			sum += net.melsafen.jhub.service.file.FileHelper.deleteFiles(
					net.melsafen.jhub.service.file.FileHelper
							.listTrackFiles(track), true);
		}

		contentDao.delete(content);
		return sum;
	}

	/**
	 * The parameter order is filter, key, order, unlike BookContentService.searchContentsByName's
	 * type, orderBy, key. All three are strings, so swapped calls still compile. The flag is true
	 * only when order is null or CON_NAME, and a non-empty key is normalized and wrapped as %key%.
	 */
	public List<Content> searchContents(String[] filter, String key,
			String order) {
		if (key == null || key.length() == 0) {
			if (order == null || order.equals("CON_NAME"))
				return new ContentCatalog().findByTypesOrdered(filter, order,
						true);
			else
				return new ContentCatalog().findByTypesOrdered(filter, order,
						false);
		} else {
			key = "%" + DeviceUtils.normalizePersianChars(key) + "%";
			if (order == null || order.equals("CON_NAME"))
				return contentDao.findByTypesOrderedLike(filter, order,
						key, true);
			else
				return contentDao.findByTypesOrderedLike(filter,
						order, key, false);
		}
	}

	public Content getMusicContent(long uuid) {
		// Matches on uuid and type MUSIC. Zero rows and several rows both give null.
		Content fil = new Content();
		fil.setUuid(uuid);
		fil.setType("MUSIC");
		List<Content> musicList = contentDao.findByExample(fil);
		if (musicList != null && musicList.size() == 1)
			return musicList.get(0);
		else
			return null;
	}

	public Track getTrack(Long trackId) {
		Track fil = new Track();
		fil.setUuid(trackId);
		List<Track> tracks = trackDao.findByExample(fil);
		if (tracks != null && tracks.size() == 1) {
			return tracks.get(0);
		} else
			return null;
	}

	public boolean isFileCached(Long contentId, Long trackId, String format) {
		// The content-scoped track file is checked first. If it is absent, the track's audio file
		// for the same format is checked. The result is true when either file exists.
		File resPath = net.melsafen.jhub.service.file.FileHelper
				.getTrackFile(contentId, trackId, format);

		if (!resPath.exists()) {
			resPath = net.melsafen.jhub.service.file.FileHelper
					.getTrackAudioFile(trackId, format);
		}

		return resPath.exists();
	}

	public boolean isTrackCached(Track track) {
		// Only the mp4 path is checked, with no fallback.
		File resPath = net.melsafen.jhub.service.file.FileHelper
				.getTrackMp4File(track);

		return resPath.exists();
	}

	// Deletes every stored movie together with its files.
	public int getMovieSize() {
		int sum = 0;

		List<Content> bookList = searchContents(
				new String[] { "MOVIE" }, null, null);
		for (Content content : bookList) {
			sum += getMovieContentSize(content);
		}

		sum += net.melsafen.jhub.service.file.FileHelper.cleanVideos();

		return sum;
	}

	/**
	 * Follows the same per-track sequence as getContentSize, but deletes the files from
	 * listTrackVideoFiles.
	 */
	public int getMovieContentSize(Content book) {
		int sum = 0;

		List<Track> tracks = getTracks(book);
		for (Track track : tracks) {
			drmDao.deleteByUuid(track.getUuid());
			DownloadScheduleReceiver.getInstance()
					.cancelDownload(track.getUuid());
			sum += net.melsafen.jhub.service.file.FileHelper.deleteFiles(
					net.melsafen.jhub.service.file.FileHelper
							.listTrackVideoFiles(track), true);
		}

		contentDao.delete(book);
		return sum;
	}

	public boolean isTrackFileCached(Track track) {
		// Reads the track's content uuid, so the track must have its content set. Otherwise it
		// works like isFileCached, using the track's own data format.
		File resPath = net.melsafen.jhub.service.file.FileHelper
				.getTrackFile(track.getContent().getUuid(), track.getUuid(),
						track.getDataFormat());

		if (!resPath.exists()) {
			resPath = net.melsafen.jhub.service.file.FileHelper
					.getTrackAudioFile(track.getUuid(), track.getDataFormat());
		}

		return resPath.exists();
	}

	public Content getAudiobook(long uuid) {
		Content fil = new Content();
		fil.setUuid(uuid);
		// Applies the same exactly-one rule as getMusicContent, for type ABOOK.
		fil.setType("ABOOK");
		List<Content> musicList = contentDao.findByExample(fil);
		if (musicList != null && musicList.size() == 1)
			return musicList.get(0);
		else
			return null;
	}

	public Content getContentById(long uuid) {
		Content content = new Content();
		content.setUuid(uuid);

		// There is no type filter, and the first row is returned even when several match.
		List<Content> contentList = contentDao.findByExample(content);
		if (contentList == null || contentList.size() == 0)
			return null;
		return contentList.get(0);
	}

	public Cover getCover(Content content) {
		Cover cover = new Cover();
		cover.setContent(content);

		List<Cover> covers = coverDao.findByExample(cover);
		// Several covers for one content count as none, just like zero.
		if (covers == null || covers.size() != 1)
			return null;

		return covers.get(0);
	}

	public List<Track> getTracks(Content content) {
		Track track = new Track();
		track.setContent(content);

		// Returns the catalog's list as it comes back. The deletion methods iterate over it
		// directly.
		return trackDao.findByExample(track);
	}

	public DRM getDrm(long uuid) {
		DRM drm = new DRM();
		drm.setUuid(uuid);

		List<DRM> fils = drmDao.findByExample(drm);
		// Requires exactly one row, whereas BookContentService.getDrm takes the first of any
		// number.
		if (fils != null && fils.size() == 1)
			return fils.get(0);

		return null;
	}

	public Content getMovie(long azUuid) {
		Content azJinn = new Content();
		azJinn.setUuid(azUuid);
		azJinn.setType("MOVIE");
		// Applies the same exactly-one rule, for type MOVIE.
		List<Content> azList = contentDao.findByExample(azJinn);
		if (azList != null && azList.size() == 1)
			return azList.get(0);
		else
			return null;
	}

}
