/*
 * Keeps the app's playlists in memory behind a lazily created singleton. It holds the saved lists
 * found as .jvpl files, with the default list kept at index 0 and created when none exist, plus
 * one unsaved transient list reached through index -1. Callers pick a list and an item with
 * setCurrentPlayList and setCurrentItem. Next and previous navigation skips items that are neither
 * cached as mp3 files on external storage nor unlocked by a purchased subscription. getCurrentUri
 * builds the media source for the current item from the cached file path or from a download ticket
 * URL fetched through ApiService. Removing items or content can delete emptied non-default
 * playlists and stops playback when the current item is removed.
 */
package net.melsafen.jhub.service;

import android.net.Uri;
import android.os.Environment;

import b.b.a.a.t0.t;
import b.b.a.a.t0.v;
import b.b.a.a.w0.k;
import b.b.a.a.w0.r;
import app.media.watch.h0;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.log.LoggerFactory;
import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.R;
import net.melsafen.jhub.content.model.Content;
import net.melsafen.jhub.content.model.PlaybackState;
import net.melsafen.jhub.content.model.Track;
import net.melsafen.jhub.exception.RuntimeAppException;
import net.melsafen.jhub.json.SonDownload;
import net.melsafen.jhub.jstore.service.ServerUrls;
import net.melsafen.jhub.service.file.FileHelper;
import net.melsafen.jhub.util.AccountUtil;
import net.melsafen.jhub.util.BroadcastHandler;

public class PlayListService {

    private static LoggerFactory.TagLogger log = LoggerFactory.getInstance().getLogger(
            "PlayListService");

    /**
     * Created by the first getInstance call.
     */
    private static PlayListService instance = null;

    /**
     * Saved playlists; index 0 is the default list, which cannot be deleted.
     */
    private List<PlayList> playlists;
    private PlayList transientList;

    /**
     * -1 selects transientList instead of an entry of playlists.
     */
    private int currentPlaylistIndex = 0;

    private k.a_2 dataSourceFactory;

    /**
     * initPlaylists must run here so that playlists exists before any getter is used; the
     * transient list starts as a placeholder until setTransientList replaces it.
     */
    private PlayListService() {
        JHubApp me = JHubApp.me;
        dataSourceFactory = new r(me, h0.a(me,
                me.getString(R.string.app_name)));

        initPlaylists();

        transientList = new PlayList(-1L);
    }

    /**
     * Asks ApiService for a download ticket for the music part partId. Without a ticket it logs
     * the error code and returns null, and createMediaSource then builds its source from a null
     * URI.
     */
    private synchronized Uri resolveTicketUri(Long partId) {
        SonDownload sonDownload = ApiService.getInstance().getDownloadInfo(
                AccountUtil.getAuthToken(), "music", "part", partId, null, null, null,
                null, null, false);

        if (sonDownload.getDownloadTicket() == null) {
            log.error("Could not get ticket #" + sonDownload.getErrorCode());
            return null;
        } else {
            return Uri.parse(ServerUrls.contentDownloadUrl(sonDownload.getDownloadTicket(), AccountUtil.getAuthToken()));
        }
    }

    /**
     * True when the label's subscription flag is on and its SKU has been purchased: MUSIC and
     * ABOOK each have their own flag and SKU, and any other label gives false. The label must not
     * be null.
     */
    private boolean isLocked(PlaybackState item) {
        if (item.getLabel().equals("MUSIC")) {
            return JHubApp.me.getResources().getBoolean(R.bool.music_subscribe) && InventoryLoader.isPurchased(JHubApp.me.getString(R.string.music_subscriber_sku));
        } else if (item.getLabel().equals("ABOOK")) {
            return JHubApp.me.getResources().getBoolean(R.bool.ugc_subscribe) && InventoryLoader.isPurchased(JHubApp.me.getString(R.string.ugc_subscriber_sku));
        } else {
            return false;
        }
    }

    private boolean isCached(PlaybackState item) {
        if (MediaService.getInstance().isFileCached(item.getOffset(), item.getDuration(), "mp3")) {
            return true;
        }

        return false;
    }

