/*
 * Holds an ordered list of playback entries with a current position, and saves it to a per-name
 * file in a versioned binary format. Entries are added from tracks, then reordered or removed, and
 * the current index is kept pointing at the same entry. load and save convert the list to and from
 * the file that FileHelper maps the name to. The deleted and readOnly flags block save, so a list
 * built from a numeric id is never written. removeTrack, moveUp and moveDown lock on the list
 * object while they change both the list and the index.
 */
package net.melsafen.jhub.service;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import app.log.LoggerFactory;
import app.log.LoggerFactory.TagLogger;
import net.melsafen.jhub.content.model.Content;
import net.melsafen.jhub.content.model.PlaybackState;
import net.melsafen.jhub.content.model.Track;
import net.melsafen.jhub.exception.RuntimeAppException;
import net.melsafen.jhub.service.file.FileHelper;

public class PlayList implements Serializable {

	private static TagLogger log = LoggerFactory.getInstance().getLogger("PlayList");

	private String name;
	private List<PlaybackState> tracks;
	private int currentIndex;
	private boolean changed;
	private boolean deleted;
	/**
	 * save writes this flag into every record, and load keeps the value from the last record it
	 * reads.
	 */
	public boolean repeat;
	public boolean readOnly;

	public PlayList() {

		this.deleted = false;
		this.name = "پیش فرض";
		// Only this constructor turns repeat on; the other two leave it false.
		this.repeat = true;
		this.readOnly = false;
		this.tracks = new ArrayList<PlaybackState>();
		this.currentIndex = 0;
	}

	public PlayList(String name) {

		this.deleted = false;
		this.name = name;
		this.repeat = false;
		this.readOnly = false;
		this.tracks = new ArrayList<PlaybackState>();
		this.currentIndex = 0;
	}

	public PlayList(Long uuid) {
		this.deleted = false;
		this.name = String.valueOf(uuid);
		this.repeat = false;
		// Lists named from a numeric id are read-only, so save always returns false for them.
		this.readOnly = true;
		this.tracks = new ArrayList<PlaybackState>();
		this.currentIndex = 0;
	}

	public void delete() {
		File file = FileHelper.getPlaylistFile(name);
		file.delete();
		// After this, a later save returns false instead of writing the file again.
		deleted = true;
	}

	public void removeTrack(int index) {
		synchronized (tracks) {
			tracks.remove(index);
			// The index moves back when the removed entry was at or before it, so it keeps naming
			// the same entry; for example, current 3 with remove(1) gives 2. Removing index 0
			// while current is 0 gives -1, which the next check clamps to 0.
			if (currentIndex >= index)
				currentIndex--;
			if (currentIndex < 0)
				currentIndex = 0;
		}
	}

	public void addTrack(Track track, String label) {
		Random rand = new Random();
		PlaybackState playbackState = new PlaybackState();
		playbackState.setPosition(rand.nextLong());
		playbackState.setActive(false);
		playbackState.setContentKey(track.getTitle());
		// The track uuid goes in the duration slot and the content uuid in the offset slot; load
		// uses these two values to look up the track and the content again.
		playbackState.setDuration(track.getUuid());
		playbackState.setErrorCode(track.getLength());
		playbackState.setSourcePath(track.getContent().getName());
		playbackState.setOffset(track.getContent().getUuid());
		playbackState.setLabel(label);

		tracks.add(playbackState);
	}

	public void setChanged(boolean changed) {
		this.changed = changed;
	}

