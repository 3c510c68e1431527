package net.melsafen.jhub.service.media;

import java.io.File;
import java.io.FilenameFilter;

import net.melsafen.jhub.service.file.FileHelper;

/** A movie track's subtitle files (SubRip), kept beside the track as <tracks>/<content>/<track>*.srt. */
public class SubtitleFiles {

    public static File[] find(long contentId, long trackId) {
        final String prefix = String.valueOf(trackId);
        File[] files = FileHelper.getTrackFile(contentId, trackId, "mp3").getParentFile().listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.startsWith(prefix) && name.endsWith(".srt")
                        && !Character.isDigit(name.charAt(prefix.length()));
            }
        });
        return files != null ? files : new File[0];
    }
}
