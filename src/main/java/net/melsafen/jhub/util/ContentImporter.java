/*
 * Turns JSON content descriptions from the store into database rows. Each save method looks up
 * existing content by uuid, fills it in, then creates or updates it. It then reloads the content
 * and creates or updates one track row per JSON track before scheduling a cover download. Music
 * and audiobook tracks get a fixed mp3 type, while movie tracks are sorted by size, paid ones are
 * skipped, and each version name becomes the type. The move methods copy a downloaded media file
 * to the path derived from its stored track and wrap any failure in NetworkException.
 */
package net.melsafen.jhub.util;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import net.melsafen.jhub.content.model.Content;
import net.melsafen.jhub.content.model.Cover;
import net.melsafen.jhub.content.model.Track;
import net.melsafen.jhub.database.dao.ContentCatalog;
import net.melsafen.jhub.database.dao.CoverCatalog;
import net.melsafen.jhub.database.dao.TrackCatalog;
import net.melsafen.jhub.exception.NetworkException;
import net.melsafen.jhub.json.SonContent;
import net.melsafen.jhub.jstore.service.IconDownloadTask;
import net.melsafen.jhub.jstore.service.ServerUrls;
import net.melsafen.jhub.service.JSonService;
import net.melsafen.jhub.service.MediaService;
import net.melsafen.jhub.service.file.FileHelper;

public class ContentImporter {
	/**
	 * Writes go through these catalogs, while lookups before each write go through MediaService.
	 */
	private ContentCatalog contentDao = new ContentCatalog();
	private CoverCatalog coverDao = new CoverCatalog();
	private TrackCatalog trackDao = new TrackCatalog();

	/**
	 * Type and data format are both set to the same fixed string, size is left unset, and the
	 * whole JSON track is serialized into data.
	 */
	private void fillTrack(Content content, SonContent jsontrack, Track track) {
		track.setUuid(jsontrack.getUuid());
		track.setTitle(jsontrack.getTitle());
		track.setLength(jsontrack.getDuration());
		track.setInstallDate(new Date().getTime());
		track.setType("Q_mp3");
		track.setDataFormat("Q_mp3");
		track.setContent(content);
		track.setData(JSonService.getGson().toJson(jsontrack));
	}

	/**
	 * Differs from fillTrack in two ways: it also copies size, and it uses the version name for
	 * both type and data format.
	 */
	private void fillTrackWithVersion(Content content, SonContent jsontrack, Track track) {
		track.setUuid(jsontrack.getUuid());
		track.setTitle(jsontrack.getTitle());
		track.setLength(jsontrack.getDuration());
		track.setSize(jsontrack.getSize());
		track.setInstallDate(new Date().getTime());
		track.setType(jsontrack.getVersionName());
		track.setDataFormat(jsontrack.getVersionName());
		track.setContent(content);
		track.setData(JSonService.getGson().toJson(jsontrack));
	}

	/**
	 * The install date is the current time in milliseconds and is overwritten on every save. The
	 * stored JSON comes from copyContent rather than from the full object.
	 */
	private void fillContent(SonContent supp, Content content, String type) {
		content.setUuid(supp.getUuid());
		content.setType(type);
		content.setName(supp.getTitle());
		content.setPublisher(supp.getProducer().getTitle());
		content.setInstallDate(new Date().getTime());
		content.setPublishDate(supp.getPublishDate());
		content.setData(JSonService.getGson().toJson(copyContent(supp)));
	}

	/**
	 * Only the listed fields are copied, so values such as size, paid flag or version name are
	 * absent from the stored content JSON. The tracks list is shared by reference.
	 */
	private SonContent copyContent(SonContent old) {
		SonContent newCon = new SonContent();
		newCon.setArticleId(old.getArticleId());
		newCon.setAuthors(old.getAuthors());
		newCon.setAuthor(old.getAuthor());
		newCon.setDescription(old.getDescription());
		newCon.setProducer(old.getProducer());
		newCon.setPublishDate(old.getPublishDate());
		newCon.setTitle(old.getTitle());
		newCon.setTracks(old.getTracks());
		newCon.setUuid(old.getUuid());
		return newCon;
	}

	/**
	 * Builds the destination from the track's content uuid, track uuid and data format. A missing
	 * track or a failed copy both surface as NetworkException.
	 */
	public void moveAudioFile(File src, long trackUuid) throws NetworkException {
		try {
			Track track = trackDao.findByUuid(trackUuid);

			File dst = FileHelper.getTrackFile(track.getContent().getUuid(), track.getUuid(), track.getDataFormat());

			if (!GeneralUtil.copyFile(src, dst))
				throw new IOException("failed to rename audio file!");
		} catch (Exception e) {
			throw new NetworkException("Unable to make file for audio", e);
		}
	}