    private v createMediaSource(PlaybackState item) {
        Uri mediaSourceUri = null;

        if (isCached(item)) {
            mediaSourceUri = Uri.parse("file://" + Environment.getExternalStorageDirectory().getPath() +
                    FileHelper.getTracksPath() + "/" + item.getOffset() + "/" +
                    item.getDuration() + ".mp3");
        } else if (isLocked(item)) {
            // getDuration is passed as the part id for the ticket request.
            mediaSourceUri = resolveTicketUri(item.getDuration());
        }

        return new t.b_2(dataSourceFactory).a(mediaSourceUri);
    }

    /**
     * index is looked up in the current playlist, not in whichever list a caller happens to be
     * showing.
     */
    private boolean isPlayable(int index) {
        PlaybackState item = getItem(getCurrentPlaylistIndex(), index);

        return isLocked(item) ||
                isCached(item);
    }

    /**
     * listFiles returns null when the directory cannot be listed; scanPlaylists checks for that.
     */
    private File[] getPlaylistFiles() {
        File v = FileHelper.getPlaylistsFile();
        File[] listPlFiles = v.listFiles(new FileFilter() {

            @Override
            public boolean accept(File pathname) {
                return pathname.getName().endsWith(".jvpl") && pathname.isFile();
            }
        });
        return listPlFiles;
    }

    /**
     * Re-runs initPlaylists when the list is empty, for example after a RuntimeAppException in an
     * earlier scan, so callers always get at least the default list when saving works.
     */
    public static PlayListService getInstance() {

        if (instance == null) {
            instance = new PlayListService();
        } else {
            if (instance.getPlaylists().size() == 0) {
                instance.initPlaylists();
            }
        }

        return instance;
    }

    /**
     * Creates and saves a default list only when the scan found nothing; a RuntimeAppException is
     * logged and may leave the list empty.
     */
    private void initPlaylists() {
        try {
            scanPlaylists();
            if (playlists.size() == 0) {
                PlayList playList = new PlayList();
                playList.save();
                playlists.add(playList);
            }
        } catch (RuntimeAppException e) {
            log.error("initPlaylists", e);
        }
    }

    /**
     * Rebuilds playlists from disk; files whose load fails are skipped.
     */
    private void scanPlaylists() {
        playlists = new ArrayList<>();

        File[] listPlFiles = getPlaylistFiles();

        if (listPlFiles != null) {
            for (File pFile : listPlFiles) {
                PlayList e = new PlayList();
                if (e.load(pFile.getName().replaceAll(".jvpl", ""))) {
                    // the default playlist, named as a new PlayList is, stays at index 0 whatever
                    // order the files are listed in
                    playlists.add(e.getName().equals(new PlayList().getName()) ? 0 : playlists.size(), e);
                }
            }
        }
    }

    /**
     * Throws when either index is out of range, because getPlaylist returns null for an unknown
     * list.
     */
    public PlaybackState getItem(int playlistIndex, int index) {
        return getPlaylist(playlistIndex).getTracks().get(index);
    }

    /**
     * Index 0 is refused. Deleting the current list stops playback and selects item 0 of the
     * default list. Index -1 only resets the selection, since the transient list is not in
     * playlists. Example: with list 3 current, deleting list 1 makes the current index 2, so the
     * same list stays selected.
     */
    public void deletePlaylist(int index) {
        if (index == 0) {
            throw new IndexOutOfBoundsException("playlist default cannot delete!");
        }

        if (index == currentPlaylistIndex) {
            currentPlaylistIndex = 0;
            if (PlaybackService.getInstance() != null) {
                PlaybackService.getInstance().stopPlayback(true);
            }
            setCurrentPlayList(currentPlaylistIndex, 0);
        }
        if (index != -1) {
            getPlaylist(index).delete();
            playlists.remove(index);
            if (index < currentPlaylistIndex) {
                currentPlaylistIndex--;
            }
        }
    }

    /**
     * Removing the currently selected item stops playback and falls back to list 0 when a
     * PlaybackService exists. A non-default list, including the transient one at -1, that becomes
     * empty is deleted when checkEmpty is set, and the tab view is told to refresh.
     */
    public void removeItem(int playlistIndex, int i, boolean checkEmpty) {
        if (getCurrentPlaylistIndex() == playlistIndex && getCurrentItemIndex() == i) {
            if (PlaybackService.getInstance() != null) {
                PlaybackService.getInstance().stopPlayback(true);
                currentPlaylistIndex = 0;
            }
        }

        getPlaylist(playlistIndex).removeTrack(i);

        if (playlistIndex != 0) {
            if (getPlaylistItems(playlistIndex).size() == 0 && checkEmpty) {
                deletePlaylist(playlistIndex);
                BroadcastHandler.sendBroadcast("refreshSlidingTabView");
            }
        }
    }

