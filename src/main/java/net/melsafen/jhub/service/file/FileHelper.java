/*
 * Maps the app's files onto shared and app-specific external storage, and cleans them up. Most
 * locations are relative paths built from a root string resource: temp, Apk, JMedia with Tracks
 * and playlists, and JBook/Books. The get* methods resolve these paths against a writable storage
 * root and create parent folders as they go. The list* methods search the same paths under each
 * root from getStorageRoots, and the clean* methods feed those lists into deleteFiles, some after
 * dropping files that belong to downloads AppService reports as active. trimCache separately keeps
 * the app cache directory under a size limit; it is synchronized, and the other methods are not.
 */
package net.melsafen.jhub.service.file;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import app.log.LoggerFactory;
import app.log.LoggerFactory.TagLogger;
import app.util.TempFiles;

import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.melsafen.jhub.JHubApp;
import net.melsafen.jhub.R;
import net.melsafen.jhub.content.model.Track;
import net.melsafen.jhub.exception.RuntimeAppException;
import net.melsafen.jhub.json.SonContent;
import net.melsafen.jhub.jstore.model.Dwn;
import net.melsafen.jhub.jstore.service.AppService;
import net.melsafen.jhub.jstore.service.DownloadScheduleReceiver;
import net.melsafen.jhub.util.PermissionUtil;
import net.melsafen.jhub.util.PrefsHelper;

public class FileHelper {

    /**
     * Shared logger for deletion outcomes and cache trimming statistics.
     */
    private static TagLogger log = LoggerFactory.getInstance().getLogger("FileHelper");

    /**
     * Every app folder path here is this value plus a suffix, and it is always appended to a
     * storage root rather than used as an absolute path.
     */
    private static String getRootPath() {
        return JHubApp.me.getString(R.string.path_jstore_root);
    }

    /**
     * getWritableStorageFile has already created the parents, so mkdir only has to make the last
     * segment. The returned File comes from the TempFiles instance for that folder's absolute
     * path.
     */
    public static File getTempDirectory() {
        String tmpPath = getTempPath();
        File tmp = getWritableStorageFile(tmpPath);
        tmp.mkdir();
        return TempFiles.getInstance(tmp.getAbsolutePath()).createTempFile();
    }

    /**
     * Matches regular files ending in .tmp or .temp anywhere under the root folder on each storage
     * root; directories are never matched but are still searched.
     */
    private static List<File> listStaleTempFiles() {
        List<File> roots = findInStorages(getRootPath());
        return listFilesRecursive(roots, new FileFilter() {

            @Override
            public boolean accept(File pathname) {
                String name = pathname.getName();
                return pathname.isFile() && (name.endsWith(".tmp") || name.endsWith(".temp"));
            }

        });
    }

    private static String getTempPath() {
        return getRootPath() + "/temp";
    }

    public static String getTracksPath() {
        return getMediaDir() + "/Tracks";
    }