	/**
	 * Creates a Cover linked to the content when none exists; otherwise only the icon data of the
	 * existing cover is replaced.
	 */
	public void saveCover(Content content, byte[] cover) {
		Cover existing = MediaService.getInstance().getCover(content);
		if (existing == null) {
			existing = new Cover();
			existing.setIconData(cover);
			existing.setContent(content);
			coverDao.create(existing);
		} else {
			existing.setIconData(cover);
			coverDao.update(existing);
		}
	}

	public void saveAbook(SonContent book) {
		Content newContent = MediaService.getInstance().getAudiobook(book.getUuid());
		if (newContent == null) {
			newContent = new Content();
			fillContent(book, newContent, "ABOOK");
			contentDao.create(newContent);
		} else {
			fillContent(book, newContent, "ABOOK");
			contentDao.update(newContent);
		}

		// The content is fetched again after the create or update, and that instance is what the
		// tracks link to.
		Content managedContent = MediaService.getInstance().getAudiobook(book.getUuid());
		for (SonContent t : book.getTracks()) {
			Track track = MediaService.getInstance().getTrack(t.getUuid());
			if (track == null) {
				track = new Track();
				fillTrack(managedContent, t, track);
				trackDao.create(track);
			} else {
				fillTrack(managedContent, t, track);
				trackDao.update(track);
			}
		}
		// Audiobook covers are requested with the MUSIC type, the same as music.
		IconDownloadTask.create(managedContent, ServerUrls.coverUrl("MUSIC", managedContent.getUuid()));
	}

	/**
	 * Same as moveAudioFile, but the destination comes from getTrackMp4File.
	 */
	public void moveVideoFile(File src, long trackUuid) throws NetworkException {
		try {
			Track track = trackDao.findByUuid(trackUuid);

			File dst = FileHelper.getTrackMp4File(track);

			if (!GeneralUtil.copyFile(src, dst))
				throw new IOException("failed to rename video file!");
		} catch (Exception e) {
			throw new NetworkException("Unable to make file for video", e);
		}
	}

	/**
	 * Same flow as saveAbook, but content is looked up with getMusicContent and stored with type
	 * MUSIC.
	 */
	public void saveMusic(SonContent music) {
		Content newContent = MediaService.getInstance().getMusicContent(music.getUuid());
		if (newContent == null) {
			newContent = new Content();
			fillContent(music, newContent, "MUSIC");
			contentDao.create(newContent);
		} else {
			fillContent(music, newContent, "MUSIC");
			contentDao.update(newContent);
		}

		Content managedContent = MediaService.getInstance().getMusicContent(music.getUuid());
		for (SonContent t : music.getTracks()) {
			Track track = MediaService.getInstance().getTrack(t.getUuid());
			if (track == null) {
				track = new Track();
				fillTrack(managedContent, t, track);
				trackDao.create(track);
			} else {
				fillTrack(managedContent, t, track);
				trackDao.update(track);
			}
		}
		IconDownloadTask.create(managedContent, ServerUrls.coverUrl("MUSIC", managedContent.getUuid()));

	}

	public void saveMovie(SonContent movie) {
		Content newContent = MediaService.getInstance().getMovie(movie.getUuid());
		if (newContent == null) {
			newContent = new Content();
			fillContent(movie, newContent, "MOVIE");
			contentDao.create(newContent);
		} else {
			fillContent(movie, newContent, "MOVIE");
			contentDao.update(newContent);
		}

		Content managedContent = MediaService.getInstance().getMovie(movie.getUuid());
		// Sorts the JSON list in place by ascending size. For example, sizes 700, 300 and 1200
		// become 300, 700 and 1200, so track rows are written smallest first.
		Collections.sort(movie.getTracks(), new Comparator<SonContent>() {
			@Override
			public int compare(SonContent lhs, SonContent rhs) {
				// ascending order
				return lhs.getSize().compareTo(rhs.getSize());
			}
		});

		for (SonContent t : movie.getTracks()) {
			// Paid versions are skipped entirely, so an existing row for a version that is now
			// paid is neither updated nor removed.
			if (t.getPaid())
				continue;

			Track track = MediaService.getInstance().getTrack(t.getUuid());
			if (track == null) {
				track = new Track();
				fillTrackWithVersion(managedContent, t, track);
				trackDao.create(track);
			} else {
				fillTrackWithVersion(managedContent, t, track);
				trackDao.update(track);
			}
		}
		IconDownloadTask.create(managedContent, ServerUrls.coverUrl("MOVIE", managedContent.getUuid()));
	}
}