    /**
     * Copies each item into a fresh, inactive state so the new list shares no objects with the
     * source; the list is saved and then appended at the last index.
     */
    public void createPlaylistFromItems(List<PlaybackState> items, String playlistName) {
        PlayList playList = new PlayList(playlistName.trim());

        for (PlaybackState item : items) {
            PlaybackState state = new PlaybackState();
            state.setPosition(item.getPosition());
            state.setActive(false);
            state.setContentKey(item.getContentKey());
            state.setDuration(item.getDuration());
            state.setErrorCode(item.getErrorCode());
            state.setSourcePath(item.getSourcePath());
            state.setOffset(item.getOffset());
            state.setLabel(item.getLabel());
            playList.getTracks().add(state);
        }

        playList.save();
        addPlaylist(playList);
    }

    /**
     * Replaces the transient list; it is not written to disk here.
     */
    public void setTransientList(List<Track> tracks, String sourcePath, Long offset) {
        transientList = new PlayList(offset);

        for (Track track : tracks) {
            transientList.addTrack(track, sourcePath);
        }
    }

    public void createPlaylistFromTracks(List<Track> tracks, String sourcePath, String playlistName) {
        PlayList list = new PlayList(playlistName.trim());

        for (Track track : tracks) {
            list.addTrack(track, sourcePath);
        }

        list.save();
        addPlaylist(list);
    }

    /**
     * Lists are walked from last to first so that deleting an emptied list does not shift lists
     * still to be visited. Within a list, matches are removed from the highest index down: for
     * matches at 1 and 4, 4 goes first so that 1 stays valid. Items match when their offset equals
     * the content's UUID.
     */
    public void removeContent(Content content) {
        for (int l = playlists.size() - 1; l >= 0; l--) {
            List<Integer> removeList = new ArrayList<Integer>();

            for (int b = 0; b < getPlaylistItems(l).size(); b++) {
                if (getItem(l, b).getOffset().equals(content.getUuid())) {
                    removeList.add(b);
                }
            }

            Collections.reverse(removeList);
            for (Integer index : removeList) {
                removeItem(l, index, true);
            }
        }

        if (transientList.getName().equals(String.valueOf(content.getUuid()))) {
            deletePlaylist(-1);
        }
    }

    public void addTrack(Track humanPart, String sourcePath, int plIndex) {
        PlayList playList = getPlaylist(plIndex);

        playList.addTrack(humanPart, sourcePath);
    }

    /**
     * Appends without saving; callers save the list first when it must persist.
     */
    public void addPlaylist(PlayList playList) {
        playlists.add(playList);
    }

    public boolean hasCurrentPlayList() {
        return getCurrentPlayList() != null;
    }

    public boolean renamePlaylist(int plIndex, String newTitle) {
        return getPlaylist(plIndex).rename(newTitle);
    }

    public int getCurrentPlaylistIndex() {
        return currentPlaylistIndex;
    }

    /**
     * -1 gives the transient list, and any other bad index gives null instead of throwing, for
     * example index 5 when only 3 lists exist.
     */
    public PlayList getPlaylist(int plIndex) {
        try {
            if (plIndex != -1) {
                return playlists.get(plIndex);
            } else {
                return transientList;
            }
        } catch (Exception e) {
            return null;
        }
    }

    public void moveItemDown(int plIndex, int index) {
        getPlaylist(plIndex).moveDown(index);
    }

    public String getPlaylistName(int plIndex) {
        return getPlaylist(plIndex).getName();
    }

    public PlaybackState getCurrentState() {
        return getCurrentPlayList().getCurrent();
    }

    public void moveItemUp(int plIndex, int index) {
        getPlaylist(plIndex).moveUp(index);
    }

    public int getCurrentItemIndex() {
        return getCurrentPlayList().getCurrentIndex();
    }

    public List<PlaybackState> getPlaylistItems(int plIndex) {
        return getPlaylist(plIndex).getTracks();
    }