	public boolean load(String target) {
		this.name = target;
		// The name and list are replaced before the file is checked, so a failed load leaves an
		// empty list under the new name.
		this.tracks = new ArrayList<>();

		try {
			File file = FileHelper.getPlaylistFile(target);
			if (!file.exists()) {
				log.warn("no such a playlist file to load!");
				return false;
			}
			InputStream in = null;
			try {
				in = new FileInputStream(file);
				DataInputStream dataInputStream = new DataInputStream(in);
				int version = dataInputStream.readInt();
				int nTracks = dataInputStream.readInt();

				// Only format 2 is read; any other version returns false and leaves the list
				// empty.
				switch (version) {
					case 2:
						for (int i = 0; i < nTracks; i++) {
							long position = dataInputStream.readLong();
							String contentKey = dataInputStream.readUTF();
							long duration = dataInputStream.readLong();
							int errorCode = dataInputStream.readInt();
							String sourcePath = dataInputStream.readUTF();
							long offset = dataInputStream.readLong();
							// The flag is stored in each record but kept on the list, so the last
							// record read decides it.
							repeat = dataInputStream.readBoolean();

							Content content = MediaService.getInstance().getContentById(offset);
							// Entries whose content or track is no longer known are skipped, so
							// the loaded list can be shorter than nTracks.
							if (content == null)
								continue;

							Track track = MediaService.getInstance().getTrack(duration);
							if (track == null)
								continue;

							PlaybackState playbackState = new PlaybackState();
							playbackState.setPosition(position);
							playbackState.setActive(false);
							playbackState.setContentKey(contentKey);
							playbackState.setDuration(duration);
							playbackState.setErrorCode(errorCode);
							playbackState.setSourcePath(sourcePath);
							playbackState.setOffset(offset);
							// The label comes from the content type, since save does not write
							// one.
							playbackState.setLabel(content.getType());

							tracks.add(playbackState);
						}

						dataInputStream.close();

						// Loading always starts at the first entry, which is marked active.
						if (tracks.size() > 0)
							tracks.get(0).setActive(true);
						currentIndex = 0;
						return true;
					default:
						return false;
				}
			} finally {
				if (in != null)
					in.close();
			}
		} catch (IOException e) {
			log.error("failed loading playlist file " + target, e);
			try {
				// An unreadable file is removed; this also sets deleted, so later saves of this
				// object return false.
				delete();
			} catch (Exception e2) {
			}
			return false;
		}
	}

	public PlaybackState getCurrent() {
		// Returns null once the index is at or past the end, which includes an empty list.
		if (currentIndex < tracks.size())
			return tracks.get(currentIndex);
		else
			return null;
	}

	public void moveDown(int position) {
		synchronized (tracks) {
			// The last entry cannot move down. The index follows the moved entry, or moves the
			// other way if it named the entry swapped past; for example, with current 2,
			// moveDown(1) makes current 1.
			if (position >= tracks.size() - 1) {
				return;
			}
			PlaybackState playbackState = tracks.remove(position);
			tracks.add(position + 1, playbackState);

			if (currentIndex == position) {
				currentIndex++;
			} else if (currentIndex == position + 1) {
				currentIndex--;
			}
		}
	}

	public boolean rename(String target) {
		File file = FileHelper.getPlaylistFile(this.name);
		File newFile = FileHelper.getPlaylistFile(target);
		// Refuses to overwrite an existing file. If nothing has been saved under the old name yet,
		// only the name changes.
		if (newFile.exists())
			return false;

		if (file.exists() && !file.renameTo(newFile))
			return false;
		this.name = target;
		return true;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void moveUp(int position) {
		synchronized (tracks) {
			// The first entry cannot move up. The index is adjusted in the same way as in
			// moveDown, in the opposite direction.
			if (position == 0) {
				return;
			}
			PlaybackState playbackState = tracks.remove(position);
			tracks.add(position - 1, playbackState);

			if (currentIndex == position) {
				currentIndex--;
			} else if (currentIndex == position - 1) {
				currentIndex++;
			}
		}
	}

	public List<PlaybackState> getTracks() {
		return tracks;
	}

	public void setCurrentIndex(int newIndex) {
		this.currentIndex = newIndex;
	}

	public String getName() {
		return name;
	}

	public boolean isChanged() {
		return changed;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public boolean isFirst() {
		return currentIndex == 0;
	}

	public boolean isLast() {
		// Returns false for an empty list, where size - 1 is -1.
		return currentIndex == tracks.size() - 1;
	}

	public boolean save() {
		if (deleted || readOnly)
			return false;
		try {
			File file = FileHelper.getPlaylistFile(name);
			OutputStream out = null;
			try {
				out = new FileOutputStream(file);
				DataOutputStream dataOutputStream = new DataOutputStream(out);
				// The layout is the format version, then the entry count, then one record per
				// entry in the fixed field order that load reads back.
				dataOutputStream.writeInt(2);
				dataOutputStream.writeInt(tracks.size());
				for (PlaybackState s : tracks) {
					dataOutputStream.writeLong(s.getPosition());
					dataOutputStream.writeUTF(s.getContentKey());
					dataOutputStream.writeLong(s.getDuration());
					dataOutputStream.writeInt(s.getErrorCode());
					dataOutputStream.writeUTF(s.getSourcePath());
					dataOutputStream.writeLong(s.getOffset());
					dataOutputStream.writeBoolean(repeat);
					dataOutputStream.flush();
				}
				dataOutputStream.close();
				return true;
			} finally {
				if (out != null)
					out.close();
			}
		} catch (IOException | RuntimeAppException e) {
			log.error("failed saving playlist file " + name, e);
			return false;
		}
	}

}