    /**
     * Only runs below Lollipop, creating the root, temp and playlists folders on shared storage
     * plus the id folder in the app cache. On newer versions, parent folders are made by the get*
     * methods when a file is requested.
     */
    public static void ensureDirectories() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            new File(Environment.getExternalStorageDirectory().getAbsolutePath() + getRootPath()).mkdirs();
            new File(Environment.getExternalStorageDirectory().getAbsolutePath() + getTempPath()).mkdirs();
            new File(Environment.getExternalStorageDirectory().getAbsolutePath() + getPlaylistsDir()).mkdirs();
            new File(JHubApp.me.getCacheDir() + "/id").mkdirs();
        }
    }

    /**
     * The block count is cast to long before multiplying, so large volumes cannot overflow int:
     * 4,000,000 blocks of 4096 bytes is 16,384,000,000 bytes.
     */
    public static long getTotalStorageBytes() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
        return ((long) stat.getBlockCount()) * stat.getBlockSize();
    }

    /**
     * Deletes depth-first and returns how many regular files were removed; directories removed
     * along the way are not counted. A directory is removed only when it is empty after its
     * children are processed, so one failed child delete keeps all of its ancestors.
     */
    public static int deleteRecursively(File file) {
        int countDeletes = 0;
        if (file.isDirectory()) {

            if (file.list().length == 0) {

                file.delete();

            } else {

                for (String temp : file.list()) {
                    File fileDelete = new File(file, temp);
                    countDeletes += deleteRecursively(fileDelete);
                }

                // The directory is listed again because its children may just have been removed;
                // only an empty listing allows the delete.
                if (file.list().length == 0) {
                    file.delete();
                }
            }

        } else {
            boolean result = file.delete();
            if (result)
                countDeletes++;
            log.info("DELETE " + file.getAbsolutePath() + " >> " + result);
        }
        return countDeletes;
    }

    /**
     * Removes directories bottom-up as they become empty, so a folder whose only contents are
     * empty subfolders goes as well. Entries that are regular files are left in place and add
     * nothing to the returned count.
     */
    private static int deleteContents(List<File> files) {
        int countDeletes = 0;
        for (File file : files) {
            if (file.isDirectory()) {

                if (file.list().length == 0) {

                    file.delete();

                } else {

                    for (String temp : file.list()) {
                        File fileDelete = new File(file, temp);
                        countDeletes += deleteContents(Collections.singletonList(fileDelete));
                    }
                    if (file.list().length == 0) {
                        file.delete();
                    }

                }
            }
        }

        return countDeletes;
    }

    /**
     * Sums deleteRecursively over the entries. With deleteFolder set, on Lollipop and later, it
     * then tries to remove each entry's direct parent; higher ancestors are never considered.
     */
    public static int deleteFiles(List<File> files, boolean deleteFolder) {

        int deleted = 0;

        for (File file : files) {

            deleted += deleteRecursively(file);

            if (deleteFolder && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // keep non-empty parents and the app's own base folders
                File[] parentFiles = file.getParentFile().listFiles();
                // A null listing does not take this branch, so the parent delete is still
                // attempted and its result logged.
                if (parentFiles != null && (parentFiles.length != 0
                        || file.getParentFile().getAbsolutePath().endsWith(getApkDir())
                        || file.getParentFile().getAbsolutePath().endsWith(getMediaDir())
                        || file.getParentFile().getAbsolutePath().endsWith(getTempPath())
                        || file.getParentFile().getAbsolutePath().endsWith(getPlaylistsDir())))
                    continue;
                boolean result = file.getParentFile().delete();
                log.info("DELETE FOLDER " + file.getParentFile().getAbsolutePath() + " >> " + result);
            }

        }
        return deleted;
    }

    /**
     * Returns how many cache files were deleted. With force, every regular file under the cache
     * directory goes. Otherwise the files are sorted newest first and a limit is chosen, and only
     * the newest files that fit within that limit are kept. Any Throwable is caught and logged,
     * and the count reached so far is returned.
     */
    public synchronized static int trimCache(boolean force) {
        int count = 0;
        try {
            if (!force) {
                // listFiles may return null; collectFiles ignores that, so an unreadable cache
                // yields an empty list and nothing is deleted.
                File[] files = JHubApp.me.getCacheDir().listFiles();

                List<File> flatCacheList = new ArrayList<File>();
                collectFiles(files, flatCacheList);

                // newest files first
                Collections.sort(flatCacheList, new Comparator<File>() {
                    @Override
                    public int compare(File lhs, File rhs) {
                        long result = 0l;
                        try {
                            result = rhs.lastModified() - lhs.lastModified();
                        } catch (Throwable e) {
                            // A failing lastModified makes the pair compare as equal instead of
                            // aborting the sort.
                            return 0;
                        }
                        // Long.signum turns the long difference into -1, 0 or 1. A plain int cast
                        // could lose the sign: a difference of 4,294,967,296 ms would cast to 0.
                        return Long.signum(result);
                    }
                });

                long currentCacheSize = 0;
                for (File file : flatCacheList) {
                    currentCacheSize += file.length();
                }
                long optimumCacheSize;
                // A setting of "1", "2" or "3" fixes the limit at 5, 10 or 15 MB; any other value
                // lets computeCacheLimit derive it from the space on the volume.
                String prefCacheSize = PrefsHelper.getStringPref(JHubApp.me, "PREFS_SETTINGS_CACHE");
                if (prefCacheSize.equals("1"))
                    optimumCacheSize = 5 * 1024 * 1024;
                else if (prefCacheSize.equals("2"))
                    optimumCacheSize = 10 * 1024 * 1024;
                else if (prefCacheSize.equals("3"))
                    optimumCacheSize = 15 * 1024 * 1024;
                else
                    optimumCacheSize = computeCacheLimit(currentCacheSize);

                log.info("optimumCacheSize: " + (optimumCacheSize / (1024 * 1024)) + " mb");

                log.info("current cache status:  " + flatCacheList.size() + " files, " + (currentCacheSize / (1024 * 1024)) + " mb");
                // Below the limit nothing is deleted and 0 is returned; at or above it, trimming
                // goes ahead.
                if (currentCacheSize < optimumCacheSize) {
                    return 0;
                }

                // Keeps the newest files while their running total fits the limit, and stops at
                // the first file that would overflow it. Example with a 10 MB limit and
                // newest-first sizes 4, 5, 3 and 2 MB: the sum reaches 9 MB, 9 + 3 exceeds 10, so
                // the loop stops at the third file.
                long sum = 0;
                int i = 0;
                for (; i < flatCacheList.size(); i++) {
                    File file = flatCacheList.get(i);
                    if (file.length() + sum > optimumCacheSize) {
                        break;
                    }
                    sum += file.length();
                }

                // Deletes from the index where the keep loop stopped, so in the example above the
                // 3 MB and 2 MB files go, even though the 2 MB file alone would have fit. Failed
                // deletes are not counted.
                for (; i < flatCacheList.size(); i++) {
                    File f = flatCacheList.get(i);
                    if (f.delete()) {
                        count++;
                    }
                }
            } else {
                File[] files = JHubApp.me.getCacheDir().listFiles();
                List<File> flatCacheList = new ArrayList<File>();
                collectFiles(files, flatCacheList);
                for (File f : flatCacheList) {
                    if (f.delete()) {
                        count++;
                    }
                }
            }
        } catch (Throwable t) {
            log.warn("Unable to delete cache", t);
        }
        log.debug("Clean Up Cache: " + count + " files");
        return count;
    }

    // Cache size limit derived from the free and total space of the cache volume.
    private static long computeCacheLimit(final long currentCacheSize) {

        final int _MB = 1024 * 1024;

        // Usable space, when reported above zero, replaces free space. nfree below is that value
        // minus the current cache size, and it selects the band for the limit.
        long free = JHubApp.me.getCacheDir().getFreeSpace();
        long total = JHubApp.me.getCacheDir().getTotalSpace();
        long usable = JHubApp.me.getCacheDir().getUsableSpace();

        if (usable > 0) {
            free = usable;
        }

        // Volumes over 500 MB get a limit between 5 and 30 MB. Example: 18 MB free and a 4 MB
        // cache give nfree 14 MB, in the under-20 MB band: max(min(4, 20), 10) = 10 MB, which
        // stays inside the clamp. An nfree of 40 MB gives 30 MB.
        if (total > 500 * _MB) {

            long nfree = free - currentCacheSize;

            long plim = 0;
            if(nfree < 0){
                // A negative nfree keeps the limit at the current cache size before clamping, so a
                // 50 MB cache is cut down to 30 MB.
                plim = currentCacheSize;
            } else if(nfree < 10 * _MB){
                plim = Math.min(currentCacheSize, 2 * _MB);
            } else if(nfree < 20 * _MB){
                plim = Math.max(Math.min(currentCacheSize, 20 * _MB), 10 * _MB);
            } else {
                plim = 30 * _MB;
            }

            plim = Math.max(plim, 5 * _MB);
            plim = Math.min(plim, 30 * _MB);

            return plim;
        }

        // Smaller volumes get a limit between 5 and 20 MB. An nfree of 3 MB gives min(cache, 2
        // MB), which the 5 MB floor lifts to 5 MB. The band under 20 MB always yields 10 MB,
        // because min(cache, 5 MB) never exceeds 10 MB.
        long nfree = free - currentCacheSize;

        long plim = 0;
        if(nfree < 0){
            // With a negative nfree the limit is at least 10 MB, or the cache size if larger, then
            // capped: a 25 MB cache gives 20 MB.
            plim = Math.max(10* _MB, currentCacheSize);
        } else if(nfree < 5 * _MB){
            plim = Math.min(currentCacheSize, 2 * _MB);
        } else if(nfree < 20 * _MB){
            plim = Math.max(Math.min(currentCacheSize, 5 * _MB), 10 * _MB);
        } else {
            plim = 10 * _MB;
        }

        plim = Math.max(plim, 5 * _MB);
        plim = Math.min(plim, 20 * _MB);

        return plim;
    }

    /**
     * Creates the id folder in the app cache but not the file itself; cleanCachedIds removes these
     * files.
     */
    public static File getCachedIdFile(Long id) {
        String cachePath = JHubApp.me.getCacheDir() + "/id/" + id;
        File file = new File(cachePath);
        file.getParentFile().mkdirs();
        return file;
    }

    /**
     * The path is Tracks/<product>/<track><ext> on shared storage. An existing non-empty file is
     * returned for reuse, and an empty one is deleted first.
     */
    public static File getTrackFile(Long product, Long track, String dataFormat) {
        return getWritableStorageFile(
                getTracksPath() + "/" + product + "/" + track + extensionFor(dataFormat));
    }

    /**
     * Resolved under the preferred root. listApkFiles and listOrphanFiles find these files by the
     * "<package>_" prefix.
     */
    public static File getApkFile(String packageName, String version) {
        return getWritableMemoryFile(getApkDir() + "/" + packageName + "_" + version + ".apk");
    }

    /**
     * The name follows "<fatal name>.fatal.yyyyMMdd.HHmmss.txt", which listFatalLogs matches.
     * Locale.US keeps the timestamp in ASCII digits whatever the device locale.
     */
    public static File getFatalLogFile(Date now) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd.HHmmss", Locale.US);
        return getWritableFile(getRootPath() + "/" + JHubApp.me.getString(R.string.store_fatal_name)
                + ".fatal." + sdf.format(now) + ".txt");
    }

    public static File getTrackVideoFile(SonContent content, SonContent track) {
        return getWritableStorageFile(
                getTracksPath() + "/" + content.getUuid() + "/" + track.getUuid() + ".mp4");
    }

    /**
     * Returns the package's APK, partial download and OBB files only when the download scheduler
     * has no entry for the uuid; otherwise the list is empty.
     */
    public static List<File> listOrphanFiles(Long uuid, String packageName) {
        List<File> files = new ArrayList<File>();
        if (DownloadScheduleReceiver.getInstance().findDownload(uuid) == null) {
            files.addAll(listApkFiles(packageName));
            files.addAll(listPartialDownloads(packageName));
            files.addAll(listObbFiles(packageName));
        }
        return files;
    }

    /**
     * A null package matches every .apk file. Otherwise the name must start with "<package>_", so
     * "com.app" matches "com.app_2.apk" but not "com.app2_1.apk".
     */
    public static List<File> listApkFiles(final String packageName) {
        List<File> roots = findInStorages(getApkDir());
        return listFilesRecursive(roots, new FileFilter() {

            @Override
            public boolean accept(File pathname) {
                String name = pathname.getName();
                return (packageName == null || name.startsWith(packageName + "_")) && name.endsWith(".apk");
            }

        });
    }

    /**
     * Adds each directory's entries accepted by the filter, or all entries, directories included,
     * when the filter is null. It then recurses into the subdirectories, so a folder's matches
     * come before its descendants'. A missing or unreadable directory gives null from listFiles
     * and is skipped.
     */
    private static List<File> listFilesRecursive(List<File> dirs, FileFilter filter) {
        List<File> files = new ArrayList<File>();
        for (File file : dirs) {
            List<File> nestedDirs = new ArrayList<File>();
            File[] matched;
            if (filter != null)
                matched = file.listFiles(filter);
            else
                matched = file.listFiles();
            if (matched != null)
                files.addAll(Arrays.asList(matched));
            File[] subdirs = file.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return pathname.isDirectory();
                }
            });
            if (subdirs != null)
                nestedDirs.addAll(Arrays.asList(subdirs));
            if (nestedDirs.size() > 0) {
                files.addAll(listFilesRecursive(nestedDirs, filter));
            }
        }
        return files;
    }

    /**
     * Gathers every existing copy of a track on any storage root: the content-scoped path
     * Tracks/<content>/<track><ext>, the flat path Tracks/<track><ext>, and the temp download
     * <track>.tmp.
     */
    public static List<File> listTrackFiles(Track track) {
        String tracksPathContent = getTracksPath() + "/"
                + track.getContent().getUuid() + "/" + track.getUuid()
                + FileHelper.extensionFor(track.getDataFormat());
        String tracksPath = getTracksPath() + "/"
                + track.getUuid() + FileHelper.extensionFor(track.getDataFormat());
        String tmpPath = getTempPath() + "/" + track.getUuid() + ".tmp";

        List<File> files = findInStorages(tracksPathContent);
        files.addAll(findInStorages(tracksPath));
        files.addAll(findInStorages(tmpPath));
        return files;
    }

    /**
     * Resolves the temp path through getWritableMemoryFile, whose only removal step deletes an
     * existing entry of zero length; other contents of the temp folder are left as they are.
     */
    public static void clearTemp() {
        getWritableMemoryFile(getTempPath());
    }

    /**
     * Flattens entries depth-first, keeping only regular files. A null array, as listFiles gives
     * for a non-directory or unreadable path, ends that branch.
     */
    private static void collectFiles(File[] from, List<File> to) {
        if (from == null)
            return;
        for (File f : from) {
            if (f.isFile())
                to.add(f);
            else
                collectFiles(f.listFiles(), to);
        }
    }

    /**
     * Climbs from the file to its nearest existing ancestor, so a path not yet created can be
     * checked before writing. If StatFs throws, it falls back to getUsableSpaceOf. It returns 0
     * when no ancestor exists.
     */
    public static long getAvailableSpace(File file) {
        File upthere = file;
        try {
            while (upthere != null && !upthere.exists())
                upthere = upthere.getParentFile();

            if (upthere != null && upthere.exists()) {
                StatFs stat = new StatFs(upthere.getAbsolutePath());
                long blockSize = stat.getBlockSize();
                // The cast to long before multiplying avoids int overflow, as in
                // getTotalStorageBytes.
                long availSize = ((long) stat.getAvailableBlocks()) * blockSize;
                return availSize;
            }
        } catch (Exception e) {
            return getUsableSpaceOf(file);
        }
        return 0;
    }

    public static File getAvatarFile() {
        return getWritableMemoryFile(getTempPath() + "/avatar.jpg");
    }

    public static File getBookFile(Long product) {
        return getWritableStorageFile(getBooksDir() + "/" + product + ".jbook");
    }

    /**
     * Book parts sit in a folder named after the book uuid, which listBookFolderFiles lists.
     */
    public static File getBookPartFile(Long bookUuid, String uuid) {
        return getWritableStorageFile(getBooksDir() + "/" + bookUuid + "/" + uuid);
    }

    /**
     * Matches "<package>_" names ending in .tmp, the form getTempFile produces; a null package
     * matches every .tmp file.
     */
    private static List<File> listPartialDownloads(final String packageName) {
        List<File> roots = findInStorages(getTempPath());
        return listFilesRecursive(roots, new FileFilter() {

            @Override
            public boolean accept(File pathname) {
                String name = pathname.getName();
                return (packageName == null || name.startsWith(packageName + "_")) && name.endsWith(".tmp");
            }

        });
    }

    public static File getTempFile(String packageName, String version) {
        return getWritableMemoryFile(getTempPath() + "/" + packageName + "_" + version + ".tmp");
    }

    public static File getTrackMp4File(Track track) {
        return getWritableStorageFile(
                getTracksPath() + "/" + track.getContent().getUuid() + "/" + track.getUuid() + ".mp4");
    }

    /**
     * Deletes every entry found under the root folder on each storage root, with parent folder
     * removal on Lollipop and later.
     */
    public static int clearRoot() {
        return deleteFiles(listRootFiles(), true);
    }

    /**
     * When the file does not exist, it goes back to getAvailableSpace with the parent. The two
     * methods thus climb until they reach an existing folder or null, and null gives 0.
     */
    private static long getUsableSpaceOf(File file) {
        if (file == null)
            return 0;
        if (file.exists()) {
            return file.getUsableSpace();
        } else {
            return getAvailableSpace(file.getParentFile());
        }
    }

    public static File getTrackAudioFile(Long product, String dataFormat) {
        return getWritableStorageFile(
                getTracksPath() + "/" + product + extensionFor(dataFormat));
    }

    public static File getObbFile(String obbName, String fileName) {
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/Android/obb/" + obbName + "/" + fileName);
        // Only the parent folder is created; the file itself is left for the caller.
        file.getParentFile().mkdirs();
        return file;
    }

    /**
     * Matches by substring, checked in order: "jvf+mp3" gives ".jvf", "audio/mp3" gives ".mp3",
     * and anything else gives ".unknown".
     */
    private static String extensionFor(String dataFormat) {
        if (dataFormat.contains("jvf"))
            return ".jvf";
        if (dataFormat.contains("mp3"))
            return ".mp3";
        return ".unknown";
    }

    /**
     * Finds the finished book and its temp download on every storage root.
     */
    public static List<File> listBookFilesById(Long uuid) {
        String mediaPath = getBooksDir() + "/" + uuid + ".jbook";
        String tempPath = getTempPath() + "/" + uuid + ".tmp";
        List<File> files = findInStorages(mediaPath);
        files.addAll(findInStorages(tempPath));
        return files;
    }

    public static List<File> listTrackVideoFiles(Track track) {
        String mediaPath = getTracksPath() + "/"
                + track.getContent().getUuid() + "/" + track.getUuid() + ".mp4";
        String tempPath = getTempPath() + "/" + track.getUuid() + ".tmp";
        List<File> files = findInStorages(mediaPath);
        files.addAll(findInStorages(tempPath));
        return files;
    }

    /**
     * Deletes the files under the cache id folder without removing parent folders.
     */
    public static int cleanCachedIds() {
        return deleteFiles(listCachedIdFiles(), false);
    }

    public static File getTempFileByName(String name) {
        return getWritableStorageFile(
                getTempPath() + "/" + name + ".tmp");
    }

    /**
     * Only checks whether the version folder exists, not what it contains.
     */
    public static Boolean obbExists(String obbName, String version) {
        File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/obb/" + obbName + "/" + version);
        return folder.exists();
    }

    public static List<File> listBookFolderFiles(Long bookUuid) {
        return listFilesRecursive(findInStorages(getBooksDir() + "/" + bookUuid), null);
    }

    public static int cleanMediaFiles() {
        return deleteFiles(listMediaFiles(), true);
    }

    /**
     * Tries the shared external root first, then each storage root in order. Unlike the other
     * resolvers, it never inspects or deletes an existing file at the path.
     */
    private static File getWritableFile(String path) {
        if (!path.startsWith("/")) {
            path = "/" + path;
        }

        File root = Environment.getExternalStorageDirectory();
        if (root.canWrite()) {
            File file = new File(root.getAbsolutePath(), path);
            // mkdirs returns false when the folder already exists, so exists() is checked as well.
            if (file.getParentFile().mkdirs() || file.getParentFile().exists())
                return file;
        }
        for (File dir : getStorageRoots()) {
            if (dir.canWrite()) {
                File file = new File(dir.getAbsolutePath(), path);
                if (file.getParentFile().mkdirs() || file.getParentFile().exists())
                    return file;
            }
        }

        throw new IllegalStateException("FileHelper: No writable memory found on device, model is " + Build.MODEL);

    }

    public static int cleanBookFiles() {
        return deleteFiles(listBookFiles(), true);
    }

    /**
     * Returns the existing entry at the path under each storage root, app-specific directory
     * first. The list holds zero, one or two entries and is mutable, so callers append to it.
     */
    private static List<File> findInStorages(String path) {
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        List<File> result = new ArrayList<File>();
        for (File root : getStorageRoots()) {
            File file = new File(root.getAbsolutePath() + path);
            if (file.exists())
                result.add(file);
        }
        return result;
    }

    /**
     * Prunes empty folders under the root only on Lollipop and later; older versions return 0.
     */
    public static int cleanRoot() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            return deleteContents(findInStorages(getRootPath()));
        return 0;
    }

    /**
     * Uses the shared external root only. Existing content is reused, while an empty file is
     * deleted so the caller starts fresh. It throws RuntimeAppException when the root cannot be
     * written or the parent folder cannot be made.
     */
    private static File getWritableStorageFile(String path) {
        if (!path.startsWith("/")) {
            path = "/" + path;
        }

        File root = Environment.getExternalStorageDirectory();
        if (root.canWrite()) {
            File existingFile = new File(root.getAbsolutePath() + path);
            if (existingFile.exists()) {
                if (existingFile.length() > 0) {
                    return existingFile;
                } else {
                    existingFile.delete();
                }
            }
        }
        if (root.canWrite()) {
            File newFile = new File(root.getAbsolutePath(), path);
            if (newFile.getParentFile().mkdirs() || newFile.getParentFile().exists())
                return newFile;
        }
        throw new RuntimeAppException("FileHelper: No writable Storage found on device, model is " + Build.MODEL);
    }

    /**
     * Deletes .mp4 files under JMedia, removing parent folders left empty.
     */
    public static int cleanVideos() {
        return deleteFiles(listVideoFiles(), true);
    }

    /**
     * Starts from getPreferredStorageRoot, then falls back to each storage root and throws
     * IllegalStateException when none works. Reuse of an existing file is checked only on the
     * preferred root.
     */
    private static File getWritableMemoryFile(String path) {
        if (!path.startsWith("/")) {
            path = "/" + path;
        }

        File root = new File(getPreferredStorageRoot());
        if (root.canWrite()) {
            File existingFile = new File(root.getAbsolutePath() + path);
            if (existingFile.exists()) {
                if (existingFile.length() > 0) {
                    return existingFile;
                } else {
                    existingFile.delete();
                }
            }
        }
        if (root.canWrite()) {
            File newFile = new File(root.getAbsolutePath(), path);
            if (newFile.getParentFile().mkdirs() || newFile.getParentFile().exists())
                return newFile;
        }
        for (File dir : getStorageRoots()) {
            if (dir.canWrite()) {
                File file = new File(dir.getAbsolutePath(), path);
                if (file.getParentFile().mkdirs() || file.getParentFile().exists())
                    return file;
            }
        }

        throw new IllegalStateException("FileHelper: No writable memory found on device, model is " + Build.MODEL);
    }

    /**
     * Gathers every APK, partial download and OBB file, then spares those whose names contain the
     * package name of an initting, in-progress or queued download.
     */
    public static int cleanOrphanedFiles() {
        List<File> files = listApkFiles(null);
        files.addAll(listPartialDownloads(null));
        files.addAll(listObbFiles(null));

        List<Dwn> dwns = AppService.getInstance().getDownloads(Dwn.DownloadStatus.INITTING,
                Dwn.DownloadStatus.PROGRESS, Dwn.DownloadStatus.QUEUED);
        if (dwns != null) {
            for (Dwn dwn : dwns) {
                if (dwn.getPackageName() != null) {
                    // Removing while walking by index needs the decrement, so the element that
                    // shifts into the freed slot is still checked.
                    for (int i = 0; i < files.size(); i++) {
                        if (files.get(i).getName().contains(dwn.getPackageName())) {
                            files.remove(i);
                            i--;
                        }
                    }
                }
            }
        }

        return deleteFiles(files, true);
    }

    public static File getTempDownload(String packageName) {
        return getWritableStorageFile(
                getTempPath() + "/" + packageName + ".tmp");
    }

    public static int cleanFatalLogs() {
        return deleteFiles(listFatalLogs(), true);
    }

    public static File getPlaylistFile(String uuid) {
        return getWritableStorageFile(getPlaylistsDir() + "/" + uuid + ".jvpl");
    }

    /**
     * Collects .tmp and .temp files under the root and spares those of active downloads. A
     * download with a package name protects every file whose name contains it. A download without
     * one protects files whose name contains its uuid.
     */
    public static int cleanStaleDownloads() {
        List<File> files = listStaleTempFiles();

        List<Dwn> dwns = AppService.getInstance().getDownloads(Dwn.DownloadStatus.INITTING,
                Dwn.DownloadStatus.PROGRESS, Dwn.DownloadStatus.QUEUED);
        if (dwns != null) {
            for (Dwn dwn : dwns) {
                if (dwn.getPackageName() != null) {
                    for (int i = 0; i < files.size(); i++) {
                        if (files.get(i).getName().contains(dwn.getPackageName())) {
                            files.remove(i);
                            i--;
                        }
                    }
                } else {
                    for (int i = 0; i < files.size(); i++) {
                        // Names starting with "tmp" are never protected here: "tmp123.tmp" is
                        // deleted even while download 123 is active.
                        if (!files.get(i).getName().startsWith("tmp") && files.get(i).getName().contains(String.valueOf(dwn.getUuid()))) {
                            files.remove(i);
                            i--;
                        }
                    }
                }
            }
        }

        return deleteFiles(files, true);
    }

    /**
     * Creates the app's own obb folder and returns the file path inside it, without creating the
     * file.
     */
    public static File getObbFileForPackage(String name) {

        File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/Android/obb/" + JHubApp.me.getPackageName());
        folder.mkdirs();

        return new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/Android/obb/" + JHubApp.me.getPackageName() + "/" + name);
    }

    /**
     * Counts blocks available to apps on the shared storage volume.
     */
    public static long getAvailableStorageBytes() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
        return ((long) stat.getAvailableBlocks()) * stat.getBlockSize();
    }

    public static File getObbPath(String name) {
        return new File(
                Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/obb/" + name);
    }

    private static String getApkDir() {
        return getRootPath() + "/Apk";
    }

    /**
     * Compares lowercased names in the app's own obb folder. A null prefix matches any .obb or
     * .obb.tmp file; otherwise the name must end with the prefix followed by one of those
     * suffixes.
     */
    private static List<File> listObbFiles(final String prefix) {
        List<File> files = Arrays.asList(
                new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                        + "/Android/obb/" + JHubApp.me.getPackageName()));

        return listFilesRecursive(files, new FileFilter() {

            @Override
            public boolean accept(File pathname) {
                String name = pathname.getName();
                return (prefix == null && (name.toLowerCase().endsWith(".obb") ||
                        name.toLowerCase().endsWith(".obb.tmp"))) ||
                        (prefix != null && (name.toLowerCase().endsWith(prefix + ".obb") ||
                                name.toLowerCase().endsWith(prefix + ".obb.tmp")));
            }

        });
    }

    public static File getObbTempFile(String packageName) {
        File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/Android/obb/" + JHubApp.me.getPackageName());
        folder.mkdirs();

        // The temp file is named after the package with .tmp, so listObbFiles does not match it.
        return new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/Android/obb/" + JHubApp.me.getPackageName() + "/" + packageName + ".tmp");
    }

    /**
     * Lists everything under the cache id folder; a missing folder yields an empty list.
     */
    private static List<File> listCachedIdFiles() {
        List<File> files = Arrays.asList(
                new File(JHubApp.me.getCacheDir() + "/id"));

        return listFilesRecursive(files, null);
    }

    /**
     * Matches .jvf, .mp3 and .jvpl files under JMedia; .mp4 files are left to listVideoFiles.
     */
    public static List<File> listMediaFiles() {
        List<File> roots = findInStorages(getMediaDir());
        return listFilesRecursive(roots, new FileFilter() {

            @Override
            public boolean accept(File pathname) {
                String name = pathname.getName();
                return name.endsWith(".jvf") || name.endsWith(".mp3") || name.endsWith(".jvpl");
            }

        });
    }


    private static List<File> listBookFiles() {
        List<File> roots = findInStorages(getBooksDir());
        return listFilesRecursive(roots, new FileFilter() {

            @Override
            public boolean accept(File pathname) {
                String name = pathname.getName();
                return name.endsWith(".jbook") || name.endsWith(".pdf");
            }

        });
    }

    /**
     * With no filter, folders are included as well as files, and both are handed to deleteFiles.
     */
    private static List<File> listRootFiles() {
        List<File> roots = findInStorages(getRootPath());
        return listFilesRecursive(roots, null);
    }

    public static List<File> listVideoFiles() {
        List<File> roots = findInStorages(getMediaDir());
        return listFilesRecursive(roots, new FileFilter() {

            @Override
            public boolean accept(File pathname) {
                return pathname.getName().endsWith(".mp4");
            }

        });
    }

    private static String getJBookDir() {
        return getRootPath() + "/JBook";
    }

    private static String getBooksDir() {
        return getJBookDir() + "/Books";
    }

    /**
     * Matches the names getFatalLogFile produces, regular files only.
     */
    private static List<File> listFatalLogs() {
        List<File> roots = findInStorages(getRootPath());
        return listFilesRecursive(roots, new FileFilter() {

            @Override
            public boolean accept(File pathname) {
                String name = pathname.getName();
                return pathname.isFile() && name.startsWith(
                        JHubApp.me.getString(R.string.store_fatal_name) + ".fatal.")
                        && name.endsWith(".txt");
            }

        });
    }

    private static String getMediaDir() {
        return getRootPath() + "/JMedia";
    }

    private static String getPlaylistsDir() {
        return getMediaDir() + "/playlists";
    }

    public static File getPlaylistsFile() {
        // Resolves the playlists folder path with its parent created; the folder itself is not
        // created here.
        return getWritableStorageFile(getPlaylistsDir());
    }

    /**
     * Uses the app-specific external files directory unless the setting is "true" and the write
     * permission is granted. In that case, or when the app directory is unavailable, it uses the
     * shared storage root.
     */
    private static String getPreferredStorageRoot() {
        String keepFreeApkPref = PrefsHelper.getStringPref(JHubApp.me, "PREFS_KEEP_DOWNLOADED_FREE_APKS");
        File root;

        if (!keepFreeApkPref.equals("true") || !PermissionUtil.hasPermission("android.permission.WRITE_EXTERNAL_STORAGE")) {
            root = JHubApp.me.getExternalFilesDir(null);
            if (root != null)
                return root.getAbsolutePath();
        }
        return Environment.getExternalStorageDirectory().getAbsolutePath();

    }

    /**
     * Storage roots in search order: the app-specific external files directory when available,
     * then the shared external storage root.
     */
    public static File[] getStorageRoots() {
        List<File> roots = new ArrayList<File>();
        File externalRoot = JHubApp.me.getExternalFilesDir(null);
        if (externalRoot != null)
            roots.add(externalRoot);
        roots.add(Environment.getExternalStorageDirectory());
        return roots.toArray(new File[0]);
    }


}