    /**
     * The index is assigned before anything can fail, so a bad index is still kept even though the
     * error is only logged. Only the selected list ends up marked as changed; the transient list
     * is not cleared by the loop.
     */
    public void setCurrentPlayList(int playlistIndex, int playListItemIndex) {
        try {
            currentPlaylistIndex = playlistIndex;

            for (PlayList list : playlists) {
                list.setChanged(false);
            }

            getCurrentPlayList().setChanged(true);
            getCurrentPlayList().setCurrentIndex(playListItemIndex);
        } catch (Exception e) {
            log.error("setCurrentPlayList", e);
        }
    }

    public PlayList getCurrentPlayList() {
        if (currentPlaylistIndex != -1) {
            return getPlaylist(currentPlaylistIndex);
        } else {
            return transientList;
        }
    }

    public void savePlaylist(int index) {
        getPlaylist(index).save();
    }

    /**
     * Returns a media source object, not a Uri, built for the current state.
     */
    public v getCurrentUri() {
        return createMediaSource(getCurrentState());
    }

    /**
     * The argument is passed to setCurrentIndex of the current list, so it selects an item within
     * that list.
     */
    public void setCurrentItem(int playlistIndex) {
        try {
            for (PlayList list : playlists) {

                list.setChanged(false);
            }

            getCurrentPlayList().setChanged(true);
            getCurrentPlayList().setCurrentIndex(playlistIndex);
        } catch (Exception e) {
            log.error("setCurrentPlayListItem", e);
        }
    }

    /**
     * Scans forward from the item after the current one and selects the first playable item.
     * Example: current 2, item 3 neither cached nor unlocked, item 4 cached, so 4 becomes current
     * and is returned. Gives null when the current item is last or nothing after it is playable.
     */
    public PlaybackState getNextItem() {
        if (!getCurrentPlayList().isLast()) {
            for (int i = getCurrentItemIndex() + 1;
                 i < getCurrentPlayList().getTracks().size(); i++) {
                if (isPlayable(i)) {
                    setCurrentItem(i);
                    return getItem(getCurrentPlaylistIndex(), i);
                }
            }
        }

        return null;
    }

    public List<PlayList> getPlaylists() {
        return playlists;
    }

    /**
     * Mirror of getNextItem, scanning backward toward index 0.
     */
    public PlaybackState getPreviousItem() {
        if (!getCurrentPlayList().isFirst()) {
            for (int i = getCurrentItemIndex() - 1; i >= 0; i--) {
                if (isPlayable(i)) {
                    setCurrentItem(i);
                    return getItem(getCurrentPlaylistIndex(), i);
                }
            }
        }

        return null;
    }

    /**
     * Any exception, such as an invalid current list index, also counts as empty.
     */
    public boolean isEmpty() {
        try {
            if (getPlaylists() == null || getPlaylists().size() == 0) return true;
            if (getPlaylistItems(currentPlaylistIndex).isEmpty()) return true;
        } catch (Exception ex) {
            return true;
        }
        return false;
    }

    // true when the current item can be played: kept on the device, or unlocked for streaming
    public boolean isAvailable() {
        return !isEmpty() && isPlayable(getCurrentItemIndex());
    }

    // true when there is nothing to play
    public boolean isStopped() {
        return isEmpty();
    }

    // true when the current item is first or nothing before it can be played
    public boolean isFirst() {
        return getCurrentPlayList().isFirst() || !hasPreviousPlayable();
    }

    // true when the current item is last or nothing after it can be played
    public boolean isLast() {
        return getCurrentPlayList().isLast() || !hasNextPlayable();
    }

    /**
     * Runs the same scan as getNextItem without changing the selection.
     */
    public boolean hasNextPlayable() {
        if (!getCurrentPlayList().isLast()) {
            for (int i = getCurrentItemIndex() + 1;
                 i < getCurrentPlayList().getTracks().size(); i++) {
                if (isPlayable(i)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Runs the same scan as getPreviousItem without changing the selection.
     */
    public boolean hasPreviousPlayable() {
        if (!getCurrentPlayList().isFirst()) {
            for (int i = getCurrentItemIndex() - 1; i >= 0; i--) {
                if (isPlayable(i)) {
                    return true;
                }
            }
        }

        return false;
    }

    public PlaybackState next() {
        return getNextItem();
    }

    public PlaybackState previous() {
        return getPreviousItem();
    }

}
